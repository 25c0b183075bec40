package com.belratix.app.activity;

import com.belratix.dolphin.activity.MessageCenterActivityBase;

/** The player's messages: pending gifts, neighbour requests and part requests. */
public class MessageCenterActivity extends MessageCenterActivityBase {
}
