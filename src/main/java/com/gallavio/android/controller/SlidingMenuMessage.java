package com.gallavio.android.controller;

import com.gallavio.util.bus.BusMessage;

/**
 * This is a bus message whose meaning comes from messageCode. sourceId and enabled are read only
 * for MESSAGE_ENABLED_VALUE_CHANGE. If they are never set, they stay 0 and false.
 */
public class SlidingMenuMessage extends BusMessage {
    /**
     * The code associated with this message.
     */
    private int messageCode;

    /**
     * Sliding menu has changed and actionbar menu have to be invalidated
     */
    public static final int MESSAGE_INVALIDATE_OPTIONS_MENU = 1;

    /**
     * Indicates that an enabled property value has changed
     */
    public static final int MESSAGE_ENABLED_VALUE_CHANGE = 2;

    /**
     * The source id (used by MESSAGE_ENABLED_VALUE_CHANGE)
     */
    private int sourceId;

    /**
     * The new enabled value
     */
    private boolean enabled;

    public SlidingMenuMessage(int messageCode) {
        super(null);
        this.messageCode = messageCode;
    }

    public int getMessageCode() {
        return messageCode;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
