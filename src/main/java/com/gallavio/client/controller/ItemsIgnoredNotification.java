/*
 * Collects one localized line for each item that a source left out and joins the lines into the
 * detailed text of a permanent warning notification. addItem builds each line from a
 * source-specific template. It may run while getDetailedMessage reads the list, so both methods
 * lock the same vector.
 */
package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * A warning notification that lists the items left out of the user's digital life, with the
 * reason of each one. Reason 0: the item is bigger than the source's maximum item size.
 */
public class ItemsIgnoredNotification extends Notification {

    private final Localization localization;
    private final Vector<String> lines = new Vector<String>();

    /**
     * @param controller the application controller, for the texts
     */
    public ItemsIgnoredNotification(Controller controller) {
        super(1, controller.getLocalization().getLanguage("notification_action_items_ignored"),
                controller.getLocalization().getLanguage("notification_items_ignored_title"),
                null, PersistencyType.PERMANENT.getValue());
        this.localization = controller.getLocalization();
    }

    /**
     * Adds an ignored item to the notification.
     *
     * @param sourcePlugin the source of the item
     * @param path the path of the item's file
     * @param size the size of the item in bytes
     * @param reason why the item was left out: 0 too big
     */
    public void addItem(SourcePlugin sourcePlugin, String path, long size, int reason) {
        // Reason 0 selects the too-big template; every other reason shares the generic one.
        String key = (reason == 0) ? "notification_item_ignored_too_big"
                                   : "notification_item_ignored";
        String line = localization.getLanguageWithSource(key, sourcePlugin.getTag());
        // Only the file name is shown: for "/sd/photos/a.jpg" it is "a.jpg". A path with no slash
        // is kept whole, because lastIndexOf gives -1 and the substring then starts at 0.
        String name = path.substring(path.lastIndexOf('/') + 1);
        line = StringUtil.replaceAll(line, "${FILE}", name);
        line = StringUtil.replaceAll(line, "${SIZE}", StringUtil.getFormattedSize(size,
                localization.getLanguage("size_mb"), localization.getLanguage("size_gb")));
        synchronized (lines) {
            lines.addElement(line);
        }
    }

    /**
     * @return one line for each ignored item
     */
    public String getDetailedMessage() {
        StringBuffer res = new StringBuffer();
        // The lock is held over the whole loop, and addItem takes the same lock, so the size and
        // the elements read here belong to one state of the list.
        synchronized (lines) {
            for (int i = 0; i < lines.size(); i++) {
                // A newline separates the lines rather than ending each one; with no items the
                // result is an empty string.
                if (i > 0) {
                    res.append("\n");
                }
                res.append(lines.elementAt(i));
            }
        }
        return res.toString();
    }
}
