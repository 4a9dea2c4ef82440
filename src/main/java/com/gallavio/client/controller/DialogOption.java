package com.gallavio.client.controller;

import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;

/**
 * This class represents a single item in a single-selection dialog
 *
 */
public class DialogOption implements Runnable {
    /**
     * value is an arbitrary value for the option
     */
    protected int value = 0;
    protected String description;
    protected String label;
    protected Screen screen;
    /**
     * -1 means no dialog id has been assigned; run() dismisses a dialog only after setDialogId has
     * stored a real id.
     */
    protected int dialogId = -1;
    //
    //the dismiss on click indicates if the dialog should be dismissed
    //
    private boolean dismissOnClick = true;
    //
    // The dialog option has been chosen by the user
    //
    protected boolean chosen = false;
    
    //
    // The display manager
    //
    protected DisplayManager displayManager;
    
    //
    // The options properties
    //
    private boolean dark = false;
    /**
     * The dark, critical and enabled flags are only stored here; this class never reads them
     * itself.
     */
    private boolean critical = false;
    private boolean enabled = true;

    public DialogOption(DisplayManager displayManager, Screen screen, String description, int value) {
        this.displayManager = displayManager;
        this.description = description;
        this.value = value;
        this.screen = screen;
    }
    
    /**
     * Create a dialog option with the specified options
     * @param displayManager the display manager
     * @param screen the option screen
     * @param description the option description
     * @param value the option value
     * @param dismissOnClick indicate if the dialog should be dismissed before
     *        running the action associated with the option
     */
    public DialogOption(DisplayManager displayManager, Screen screen, String description,
                        int value, boolean dismissOnClick) {
        this.displayManager = displayManager;
        this.description = description;
        this.value = value;
        this.screen = screen;
        this.dismissOnClick = dismissOnClick;
    }

    /**
     * This constructor leaves dismissOnClick at its default of true. Only this constructor sets
     * label, so getLabel returns null for options built any other way.
     */
    public DialogOption(DisplayManager displayManager, Screen screen, String label, String description, int value) {
        this.displayManager = displayManager;
        this.description = description;
        this.value = value;
        this.screen = screen;
        this.label = label;
    }
    
    public String getDescription() {
        return description;
    }
    
    public int getValue() {
        return value;
    }
    
    public Screen getScreen() {
        return screen;
    }
    
    public String getLabel() {
        return label;
    }
    
    public void setDialogId(int dialogId) {
        this.dialogId = dialogId;
    }
    
    public int getDialogId() {
        return dialogId;
    }
    
    /**
     * The dialog is dismissed before chosen is set and onClick runs, so the option's action always
     * starts with the dialog already gone. With dialogId still -1, or dismissOnClick false, the
     * dialog is left open.
     */
    public void run() {
        if (dialogId != -1 && dismissOnClick) {
            // The dialog is dismissed to not interfere with the action
            // associated with the option
            displayManager.dismissSelectionDialog(screen, dialogId);
        }
        // chosen is set before onClick, so an override that calls isChosen sees true. Nothing in
        // this class ever resets it to false.
        chosen = true;
        onClick();
    }
    
    /**
     * @return true if the option has been chosen from the user
     */
    public boolean isChosen() {
        return chosen;
    }
    
    
    /**
     * This method can be optionally override to specify some custom behaviour
     * for the option 
     */
    public void onClick() {
        
    }
    
    /**
     * @param dark true if this option is dark, false otherwise. A dark option
     * has some special meaning
     */
    public void setDark(boolean dark) {
        this.dark = dark;
    }
    
    /**
     * @return true is this option is dark, false otherwise. 
     */
    public boolean isDark() {
        return dark;
    }
    
    /**
     * @param critical true if this option is critical, false otherwise. A critical
     * option is not recoverable so an alert should be raised if this option is selected
     */
    public void setCritical(boolean critical) {
        this.critical = critical;
    }
    
    /**
     * @return true is this option is critical, false otherwise. 
     */
    public boolean isCritical() {
        return critical;
    }  
    
    /**
     * @param enabled true if this option is enabled, false otherwise.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    /**
     * @return true if this option is enabled, false otherwise. 
     */
    public boolean isEnabled() {
        return enabled;
    }
    
}
