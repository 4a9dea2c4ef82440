/*
 * Contract for a thumbnail cell bound to a storage Tuple that shows a placeholder or the real
 * image, with marks, selection and click handlers.
 */
package com.gallavio.client.ui.view;

import com.gallavio.storage.Tuple;

public interface ThumbnailView {
    /**
     * Returns the underlying view, typed only as Object.
     */
    Object getThumbnailView();
    void showPlaceHolder();
    void showRealImage();
    void setMarksEnabled(boolean areEnabled);
    void setPadding(int left, int top, int right, int bottom);
    void setDeviceMarkEnabled(boolean enabled);
    void setCloudMarkEnabled(boolean enabled);
    void setOnLongClickListener(OnLongClickListener ol);
    void setOnClickListener(OnClickListener ol);
    void setHighlighted(boolean highlighted);
    void setItem(Tuple item);
    Tuple getItem();
    void setItemSelected(boolean selected);
    boolean isItemSelected();
    Long getItemId();
    /**
     * Takes a previously known tuple for comparison against the bound item.
     */
    boolean isThumbnailUpdated(Tuple lastKnownItem);
}
