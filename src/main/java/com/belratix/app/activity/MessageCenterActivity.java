/*
 * Inherits every behaviour from MessageCenterActivityBase, adding and overriding nothing.
 */
package com.belratix.app.activity;

import com.belratix.dolphin.activity.MessageCenterActivityBase;

public class MessageCenterActivity extends MessageCenterActivityBase {
}
