package com.gallavio.client.controller;

import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.Vector;

/**
 * Prompts a dialog with the options available for a set of items,
 * plus a cancel option.
 *
 *
 */
public class OpenItemDialogController {
    protected static final String TAG_LOG = OpenItemDialogController.class.getSimpleName();

    protected Vector itemsIds;
    protected SourcePlugin sourcePlugin;
    protected Screen screen;
    protected Controller controller;
    protected DisplayManager displayManager;
    protected Localization localization;
    /**
     * When this is null, nothing runs after an option completes.
     */
    private Runnable optionCompletedAction = null;
    protected OpenItemScreenController openItemScreenController = null;


    public OpenItemDialogController(Vector itemsIds, SourcePlugin sourcePlugin,
                                    Screen screen, Controller controller) {
        this.itemsIds = itemsIds;
        this.sourcePlugin = sourcePlugin;
        this.screen = screen;
        this.controller = controller;
        this.displayManager = controller.getDisplayManager();
        this.localization = controller.getLocalization();
    }
    
    /**
     * Prompt the dialog options
     */
    public void promptOptions() {
        // Shows the options with no completion action.
        promptOptions(null);
    }

    /**
     * Prompt the dialog options and define an action to be executed
     * after an option has been completed.
     *
     * @param optionCompletedAction the action to be performed after the
     *                              selected option has been completed
     */
    public void promptOptions(Runnable optionCompletedAction) {
        // Automatically add a Cancel option to close the dialog
        setOptionCompletedAction(optionCompletedAction);
        // Subclasses supply the options, and Cancel is always appended last.
        DialogOption[] options = getDialogOptions();
        options = addCancelOption(options);
        displayManager.promptSelection(screen, null, options, 0);
    }

    /*
     * By default no share options are available
     */
    protected DialogOption[] getDropdownShareOptions() {
        // Returns null by default, so callers must handle a null result.
        return null;
    }

    /**
     * Adds a options to cancel the operation
     * @param   options
     * @return  the enhanced set of options including cancel option
     */
    private DialogOption[] addCancelOption(DialogOption[] options) {
        // Create the cancel option
        DialogOption []newOptions = new DialogOption[options.length+1];
        for(int i=0;i<options.length;++i) {
            newOptions[i] = options[i];
        }
        int cancelOptionIndex = newOptions.length-1;
        newOptions[cancelOptionIndex] =
                new DialogOption(displayManager, screen,
                                 localization.getLanguage("dialog_cancel"), cancelOptionIndex) {
            public void onClick() {
                if(Log.isLoggable(Log.INFO)) {
                    Log.info(TAG_LOG,"operation cancelled");
                }
            }
        };
        newOptions[cancelOptionIndex].setDark(true);
        return newOptions;
    }

    /**
     * Return an action to be performed on completion of a successful
     * option.
     *
     * @return the action to be run after an option has been succesfully
     *         performed
     */
    protected Runnable getOptionCompletedAction() {
        return optionCompletedAction;
    }

    /**
     * Set the action to be performed after an option has been successfully
     * run
     *
     * @param optionCompletedAction the action to be performed.
     */
    protected void setOptionCompletedAction(Runnable optionCompletedAction) {
        this.optionCompletedAction = optionCompletedAction;
    }

    /**
     * Get the dialog options that will be shown inside the dialog. It
     * must return an array of DialogOptions. Derived classes MUST override
     * this method in order to populate appropriately the returned array
     */    
    protected DialogOption[] getDialogOptions() {
        // An empty array means the dialog shows only Cancel.
        return new DialogOption[]{};
    }

    /**
     * Set the OpenItemScreenController who owns this dialog
     * @param openItemScreenController the owning OpenItemScreenController
     */
    public void setOwner(OpenItemScreenController openItemScreenController) {
        this.openItemScreenController = openItemScreenController;
    }

    /**
     * Get the OpenItemScreenController who owns this dialog
     * @return the owning OpenItemScreenController
     */
    public OpenItemScreenController getOwner() {
        return openItemScreenController;
    }
    
    /**
     * The enabled state is computed once, when the option is created: it is disabled if all items
     * are already downloaded. The completion action runs right after saveItems returns.
     */
    protected DialogOption getSaveOption(int value){
        
        final SaveItemsTrigger trigger = new SaveItemsTrigger(sourcePlugin, controller);
        
        // Create and return the save option
        DialogOption saveOption = new DialogOption(displayManager, screen,
                                                   sourcePlugin.getSaveOptionLabel(), value) {
            
            public void onClick() {
                trigger.saveItems(screen, itemsIds);
                if(getOptionCompletedAction() != null) {
                    getOptionCompletedAction().run();
                }
            }
        };
        
        boolean alreadyDownloaded = trigger.allItemsAlreadyDownloaded(itemsIds);
        saveOption.setEnabled(!alreadyDownloaded);
        
        return saveOption;
    }
    
    protected DialogOption getDeleteOption(int value){
        
        DialogOption deleteOption = new DialogOption(displayManager, screen, 
                localization.getLanguage("multiselect_btnDelete"), value) {
        @Override
            public void onClick() {
                // Without an owner set via setOwner, a click does nothing, and the completion
                // action does not run either.
                if (getOwner() != null) {
                    getOwner().deleteButtonSelected();
                    if (getOptionCompletedAction() != null) {
                        getOptionCompletedAction().run();
                    }
                }
            }
        };
        return deleteOption;
    }

}
