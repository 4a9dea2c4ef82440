package com.gallavio.client.controller;

import java.util.Vector;

/**
 * Controls the rendering of the view for selective upload 
 */
public interface SelectiveUploadViewController {

    public void selectAllItems();
    
    public void unselectAllItems();
    
    /**
     * A count of 1 gets a single-item message; above 1, a plural one.
     */
    public int getSelectedIllicitItemsCount();
    
    public Vector getSelectedIllicitItemsIds();
    
    public void notifyScanCompleted();
    
}
