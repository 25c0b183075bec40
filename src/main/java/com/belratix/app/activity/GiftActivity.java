package com.belratix.app.activity;

import com.belratix.dolphin.activity.GiftActivityBase;

/** Picking the gift for a neighbour (recipientAccountId); the recipients are chosen in GiftRecipientActivity. */
public class GiftActivity extends GiftActivityBase {
}
