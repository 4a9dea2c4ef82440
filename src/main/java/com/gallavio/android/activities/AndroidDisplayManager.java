/*
 * Maps the shared client's screen ids, dialogs, messages and notifications onto Android
 * activities, dialogs, toasts, views and system notifications. The lifecycle code of each activity
 * records it on the activity stacks, and getCurrentActivity reads them to find where screens start
 * and where dialogs and messages appear when no screen is given. Each dialog is described by a
 * DialogSpec that gets a new id and is kept in the shared dialogs table until it is dismissed,
 * cancelled or timed out; the table is what lets a dismiss arrive before the dialog is even shown.
 * Callers may be on any thread, so every view or activity call goes through runOnUiThread, which
 * runs it at once on the main thread and posts it otherwise.
 */
package com.gallavio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.NotificationData;
import com.gallavio.client.controller.OpenItemScreenController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.Screen;
import com.gallavio.util.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * The Android DisplayManager. Screens are activities, started by screen id; dialogs are
 * AlertDialogFragments on fragment activities and managed dialogs (Activity.showDialog and
 * createDialog) on the others. Every method may be called from any thread: the UI work is posted
 * to the main thread. The application has one UI, so the activity stacks, the dialogs and the
 * messages are shared by all the instances of this class.
 */
public class AndroidDisplayManager implements DisplayManager {

    private static final String TAG_LOG = AndroidDisplayManager.class.getSimpleName();

    /** The extra with the id of the source that a screen shows. */
    public static final String EXTRA_SOURCE_PLUGIN_ID = "SourcePluginId";
    /** The extras of showScreen(int, String, Set). */
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_FOLDER_IDS = "folderIds";

    /**
     * Screen ids with special handling in startScreen: the main screen is brought back rather than
     * stacked, the open-item screen can be replaced by the source's own activity, and the reset
     * screen also gets the source id under ResetActivity.SOURCE_EXTRA.
     */
    private static final int MAIN_SCREEN_ID = 4;
    private static final int OPEN_ITEM_SCREEN_ID = 7;
    private static final int RESET_SCREEN_ID = 24851;

    /**
     * Package prefix of the activities in SCREEN_ACTIVITIES, which are named by string so
     * setClassName can use them without class references.
     */
    private static final String ACTIVITIES = "com.gallavio.android.activities.";

    /** The activity of each screen id. */
    private static final Hashtable<Integer, String> SCREEN_ACTIVITIES = new Hashtable<Integer, String>();
    static {
        // Ids missing from this table make startScreen log an error and start nothing; the
        // open-item id is missing too, so it only works through a source's open-item controller.
        SCREEN_ACTIVITIES.put(Integer.valueOf(0), ACTIVITIES + "AndroidSplashScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(1), ACTIVITIES + "AndroidLoginScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(3), ACTIVITIES + "AndroidEmailRequestScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(MAIN_SCREEN_ID), ACTIVITIES + "AndroidMainScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(12), ACTIVITIES + "AndroidServiceAuthenticatorScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(14), ACTIVITIES + "AndroidIntroScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(15), ACTIVITIES + "AndroidWelcomeScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(18), ACTIVITIES + "AndroidChooseSubscriptionScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(22), ACTIVITIES + "AndroidOAuth2Screen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(23), ACTIVITIES + "TrackPlaybackQuestion");
        SCREEN_ACTIVITIES.put(Integer.valueOf(24), ACTIVITIES + "AndroidTermsOfServiceScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(25), ACTIVITIES + "AndroidDebugToolScreen");
        SCREEN_ACTIVITIES.put(Integer.valueOf(RESET_SCREEN_ID), ACTIVITIES + "ResetActivity");
    }

    /**
     * Channel id used on Android O and later, where every notification must belong to a channel.
     */
    private static final String NOTIFICATION_CHANNEL = "gallavio";
    /**
     * Prefix of the fragment tags; the identity hash appended in showDialogFragment keeps the tags
     * of dialogs open at the same time apart.
     */
    private static final String DIALOG_TAG = "gallavio_dialog_";

    // State shared by all the instances (one UI per process)
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Activities in the order they were recorded, the last being the most recent; an activity
     * appears at most once since adding removes it first.
     */
    private static final Vector<Activity> activityStack = new Vector<Activity>();
    /**
     * Visible activities, last one on top; guarded by the activityStack lock like the other stack,
     * so both are always read consistently together.
     */
    private static final Vector<Activity> visibleActivityStack = new Vector<Activity>();
    /**
     * Open or pending dialogs by id; an entry goes away on dismiss, on cancel or on timeout, and
     * the posted show and timeout tasks check it to skip dialogs that are gone.
     */
    private static final Hashtable<Integer, DialogSpec> dialogs = new Hashtable<Integer, DialogSpec>();
    /**
     * Messages waiting for showLastCrouton; only the newest one is ever shown.
     */
    private static final Vector<String> croutons = new Vector<String>();
    /**
     * Last id given to a dialog; ids start at 1 and grow, so they are not reused while the process
     * lives, and -1 stays free to mean that no dialog was shown.
     */
    private static int lastDialogId = 0;
    /**
     * Set only by toForeground and toBackground; it is independent of the visible stack read by
     * isAppInBackground.
     */
    private static boolean inForeground = false;
    private static boolean notificationsEnabled = true;
    /**
     * Last text given to showMessage, kept until readAndResetLastMessage takes it.
     */
    private static String lastMessage = null;
    /**
     * The banner of showInfiniteCrouton while it is attached; it is only read and written on the
     * main thread.
     */
    private static View infiniteCrouton = null;

    /**
     * Used where no activity is at hand: starting screens and browsers, notifications and strings.
     */
    private final Context appContext;

    /**
     * @param context any context of the application
     */
    public AndroidDisplayManager(Context context) {
        // Keeps the application context rather than the given one so the manager never holds on to
        // an activity; the given context is the fallback when getApplicationContext returns null.
        Context app = context.getApplicationContext();
        this.appContext = app != null ? app : context;
    }

    // ------------------------------------------------------------------ Screens

    public void showScreen(int screenID) {
        // An empty intent: the screen gets only the extras startScreen adds.
        startScreen(screenID, null, new Intent(), null);
    }

    /**
     * With reset the screen starts a new task, closing all the other screens.
     */
    public void showScreen(int screenID, boolean reset) {
        Intent intent = new Intent();
        if (reset) {
            // CLEAR_TASK only works together with NEW_TASK, so both are set; the new screen then
            // becomes the only activity of its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startScreen(screenID, null, intent, null);
    }

    /**
     * The screen gets the source's id ("SourcePluginId"); ResetActivity also gets the source to
     * reset ("source_id").
     */
    public void showScreen(int screenID, SourcePlugin source) {
        // Passing the source matters for the open-item screen (7): startScreen then starts the
        // activity of the source's open-item controller instead of a table entry.
        startScreen(screenID, source, new Intent(), null);
    }

    /**
     * The title goes in the "title" extra and the folder ids, when given, in "folderIds".
     */
    public void showScreen(int screenID, String title, Set<String> folderIds) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TITLE, title);
        if (folderIds != null) {
            // The set is copied into an ArrayList because intents only carry string lists, not
            // sets; the order of the list follows the set's iteration.
            intent.putStringArrayListExtra(EXTRA_FOLDER_IDS, new ArrayList<String>(folderIds));
        }
        startScreen(screenID, null, intent, null);
    }

    /**
     * Each property becomes a string extra of the screen (for example "plan").
     */
    public void showScreen(int screenID, Hashtable<String, String> customProperties) {
        Intent intent = new Intent();
        if (customProperties != null) {
            Enumeration<String> keys = customProperties.keys();
            // Every key becomes its own string extra, so keys that clash with the other extras
            // (for example "SourcePluginId") are overwritten by startScreen when a source is
            // given.
            while (keys.hasMoreElements()) {
                String key = keys.nextElement();
                intent.putExtra(key, customProperties.get(key));
            }
        }
        startScreen(screenID, null, intent, null);
    }

    public void showScreenFromParent(int screenId, SourcePlugin source, Screen parent) {
        // Without a parent, startScreen falls back to the current activity as with the other
        // showScreen methods.
        Activity parentActivity = parent != null ? getActivity(parent) : null;
        startScreen(screenId, source, new Intent(), parentActivity);
    }

    /**
     * Finishes the activity of the screen.
     */
    public void hideScreen(Screen screen) {
        // A screen without an activity of its own resolves to the current activity, so it is the
        // top screen that gets finished.
        final Activity activity = getActivity(screen);
        if (activity == null) {
            Log.error(TAG_LOG, "Cannot hide a screen that has no activity");
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Hiding screen " + activity.getClass().getSimpleName());
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // finish runs on the main thread; the activity's own lifecycle code is what takes
                // it off the stacks.
                activity.finish();
            }
        });
    }

    /**
     * Resolves the activity class, fills the intent and starts it from the best context; the
     * intent may already carry flags and extras from the showScreen overloads. For example
     * showScreen(4, source) starts AndroidMainScreen with "SourcePluginId" and the CLEAR_TOP and
     * SINGLE_TOP flags from the current activity.
     */
    private void startScreen(int screenId, SourcePlugin source, final Intent intent, Activity parent) {
        String activityName = SCREEN_ACTIVITIES.get(Integer.valueOf(screenId));
        // The open-item screen (7) is the activity of the source's open-item controller, with the
        // controller's current item as "id"
        OpenItemScreenController openItem = source != null && screenId == OPEN_ITEM_SCREEN_ID
                ? source.getOpenItemScreenController() : null;
        // With screen 7 and a source whose open-item controller exists, the table is not used at
        // all; otherwise a missing entry ends at the error below.
        if (openItem != null) {
            activityName = openItem.getOpenItemScreenClass().getName();
            intent.putExtra("id", openItem.getId());
        }
        if (activityName == null) {
            Log.error(TAG_LOG, "No activity for screen " + screenId);
            return;
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Showing screen " + screenId + " (" + activityName + ")");
        }
        // The component is named by class name in this application's package, which is why the
        // activity names must be full class names.
        intent.setClassName(appContext, activityName);
        if (source != null) {
            intent.putExtra(EXTRA_SOURCE_PLUGIN_ID, source.getId());
            // The reset screen gets the source's id twice, under the general extra and under
            // ResetActivity's own extra.
            if (screenId == RESET_SCREEN_ID) {
                intent.putExtra(ResetActivity.SOURCE_EXTRA, source.getId());
            }
        }
        if (screenId == MAIN_SCREEN_ID) {
            // An existing main screen comes back to the top and gets the intent in onNewIntent
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // An explicit parent wins over the current activity, and a finishing activity is not used
        // as the starting context.
        Activity from = parent != null ? parent : getCurrentActivity();
        final Context context;
        if (from != null && !from.isFinishing()) {
            context = from;
        } else {
            context = appContext;
            // Starting an activity from a non-activity context requires NEW_TASK, so it is added
            // only on this fallback path.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The context was chosen on the caller's thread; only the start itself is moved to
                // the main thread.
                context.startActivity(intent);
            }
        });
    }

    // ------------------------------------------------------------------ Activity stacks

    /**
     * Records an activity that shows a screen of the application.
     */
    public void addActivityOnStack(Activity activity) {
        synchronized (activityStack) {
            // Removing before adding moves an activity already on the stack to the top instead of
            // adding it twice.
            activityStack.removeElement(activity);
            activityStack.addElement(activity);
        }
    }

    /**
     * Forgets an activity recorded by addActivityOnStack.
     */
    public void removeActivityFromStack(Activity activity) {
        synchronized (activityStack) {
            // Removing an activity that is not on the stack does nothing.
            activityStack.removeElement(activity);
        }
    }

    /**
     * Records an activity that the user sees (between its onResume and onPause).
     */
    public void addVisibleActivityOnStack(Activity activity) {
        // Both stacks share the activityStack lock, so getCurrentActivity never sees one stack
        // changing while it reads the other.
        synchronized (activityStack) {
            visibleActivityStack.removeElement(activity);
            visibleActivityStack.addElement(activity);
        }
    }

    /**
     * Forgets an activity recorded by addVisibleActivityOnStack.
     */
    public void removeVisibleActivityFromStack(Activity activity) {
        synchronized (activityStack) {
            visibleActivityStack.removeElement(activity);
        }
    }

    /**
     * @return the activity the user sees, else the last recorded one, else null
     */
    public Object getCurrentUiScreen() {
        // Returns an Activity as a plain Object so callers of the shared interface need no Android
        // types.
        return getCurrentActivity();
    }

    private Activity getCurrentActivity() {
        synchronized (activityStack) {
            // A visible activity is preferred over the most recently recorded one, so dialogs and
            // messages go to what the user is looking at when one is on screen.
            if (!visibleActivityStack.isEmpty()) {
                return visibleActivityStack.lastElement();
            }
            if (!activityStack.isEmpty()) {
                return activityStack.lastElement();
            }
            return null;
        }
    }

    private Activity getActivity(Screen screen) {
        // A screen whose UI object is not an activity, or a null screen, falls back to the current
        // activity.
        if (screen != null && screen.getUiScreen() instanceof Activity) {
            return (Activity) screen.getUiScreen();
        }
        return getCurrentActivity();
    }

    public void toBackground() {
        inForeground = false;
    }

    public void toForeground() {
        inForeground = true;
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * @return true when no activity of the application is visible
     */
    public boolean isAppInBackground() {
        // Answers from the visible stack, not from the inForeground flag; the two can disagree.
        synchronized (activityStack) {
            return visibleActivityStack.isEmpty();
        }
    }

    // ------------------------------------------------------------------ Dialogs

    public int showProgressDialog(Screen view, String message) {
        return showProgressDialog(view, message, null);
    }

    /**
     * With a cancel action the dialog can be cancelled, and cancelling runs the action.
     */
    public int showProgressDialog(Screen view, String message, Runnable cancelAction) {
        // Progress dialogs have no buttons; they close only through dismissProgressDialog, or
        // through cancel when a cancel action was given.
        DialogSpec spec = new DialogSpec(DialogSpec.PROGRESS);
        spec.message = message;
        spec.cancelAction = cancelAction;
        return show(view, spec);
    }

    public void dismissProgressDialog(Screen view, int id) {
        // The screen is not needed: the id alone finds the dialog in the shared table, whichever
        // activity it is on.
        dismiss(id);
    }

    /**
     * Same as dismissProgressDialog(Screen, int), for activities that are not screens.
     */
    public void dismissProgressDialog(Activity activity, int id) {
        dismiss(id);
    }

    /**
     * When the timeout (milliseconds, if positive) passes unanswered, the dialog closes and the
     * cancel action runs.
     */
    public int askYesNoQuestion(Screen view, String question, Runnable confirmAction,
            Runnable cancelAction, long milisecsTimeout) {
        // No title: createTitleView then returns null and the dialog has no title view.
        return askYesNoQuestion(view, question, confirmAction, cancelAction, null, milisecsTimeout);
    }

    public int askYesNoQuestion(Screen view, String question, Runnable confirmAction,
            Runnable cancelAction, String title, long milisecsTimeout) {
        DialogSpec spec = new DialogSpec(DialogSpec.BUTTONS);
        spec.title = title;
        spec.message = question;
        // The labels come from the application's resources, so the first button confirms and the
        // second cancels.
        spec.buttonLabels = new String[] { appContext.getString(R.string.dialog_yes),
                appContext.getString(R.string.dialog_no) };
        spec.buttonActions = new Runnable[] { confirmAction, cancelAction };
        spec.timeout = milisecsTimeout;
        // The cancel action doubles as the timeout action, so it runs both when No is pressed and
        // when the timeout passes.
        spec.timeoutAction = cancelAction;
        return show(view, spec);
    }

    /**
     * Two buttons; the timeout (milliseconds, if positive) closes the dialog and runs the second
     * action.
     */
    public int askGeneralTwoAnswersQuestion(Screen view, String question, Runnable firstAction,
            String firstString, Runnable secondAction, String secondString, long milisecsTimeout) {
        // The timeout action is always the last action given; here that is the second one.
        return askQuestion(view, question, null,
                new Runnable[] { firstAction, secondAction },
                new String[] { firstString, secondString }, milisecsTimeout);
    }

    /**
     * Two buttons, with thirdString as a further text above them.
     */
    public int askGeneralTwoAnswersQuestion(Screen view, String question, Runnable firstAction,
            String firstString, Runnable secondAction, String secondString, String thirdString,
            long milisecsTimeout) {
        // thirdString is shown as a text below the question, not as a button.
        return askQuestion(view, question, thirdString,
                new Runnable[] { firstAction, secondAction },
                new String[] { firstString, secondString }, milisecsTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen view, String question,
            Runnable firstAction, String firstString, Runnable secondAction, String secondString,
            Runnable thirdAction, String thirdString, long milisecsTimeout) {
        // With three answers the timeout runs thirdAction, the last one.
        return askQuestion(view, question, null,
                new Runnable[] { firstAction, secondAction, thirdAction },
                new String[] { firstString, secondString, thirdString }, milisecsTimeout);
    }

    public int askGeneralTwoAnswersQuestion(Screen view, String question,
            Runnable firstAction, String firstString, Runnable secondAction, String secondString,
            Runnable thirdAction, String thirdString, Runnable fourthAction, String fourthString,
            long milisecsTimeout) {
        // With four answers the timeout runs fourthAction, the last one.
        return askQuestion(view, question, null,
                new Runnable[] { firstAction, secondAction, thirdAction, fourthAction },
                new String[] { firstString, secondString, thirdString, fourthString }, milisecsTimeout);
    }

    /**
     * Labels and actions pair by index; a null action gives a button that only closes the dialog.
     * The arrays must not be empty since the last action is read as the timeout action.
     */
    private int askQuestion(Screen view, String question, String extraText, Runnable[] actions,
            String[] labels, long timeout) {
        DialogSpec spec = new DialogSpec(DialogSpec.BUTTONS);
        spec.message = question;
        spec.extraText = extraText;
        spec.buttonActions = actions;
        spec.buttonLabels = labels;
        spec.timeout = timeout;
        // For example with actions {a, b, c} and timeout 5000, no answer within 5000 ms closes the
        // dialog and runs c.
        spec.timeoutAction = actions[actions.length - 1];
        return show(view, spec);
    }

    /**
     * Shows a message with one button.
     * @param view the screen
     * @param msg the message
     * @param buttonLabel the label of the button
     */
    public int showOkDialog(Screen view, String msg, String buttonLabel) {
        // No callback and not cancelable: the button only closes the dialog and back does nothing.
        return showOkDialog(view, msg, buttonLabel, null, false);
    }

    /**
     * Shows a message with one button that runs the callback (if any).
     * @param view the screen
     * @param msg the message
     * @param buttonLabel the label of the button
     * @param callback run when the button is pressed, may be null
     * @param cancelable whether the back key closes the dialog (the callback does not run then)
     */
    public int showOkDialog(Screen view, String msg, String buttonLabel, Runnable callback,
            boolean cancelable) {
        DialogSpec spec = new DialogSpec(DialogSpec.BUTTONS);
        spec.message = msg;
        spec.buttonLabels = new String[] { buttonLabel };
        spec.buttonActions = new Runnable[] { callback };
        // A cancelable dialog cancelled with back goes to DialogSpec.onCancel, which runs
        // cancelAction; it is null here, so only the entry is removed.
        spec.cancelable = cancelable;
        return show(view, spec);
    }

    /**
     * A list of the options' descriptions, the default one checked. Tapping an enabled option
     * runs it (DialogOption.run closes the dialog first, unless told not to).
     */
    public int promptSelection(Screen view, String title, DialogOption[] options,
            int defaultSelection) {
        // The delay of 0 means no timeout, and with no callback the dialog cannot be cancelled.
        return promptSelection(view, title, null, options, defaultSelection, 0);
    }

    /**
     * Like the plain selection; the callback runs if the dialog is cancelled, or if no option
     * is picked within the delay (milliseconds, if positive).
     */
    public int promptSelection(Screen view, String title, DialogOption callback,
            DialogOption[] options, int delay) {
        // A default of -1 leaves no item checked.
        return promptSelection(view, title, callback, options, -1, delay);
    }

    private int promptSelection(Screen view, String title, DialogOption callback,
            DialogOption[] options, int defaultSelection, int delay) {
        DialogSpec spec = new DialogSpec(DialogSpec.SINGLE_CHOICE);
        spec.title = title;
        spec.options = options;
        spec.items = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            // Item i shows options[i]'s description, and a tap on row i runs options[i], so both
            // arrays keep the same order.
            spec.items[i] = options[i].getDescription();
        }
        spec.checkedItem = defaultSelection;
        // Cancel and timeout both need the callback; without it the delay is ignored and the
        // dialog can't be cancelled.
        if (callback != null) {
            spec.cancelable = true;
            spec.cancelAction = callback;
            spec.timeout = delay;
            spec.timeoutAction = callback;
        }
        // show returns -1 when there is no activity; the options then get -1 as their dialog id.
        int id = show(view, spec);
        for (int i = 0; i < options.length; i++) {
            // The options learn the id only now, once show has picked it; running an option uses
            // this id to close the dialog.
            options[i].setDialogId(id);
        }
        return id;
    }

    /**
     * Check boxes for the items; the listener hears each toggle and the buttons. The dialog's id
     * is the option tag passed to the listener.
     */
    public int promptMultiChoiceSelection(Screen view, String title, String positiveButtonLabel,
            String negativeButtonLabel, String[] items, boolean[] selectedOptions,
            final MultipleSelectionClickListener listener) {
        final DialogSpec spec = new DialogSpec(DialogSpec.MULTI_CHOICE);
        spec.title = title;
        spec.items = items;
        // The caller's array is used as is, not copied: the list updates it on every toggle, so
        // the caller can read the final choice from it.
        spec.checkedItems = selectedOptions;
        spec.multiListener = listener;
        spec.buttonLabels = new String[] { positiveButtonLabel, negativeButtonLabel };
        spec.buttonActions = new Runnable[] {
                new Runnable() {
                    public void run() {
                        // spec.id is read when the button is pressed, after show has set it;
                        // building the runnables before show is why they read the field and not a
                        // local.
                        listener.onPositiveButtonClick(Integer.valueOf(spec.id));
                    }
                },
                new Runnable() {
                    public void run() {
                        listener.onNegativeButtonClick(Integer.valueOf(spec.id));
                    }
                } };
        // Both buttons close the dialog before calling the listener, as every button built in
        // createBodyView does.
        return show(view, spec);
    }

    public void dismissSelectionDialog(Screen view, int selectDialogId) {
        dismiss(selectDialogId);
    }

    /**
     * Builds the managed dialog with the given id, for an activity that is not a fragment
     * activity; such an activity calls this from its onCreateDialog.
     * @return the dialog, or null if the id is not one of this manager's open dialogs
     */
    public Dialog createDialog(int id) {
        // The entry was stored by show before activity.showDialog(id), so an activity's
        // onCreateDialog finds it here; an id of another dialog or one already dismissed gives
        // null.
        DialogSpec spec = dialogs.get(Integer.valueOf(id));
        if (spec == null || spec.activity == null) {
            return null;
        }
        Activity activity = spec.activity;
        Dialog dialog;
        if (spec.kind == DialogSpec.PROGRESS) {
            ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(spec.message);
            progressDialog.setIndeterminate(true);
            // A progress dialog is cancelable exactly when there is a cancel action to run.
            progressDialog.setCancelable(spec.cancelAction != null);
            dialog = progressDialog;
        } else {
            dialog = new AlertDialog.Builder(activity)
                    .setCustomTitle(spec.createTitleView(activity))
                    .setView(spec.createBodyView(activity))
                    .setCancelable(spec.cancelable)
                    .create();
        }
        // The spec is the cancel listener, so a cancel removes it from the table and runs its
        // cancel action.
        dialog.setOnCancelListener(spec);
        return dialog;
    }

    /**
     * Shows a dialog fragment on a fragment activity, allowing the state loss of an activity that
     * is saving its state.
     */
    public void showDialogFragment(final FragmentActivity activity, final DialogFragment dialog) {
        runOnUiThread(new Runnable() {
            public void run() {
                // A finishing activity cannot show the fragment, so the dialog is silently
                // dropped.
                if (activity.isFinishing()) {
                    return;
                }
                FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                // Adding with a tag and no container makes the DialogFragment show itself as a
                // dialog.
                ft.add(dialog, DIALOG_TAG + System.identityHashCode(dialog));
                // Allowing state loss lets the dialog be added even after the activity saved its
                // state, at the price of not restoring it.
                ft.commitAllowingStateLoss();
            }
        });
    }

    private int show(Screen view, final DialogSpec spec) {
        // A null view or a screen without its own activity shows the dialog on the current
        // activity.
        final Activity activity = getActivity(view);
        if (activity == null) {
            Log.error(TAG_LOG, "Cannot show a dialog without an activity: " + spec.message);
            return -1;
        }
        synchronized (dialogs) {
            // The id is taken and the entry stored under one lock, so concurrent calls never share
            // an id and a dismiss issued right after show returns finds the entry.
            spec.id = ++lastDialogId;
            spec.activity = activity;
            dialogs.put(Integer.valueOf(spec.id), spec);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // The entry is checked on the main thread because a dismiss may have run between
                // posting and running this task.
                if (!dialogs.containsKey(Integer.valueOf(spec.id))) {
                    // dismissed before it could be shown
                    return;
                }
                if (activity instanceof FragmentActivity) {
                    DialogFragment fragment;
                    if (spec.kind == DialogSpec.PROGRESS) {
                        // The spec is passed only when there is a cancel action; the second branch
                        // does the same for cancelable dialogs.
                        fragment = AlertDialogFragment.Factory.createProgressDialog(null, spec.message,
                                true, spec.cancelAction != null ? spec : null);
                    } else {
                        fragment = AlertDialogFragment.Factory.createRawDialog(spec,
                                spec.cancelable ? spec : null);
                    }
                    // Storing the fragment lets dismiss close it later, whether or not it is
                    // attached yet.
                    spec.fragment = fragment;
                    // A paused BasicFragmentActivity gets the fragment through showDialogOnResume
                    // instead of a transaction now.
                    if (activity instanceof BasicFragmentActivity
                            && ((BasicFragmentActivity) activity).isPaused()) {
                        ((BasicFragmentActivity) activity).showDialogOnResume(fragment);
                    } else {
                        showDialogFragment((FragmentActivity) activity, fragment);
                    }
                } else {
                    // Non-fragment activities get a managed dialog: showDialog calls
                    // onCreateDialog, which must call createDialog with this id.
                    activity.showDialog(spec.id);
                }
            }
        });
        // A timeout of 0 or less sets no timer; a positive one is counted from the call, not from
        // when the dialog appears.
        if (spec.timeout > 0) {
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    // The dialog may already be gone after a button, a cancel or dismiss; then
                    // neither the dismiss nor the timeout action runs.
                    if (dialogs.containsKey(Integer.valueOf(spec.id))) {
                        if (Log.isLoggable(Log.DEBUG)) {
                            Log.debug(TAG_LOG, "Dialog " + spec.id + " timed out");
                        }
                        dismiss(spec.id);
                        if (spec.timeoutAction != null) {
                            // Runs on the main thread, after the dismiss has removed the entry.
                            spec.timeoutAction.run();
                        }
                    }
                }
            }, spec.timeout);
        }
        return spec.id;
    }

    private void dismiss(int id) {
        // Removing the entry first means a second dismiss of the same id, a later timeout or a
        // pending show all see the dialog as gone.
        final DialogSpec spec = dialogs.remove(Integer.valueOf(id));
        if (spec == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (spec.fragment != null) {
                    // A fragment not attached to a fragment manager was never shown or is already
                    // gone, so there is nothing to dismiss.
                    if (spec.fragment.getFragmentManager() != null) {
                        spec.fragment.dismissAllowingStateLoss();
                    }
                } else if (!(spec.activity instanceof FragmentActivity)) {
                    // removeDialog closes the managed dialog and drops it, so the next showDialog
                    // with this id would call onCreateDialog again.
                    spec.activity.removeDialog(spec.id);
                }
            }
        });
    }

    /**
     * What a dialog shows and does; it builds the dialog's views for AlertDialogFragment and for
     * createDialog.
     */
    private class DialogSpec implements AlertDialogFragment.RawDialogViewsFactory,
            DialogInterface.OnCancelListener {

        /**
         * The kinds of dialog: BUTTONS only shows the text and buttons, SINGLE_CHOICE and
         * MULTI_CHOICE add a list, PROGRESS is built as a progress dialog.
         */
        static final int BUTTONS = 0;
        static final int SINGLE_CHOICE = 1;
        static final int MULTI_CHOICE = 2;
        static final int PROGRESS = 3;

        final int kind;
        /**
         * Set by show; it stays 0 when show finds no activity.
         */
        int id;
        Activity activity;
        /**
         * Set only for fragment activities, on the main thread.
         */
        DialogFragment fragment;

        String title;
        String message;
        String extraText;
        String[] buttonLabels;
        Runnable[] buttonActions;
        String[] items;
        /**
         * -1 means no default item; values outside the list are ignored in createList.
         */
        int checkedItem = -1;
        boolean[] checkedItems;
        DialogOption[] options;
        MultipleSelectionClickListener multiListener;
        /**
         * Only cancelable dialogs and cancelable progress dialogs reach onCancel.
         */
        boolean cancelable = false;
        Runnable cancelAction;
        /**
         * In milliseconds; 0 or less means no timeout.
         */
        long timeout;
        Runnable timeoutAction;

        DialogSpec(int kind) {
            this.kind = kind;
        }

        public View createTitleView(FragmentActivity activity) {
            return createTitleView((Context) activity);
        }

        public View createBodyView(FragmentActivity activity) {
            return createBodyView((Context) activity);
        }

        /**
         * The given EditText is not used; the body is the same as without it.
         */
        public View createBodyView(FragmentActivity activity, EditText editText) {
            return createBodyView((Context) activity);
        }

        View createTitleView(Context context) {
            // Without a title no title view is made and the dialog shows none.
            if (title == null) {
                return null;
            }
            TextView titleView = new TextView(context);
            // 16 dp in pixels; for example at density 2.0 this is 32 pixels, and 16 on the bottom.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding / 2);
            // setTextSize with a plain number takes scaled pixels.
            titleView.setTextSize(20);
            titleView.setText(title);
            return titleView;
        }

        View createBodyView(Context context) {
            // Same 16 dp padding as the title, on all four sides.
            int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
            LinearLayout body = new LinearLayout(context);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setPadding(padding, padding, padding, padding);
            // Parts are added in a fixed order: message, extra text, list, buttons; each part
            // appears only when its field is set.
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                body.addView(messageView);
            }
            if (extraText != null) {
                TextView extraView = new TextView(context);
                extraView.setText(extraText);
                extraView.setPadding(0, padding / 2, 0, 0);
                body.addView(extraView);
            }
            if (items != null) {
                body.addView(createList(context));
            }
            if (buttonLabels != null) {
                LinearLayout buttons = new LinearLayout(context);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                // Buttons line up at the end side of the row, in the order of the labels.
                buttons.setGravity(Gravity.END);
                for (int i = 0; i < buttonLabels.length; i++) {
                    // buttonActions must be at least as long as buttonLabels; each button uses the
                    // action at its own index.
                    final Runnable action = buttonActions[i];
                    Button button = new Button(context);
                    button.setText(buttonLabels[i]);
                    button.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The dialog closes before the action runs, so an action that opens
                            // another dialog does not find this one still in the table.
                            dismiss(id);
                            if (action != null) {
                                action.run();
                            }
                        }
                    });
                    buttons.addView(button);
                }
                body.addView(buttons);
            }
            return body;
        }

        private ListView createList(Context context) {
            final ListView list = new ListView(context);
            list.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            if (kind == MULTI_CHOICE) {
                list.setAdapter(new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_multiple_choice, items));
                list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                // A null or shorter checkedItems array leaves the remaining rows unchecked.
                for (int i = 0; checkedItems != null && i < checkedItems.length; i++) {
                    list.setItemChecked(i, checkedItems[i]);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // The list has already toggled the row when this listener runs, so
                        // isItemChecked gives the new state.
                        boolean checked = list.isItemChecked(position);
                        if (checkedItems != null && position < checkedItems.length) {
                            checkedItems[position] = checked;
                        }
                        // The dialog stays open on toggles; only the buttons close it.
                        multiListener.onSelectionClick(Integer.valueOf(id), position, checked);
                    }
                });
            } else {
                list.setAdapter(new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_single_choice, items));
                list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                // For example with 3 items, a checkedItem of 2 checks the last row, while -1 or 3
                // checks none.
                if (checkedItem >= 0 && checkedItem < items.length) {
                    list.setItemChecked(checkedItem, true);
                }
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        // A disabled option does nothing and the dialog stays open; an enabled one
                        // handles closing through DialogOption.run.
                        if (options[position].isEnabled()) {
                            options[position].run();
                        }
                    }
                });
            }
            return list;
        }

        public void onCancel(DialogInterface dialogInterface) {
            // The dialog is already being cancelled by the system, so only the entry is removed;
            // this also stops a pending timeout from running its action.
            dialogs.remove(Integer.valueOf(id));
            if (cancelAction != null) {
                cancelAction.run();
            }
        }
    }

    // ------------------------------------------------------------------ Messages

    /**
     * Shows the message briefly over the screen; readAndResetLastMessage returns it.
     */
    public void showMessage(Screen view, final String message) {
        // The message is remembered at once, on the caller's thread, before the toast appears.
        lastMessage = message;
        Activity activity = getActivity(view);
        // Without any activity the toast uses the application context, so a message is shown even
        // with no screen.
        final Context context = activity != null ? activity : appContext;
        if (Log.isLoggable(Log.INFO)) {
            Log.info(TAG_LOG, "Message: " + message);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public String readAndResetLastMessage() {
        // Returns null when no message was shown since the last read.
        String message = lastMessage;
        lastMessage = null;
        return message;
    }

    /**
     * Opens the url in the browser.
     */
    public void loadBrowser(Screen view, String url) {
        // The url is parsed as given, with no check of its scheme.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Activity activity = getActivity(view);
        final Context context;
        if (activity != null) {
            context = activity;
        } else {
            context = appContext;
            // As in startScreen, starting from the application context requires NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                context.startActivity(intent);
            }
        });
    }

    /**
     * Keeps a message to show with the next showLastCrouton.
     */
    public void addCroutonToList(String s) {
        croutons.addElement(s);
    }

    /**
     * Shows the latest kept message over the current screen; the older ones are dropped.
     */
    public void showLastCrouton() {
        String last = null;
        synchronized (croutons) {
            // Only the newest message is shown; the older ones are dropped along with it under the
            // same lock.
            if (!croutons.isEmpty()) {
                last = croutons.lastElement();
                croutons.removeAllElements();
            }
        }
        if (last != null) {
            // A null view makes showMessage use the current activity, and the message becomes the
            // last message too.
            showMessage(null, last);
        }
    }

    /**
     * Drops the kept messages and removes the message shown by showInfiniteCrouton.
     */
    public void clearAllCroutons() {
        croutons.removeAllElements();
        runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the main thread since it detaches a view.
                removeInfiniteCrouton();
            }
        });
    }

    /**
     * Shows a message at the top of the current screen until clearAllCroutons.
     */
    public void showInfiniteCrouton(final String s) {
        // The activity is picked on the caller's thread; the banner goes on it even if another
        // becomes current before the task runs.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            Log.error(TAG_LOG, "No screen to show the message on: " + s);
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // At most one banner exists at a time: a new one replaces the old, even on another
                // activity.
                removeInfiniteCrouton();
                View content = activity.findViewById(android.R.id.content);
                // The banner is only added when the content root is a FrameLayout; otherwise
                // nothing is shown and the previous banner stays removed.
                if (content instanceof FrameLayout) {
                    TextView banner = new TextView(activity);
                    banner.setText(s);
                    banner.setGravity(Gravity.CENTER);
                    banner.setBackgroundColor(0xCC000000);
                    banner.setTextColor(0xFFFFFFFF);
                    // 8 dp in pixels, for example 16 pixels at density 2.0.
                    int padding = (int) (8 * activity.getResources().getDisplayMetrics().density);
                    banner.setPadding(padding, padding, padding, padding);
                    ((FrameLayout) content).addView(banner, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.TOP));
                    infiniteCrouton = banner;
                }
            }
        });
    }

    private static void removeInfiniteCrouton() {
        // A banner whose activity view is already gone has no parent, so only the reference is
        // cleared.
        if (infiniteCrouton != null && infiniteCrouton.getParent() instanceof ViewGroup) {
            ((ViewGroup) infiniteCrouton.getParent()).removeView(infiniteCrouton);
        }
        infiniteCrouton = null;
    }

    // ------------------------------------------------------------------ Notifications

    /**
     * Shows a system notification that opens the application, unless notifications are disabled.
     */
    public void showNotification(NotificationData data) {
        // While disabled, the notification is dropped, not queued for later.
        if (!notificationsEnabled) {
            return;
        }
        NotificationManager manager = (NotificationManager) appContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        android.app.Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on every call; creating an existing channel again leaves it
            // as it is, so this is harmless to repeat.
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    appContext.getApplicationInfo().loadLabel(appContext.getPackageManager()),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new android.app.Notification.Builder(appContext, NOTIFICATION_CHANNEL);
        } else {
            builder = new android.app.Notification.Builder(appContext);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setAutoCancel(true);
        // Tapping opens the application's launcher activity; with no launch intent the
        // notification has no tap action.
        Intent launch = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (launch != null) {
            // The notification id is used as the request code, so each notification id keeps its
            // own pending intent; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
            builder.setContentIntent(PendingIntent.getActivity(appContext, data.getId(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // A notification with the same id replaces the one already shown.
        manager.notify(data.getId(), builder.build());
    }

    public void hideNotification(int id) {
        NotificationManager manager = (NotificationManager) appContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Cancelling an id with no notification does nothing.
        manager.cancel(id);
    }

    public void disableNotifications() {
        notificationsEnabled = false;
    }

    public void enableNotifications() {
        notificationsEnabled = true;
    }

    /**
     * Empties the list of the items imported on the very first sync of each media source
     * (MediaSourcePlugin.getInitialImportItems).
     */
    public void clearInitialImportItemsList(Controller controller) {
        // Sources that are not media sources have no such list and are skipped.
        Enumeration<SourcePlugin> sources = controller.getSourcePluginManager().getRegisteredSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (source instanceof MediaSourcePlugin) {
                ((MediaSourcePlugin) source).getInitialImportItems().clear();
            }
        }
    }

    // ------------------------------------------------------------------ Helpers

    private static void runOnUiThread(Runnable runnable) {
        // On the main thread the work runs at once, before this method returns; elsewhere it runs
        // later, in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
