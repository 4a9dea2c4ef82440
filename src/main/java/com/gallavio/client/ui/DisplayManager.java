package com.gallavio.client.ui;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.source.SourcePlugin;

import java.util.Hashtable;
import java.util.Set;

/**
 * Abstracts the UI.
 */
public interface DisplayManager {

    /**
     * Negative, so it cannot clash with any limit of zero or more.
     */
    public static final int NO_LIMIT = -1;

    /**
     * Callbacks for promptMultiChoiceSelection. optionTag tells apart the option a callback refers
     * to.
     */
    public static interface MultipleSelectionClickListener {
        /**
         * which and isChecked describe the entry just toggled. isChecked is its new state.
         */
        void onSelectionClick(Object optionTag, int which, boolean isChecked);

        /**
         * Only the tag is passed, so a listener that needs the final selection must record it from
         * onSelectionClick.
         */
        void onPositiveButtonClick(Object optionTag);

        void onNegativeButtonClick(Object optionTag);
    }

    /**
     * Focuses the view onto the next screen. The screen basically replaces the current one.
     * @param screenID
     */
    void showScreen(int screenID);
    /**
     * Each overload passes different data to the new screen: a reset flag, a source, a title with
     * folder IDs, or string properties.
     */
    void showScreen(int screenID, boolean reset);
    void showScreen(int screenID, SourcePlugin source);
    void showScreen(int screenID, String title, Set<String> folderIds);
    void showScreen(int screenID, Hashtable<String, String> customProperties);
    /**
     * Same as the source overload, but the new screen is opened from the given parent.
     */
    void showScreenFromParent(int screenId, SourcePlugin source, Screen parent);

    /**
     * Close a screen. It can called by the screen to close itself or by the controller.
     * @param screen the screen that should be closed
     */
    void hideScreen(Screen screen);

    /**
     * Shows a progress dialog with the provided message on the provided view.
     * @param view
     * @param message
     * @return the id of the progress dialog
     */
    int showProgressDialog(Screen view, String message);
    /**
     * cancelAction is attached to the progress dialog. Keep the returned id, since
     * dismissProgressDialog needs both the view and that id.
     */
    int showProgressDialog(Screen view, String message, Runnable cancelAction);

    /**
     * Dismisses the progress dialog for the provided view with the provided id.
     * @param view
     * @param id
     */
    void dismissProgressDialog(Screen view, int id);

    /**
     * Asks a question with operations to confirm and cancel
     *
     * @param view the screen
     * @param question the question to be asked
     * @param confirmAction the confirm action to be executed when the confirm button is pressed
     * @param cancelAction the cancel action to be executed when the cancel button is pressed
     * @return the id of the dialog
     */
    int askYesNoQuestion(Screen view,
                         String question,
                         Runnable confirmAction,
                         Runnable cancelAction,
                         long milisecsTimeout);
    /**
     * Asks a question with operations to confirm and cancel
     *
     * @param view the screen
     * @param question the question to be asked
     * @param title the title to be show
     * @param confirmAction the confirm action to be executed when the confirm button is pressed
     * @param cancelAction the cancel action to be executed when the cancel button is pressed
     * @return the id of the dialog
     */
    int askYesNoQuestion(Screen view,
                         String question,
                         Runnable confirmAction,
                         Runnable cancelAction,
                         String title,
                         long milisecsTimeout);


    /**
     * Asks a general two answers question with operations to confirm and cancel.
     *
     * @param view the screen
     * @param question the question to be asked
     * @param firstAction the first action to be executed when the first button is pressed
     * @param firstString the text used for the first button
     * @param secondAction the second action to be executed when the second button is pressed
     * @param secondString the text used for the second button
     * @param thirdString an additional text shown in the dialog
     * @return the id of the dialog
     */
    int askGeneralTwoAnswersQuestion(Screen view, String question, Runnable firstAction, String firstString,
                                     Runnable secondAction, String secondString, String thirdString, long milisecsTimeout);

    /**
     * Two-button form without the additional text.
     */
    int askGeneralTwoAnswersQuestion(Screen view, String question, Runnable firstAction, String firstString,
                                     Runnable secondAction, String secondString, long milisecsTimeout);


    /**
     * Three-button form. Here thirdString labels the third button paired with thirdAction, not
     * extra dialog text as in the shorter form.
     */
    int askGeneralTwoAnswersQuestion(Screen view, String question,
                                     Runnable firstAction, String firstString,
                                     Runnable secondAction, String secondString,
                                     Runnable thirdAction, String thirdString,
                                     long milisecsTimeout);

    /**
     * Four-button form. Each action is paired with the label that follows it.
     */
    int askGeneralTwoAnswersQuestion(Screen view, String question,
                                     Runnable firstAction, String firstString,
                                     Runnable secondAction, String secondString,
                                     Runnable thirdAction, String thirdString,
                                     Runnable fourthAction, String fourthString,
                                     long milisecsTimeout);

    /**
     * Shows a message and an ok button
     *
     * @param view the screen
     * @param  msg the message to show
     * @param buttonLabel the label of the button
     * @return the id of the dialog
     */
    int showOkDialog(Screen view, String msg, String buttonLabel);

    /**
     * Shows a message and an ok button with the provided callback
     *
     * @param view the screen
     * @param  msg the message to show
     * @param buttonLabel the label of the button
     * @return the id of the dialog
     */
    int showOkDialog(Screen view, String msg, String buttonLabel, Runnable callback, boolean cancelable);


    /**
     * Shows a selection dialog on the provided screen. The dialog will have as many options as the
     * options param length.
     * @param view
     * @param title
     * @param options
     * @return the id of the dialog
     */
    int promptSelection(Screen view, String title, final DialogOption[] options, final int defaultSelection);

    /**
     * Prompt for a selection with a callback option and a delay.
     *
     * @param view
     * @param title
     * @param callback
     * @param options
     * @return the id of the dialog
     */
    int promptSelection(Screen view, String title, final DialogOption callback, final DialogOption[] options, final int delay);

    /**
     * Prompt multiple and independent selection using check-boxes, both to positive and negative button are
     * associated a specific action of the selected items.
     *
     * @param view
     *            Screen that shows the dialog
     * @param title
     *            Title of the dialog
     * @param positiveButtonLabel
     *            Label of the positive button (i.e. OK, APPLY, ...)
     * @param negativeButtonLabel
     *            Label of the negative button (i.e. Cancel, ...)
     * @param items
     *            Array of items to be displayed and selected
     * @param selectedOptions
     *            Array of boolean indicating which items are selected initially
     * @param listener
     *            Listener interface that handle selection and click events
     * @return Dialog ID
     */
    int promptMultiChoiceSelection(Screen view, String title, String positiveButtonLabel,
            String negativeButtonLabel, final String[] items, final boolean[] selectedOptions,
            final MultipleSelectionClickListener listener);

    /**
     * Dismisses the selection dialog with the provided id on the provided view.
     * @param view
     * @param selectDialogId
     */
    void dismissSelectionDialog(Screen view, int selectDialogId);

    /**
     * Loads the browser at the provided url.
     *
     * @param url
     */
    void loadBrowser(final Screen view, final String url);

    /**
     * Returns the current screen displayed on the UI. It can be null if the screen is not available.
     */
    Object getCurrentUiScreen();

    /**
     * This method is called to hide the notification with the specified id.
     * The client should hide the notification from the user.
     *
     * @param id is the id of the notification that must be hidden
     */
    void hideNotification(int id);

    /**
     * This method is called to show the notification with the specified data.
     * The client should display the notification to the user.
     *
     * @param data is the data to display in the notification
     */
    void showNotification(NotificationData data);

    /**
     * This method disable the notification in each view.
     */
    void disableNotifications();

    /**
     * This method enable the notification.
     */
    void enableNotifications();

    /**
     * Crouton calls take plain strings and return nothing, so no id is kept for any crouton.
     */
    void showLastCrouton();
    void clearAllCroutons();
    void addCroutonToList(String s);
    void showInfiniteCrouton(String s);

    /**
     * Clear the first import screen items list.
     */
    void clearInitialImportItemsList(Controller controller);

    /**
     * Notify to UI the application's background state
     */
    void toBackground();

    /**
     * Notify to UI the application's foreground state
     */
    void toForeground();

    /**
     * Show a message to the user.
     * @param view the view that shows the message
     * @param message the message to be shown
     */
    void showMessage(Screen view, String message);

    /**
     * Check if application is in foreground or not. The background/foreground
     * state changes are notified by the toBackground and toForeground methods
     * invocations.
     * @return true if app is in foreground, false otherwise
     */
    boolean isInForeground();
    
    /**
     * Check if the app is in background. This concept is completely orthogonal
     * with the foreground/app notifications. While those depend on the OS, 
     * this value is strictly related to the way users are interacting with the 
     * screen. If the user has minimized our application, 
     * or another application has been opened this receives the value true.
     * @return true if the application is in background, false otherwise
     */
    boolean isAppInBackground();

    /**
     * Returns the last message and resets it.
     */
    String readAndResetLastMessage() ;
}
