/*
 * Checks that AndroidDisplayManager starts the right activity, with the right extras, for each
 * screen id. It also checks that questions asked from a background thread become dialogs whose
 * buttons and timeouts run the given Runnables. AlertDialogFragment.Factory is driven directly to
 * check the title, message and edit-text field of the dialogs it builds. Calls that may post work
 * to the main looper go through onWorkerThread, which joins the thread and then idles the main
 * looper, so the posted work has run before any assertion. Started activities are read back from
 * the application shadow in the order they were started.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.gallavio.android.TestSupport;
import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.client.ui.Screen;
import com.gallavio.storage.Table;
import com.gallavio.storage.TableSchema;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidDisplayManagerTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /**
     * Runs r on a new thread, waits for it to end, then idles the main looper. Without the idle,
     * anything the call posted to the UI thread would still be queued when the test checks intents
     * or dialogs.
     */
    private static void onWorkerThread(Runnable r) throws InterruptedException {
        Thread t = new Thread(r);
        t.start();
        t.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a SourcePlugin with the given id whose factory and table methods all return null; the
     * tests use only its id, which must come back in the intent extras.
     */
    private static SourcePlugin source(int id) {
        return new SourcePlugin(id, "music") {
            protected SourceConfig createSourceConfig() { return null; }
            protected SyncSource setupSyncSource(SourceConfig sc) { return null; }
            protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) { return null; }
            protected ExternalAppManager createExternalAppManager() { return null; }
            protected Table createTable(String name, TableSchema schema) { return null; }
            public Table getMetadataTable() { return null; }
            public Table getExcludedMetadataTable() { return null; }
        };
    }

    @Test
    public void screenIdStartsItsActivityWithTheExtrasTheScreenReads() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AndroidDisplayManager dm = new AndroidDisplayManager(app);
        final Hashtable<String, String> plan = new Hashtable<String, String>();
        plan.put("plan", "gold");
        // The screen call is made off the main thread, as a background caller would make it, and
        // the following idle records the start before the test reads it.
        onWorkerThread(new Runnable() {
            public void run() {
                dm.showScreen(24, plan);
            }
        });
        // getNextStartedActivity takes the oldest recorded start off the shadow's list, so each
        // later call sees the next start, or null when none followed.
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals("com.gallavio.android.activities.AndroidTermsOfServiceScreen", terms.getComponent().getClassName());
        assertEquals("gold", terms.getStringExtra("plan"));

        // This call is made on the test thread. The source's id travels as the SourcePluginId
        // extra and the intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        dm.showScreen(4, source(512));
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals("com.gallavio.android.activities.AndroidMainScreen", main.getComponent().getClassName());
        assertEquals(512, main.getIntExtra("SourcePluginId", -1));
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // For this id the source's id is put under source_id rather than SourcePluginId: 16 goes
        // in, 16 comes out.
        dm.showScreen(24851, source(16));
        assertEquals(16, shadowOf(app).getNextStartedActivity().getIntExtra("source_id", -1));

        // 16 is the old-client dialog, not a screen
        dm.showScreen(16);
        // Null means the call started no activity at all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void dialogAskedFromAWorkerThreadRunsThePressedButtonsAction() throws Exception {
        // setup takes the FragmentActivity through create, start and resume so a dialog can attach
        // to a live window; the Screen below hands that activity out as its UI screen.
        ActivityController<FragmentActivity> ac = Robolectric.buildActivity(FragmentActivity.class).setup();
        final FragmentActivity activity = ac.get();
        final Screen screen = new Screen() {
            public Object getUiScreen() { return activity; }
            public int getScreenId() { return 7; }
        };
        final AndroidDisplayManager dm = new AndroidDisplayManager(activity);
        // There is one flag per Runnable: ran[0] and ran[1] for the two answers of the first
        // question, and ran[2] for the action the timed question runs when it goes unanswered.
        final boolean[] ran = new boolean[3];
        onWorkerThread(new Runnable() {
            public void run() {
                // This question gets -1 where the timed question below gets 1000, so only the
                // button press ends it.
                dm.askGeneralTwoAnswersQuestion(screen, "Download to play?",
                        new Runnable() { public void run() { ran[0] = true; } }, "Download",
                        new Runnable() { public void run() { ran[1] = true; } }, "Cancel", -1);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button has no known id, so it is found by its label in the dialog's view tree.
        // performClick runs its listener, and the idle lets the posted action and dismissal
        // finish.
        findButton(dialog.getWindow().getDecorView(), "Download").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran[0]);
        assertFalse(ran[1]);
        assertFalse(dialog.isShowing());

        // Unanswered within its timeout, a question closes and runs its cancel action
        dm.askYesNoQuestion(screen, "Go on?", new Runnable() { public void run() { ran[0] = false; } },
                new Runnable() { public void run() { ran[2] = true; } }, 1000);
        // Idling shows the dialog before the looper clock is moved on.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog question = ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // Moving the clock by exactly the 1000 ms given fires the timeout. ran[0] must still be
        // true, which proves the yes action, the one that would clear it, never ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ran[2]);
        assertTrue(ran[0]);
        assertFalse(question.isShowing());
        ac.destroy();
    }

    @Test
    public void yesNoAndInformativeDialogsShowTheirTitleAndMessage() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AlertDialogFragment.Factory.createYesNoDialog("Delete?", "Delete the picture?", "Yes", null, "No", null)
                .show(activity.getSupportFragmentManager(), null);
        // The title and message are each looked up with TestSupport.dialogView once the dialog is
        // shown; both button actions are passed as null.
        TestSupport.dialogView("Delete?");
        TestSupport.dialogView("Delete the picture?");

        // views(null) supplies plain TextViews for the title and body and records no field.
        AlertDialogFragment.Factory.createInformativeDialog("Backup", "Saved", "OK", views(null))
                .show(activity.getSupportFragmentManager(), null);
        TestSupport.dialogView("Backup");
        TestSupport.dialogView("Saved");
    }

    @Test
    public void eachEditTextDialogShowsItsOwnField() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        EditText first = new EditText(activity);
        EditText[] shown = new EditText[1];
        // Two dialogs are built before either is shown, and only the first is shown. shown[0] must
        // be that dialog's own field, so building the second dialog with its new EditText must not
        // swap out the field the first one uses.
        DialogFragment dialog = AlertDialogFragment.Factory
                .createTwoQuestionWithInputDialog("Name", views(shown), null, first);
        AlertDialogFragment.Factory.createTwoQuestionWithInputDialog("Other", views(null), null,
                new EditText(activity));
        dialog.show(activity.getSupportFragmentManager(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // This compares identity, not equals: the body must be that very EditText object.
        assertTrue(shown[0] == first);
    }

    /** Empty title and body views; the edit-text body is the given field, kept in shown. */
    private static AlertDialogFragment.RawDialogViewsFactory views(final EditText[] shown) {
        // The one-argument createBodyView serves dialogs without input. The two-argument one
        // receives the dialog's field, records it when shown is not null, and returns it as the
        // body.
        return new AlertDialogFragment.RawDialogViewsFactory() {
            public View createBodyView(FragmentActivity activity) {
                return new TextView(activity);
            }

            public View createBodyView(FragmentActivity activity, EditText editText) {
                if (shown != null) {
                    shown[0] = editText;
                }
                return editText;
            }

            public View createTitleView(FragmentActivity activity) {
                return new TextView(activity);
            }
        };
    }

    /**
     * Searches the view tree depth first for a Button whose text equals label exactly. It returns
     * the first match in child order, or null when nothing matches.
     */
    private static Button findButton(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button b = findButton(group.getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
