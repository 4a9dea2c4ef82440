/*
 * Hosts a source's selective upload widget and keeps the contextual action bar in step with what
 * is picked. AndroidSelectiveUploadScreenController drives the screen: it asks for the widget,
 * opens and closes the bar through enableMultiselectMode and refreshes its actions through
 * updateActionBarActions. It also receives select all, select none and upload requests from the
 * bar. Two flags shared with the bar's callback decide what its closing means: the screen's own
 * close or an upload keeps the screen, and any other close finishes it.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidSelectiveUploadScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.Widget;
import com.gallavio.util.Log;

/**
 * The screen where the user picks the items of a source to upload. It hosts the source's
 * selective upload widget; picking items opens a contextual bar with select all, select none and
 * the done button, which uploads the picked items. Closing the contextual bar leaves the screen.
 * The source comes in the "SourcePluginId" extra.
 */
public class AndroidSelectiveUploadScreen extends BasicFragmentActivity implements SelectiveUploadScreen {

    private static final String TAG_LOG = AndroidSelectiveUploadScreen.class.getSimpleName();

    private static final int SCREEN_ID = 30;

    private static final String WIDGET_TAG = "selectiveuploadwidget";

    private SourcePlugin sourcePlugin;
    private AndroidSelectiveUploadScreenController uploadController;

    private ActionMode actionMode;
    private boolean doneButtonEnabled = false;
    /** True while the screen itself closes the contextual bar, which then keeps the screen. */
    private boolean closingActionMode = false;
    /** True once the picked items are being uploaded. */
    private boolean uploading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first; the
        // spinner it enables stays hidden until setVisibilityOfProgressBar shows it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actselectiveupload);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        Controller controller = appInitializer.getController();
        // A missing extra gives -1; an unknown id is logged and the screen closes before any
        // controller exists.
        int sourceId = getIntent().getIntExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, -1);
        sourcePlugin = appInitializer.getSourcePluginManager().getSource(sourceId);
        if (sourcePlugin == null) {
            Log.error(TAG_LOG, "No source with id " + sourceId);
            finish();
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(sourcePlugin.getLabel());
        setSupportProgressBarIndeterminateVisibility(false);

        uploadController = new AndroidSelectiveUploadScreenController(this, controller, sourcePlugin);
        // The same controller is also kept in the inherited screenController field.
        screenController = uploadController;
        // The argument is true only on first creation, not on recreation from saved state.
        uploadController.initScreen(savedInstanceState == null);
    }

    /**
     * Adds the source's selective upload widget to the screen, or finds the one added before the
     * screen was recreated.
     *
     * @return the widget
     */
    public Widget showSelectiveUploadWidget() {
        // After recreation the fragment manager has already restored the widget under this tag, so
        // it is reused instead of a second one being added.
        Fragment widget = getSupportFragmentManager().findFragmentByTag(WIDGET_TAG);
        if (widget == null) {
            // The source must be an AndroidSourcePlugin, and its widget class a Fragment
            // implementing Widget with a public no-argument constructor, or this throws.
            Class<?> widgetClass = ((AndroidSourcePlugin) sourcePlugin).getSelectiveUploadWidgetClass();
            try {
                widget = (Fragment) widgetClass.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create " + widgetClass, e);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.selectiveupload_container, widget, WIDGET_TAG).commit();
            // commit only schedules the transaction; running it now attaches the widget before it
            // is returned.
            getSupportFragmentManager().executePendingTransactions();
        }
        return (Widget) widget;
    }

    /**
     * @return the source whose items are picked
     */
    public SourcePlugin getSourcePlugin() {
        return sourcePlugin;
    }

    /**
     * @return the contextual bar while items are being picked, else null
     */
    public ActionMode getActionMode() {
        return actionMode;
    }

    /**
     * Opens or closes the contextual bar of the picked items.
     */
    public void enableMultiselectMode(final boolean enable) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Each branch acts only on a change: opening an open bar or closing a closed one
                // does nothing.
                if (enable && actionMode == null) {
                    actionMode = startActionMode(new SelectionCallback());
                } else if (!enable && actionMode != null) {
                    // The flag is set only around this finish, so onDestroyActionMode can tell the
                    // screen's own close from the user's.
                    closingActionMode = true;
                    actionMode.finish();
                    closingActionMode = false;
                }
            }
        });
    }

    /**
     * Shows the title on the contextual bar while it is open, else on the action bar. A null
     * title changes nothing.
     */
    public void updateActionBarTitle(final String title) {
        if (title == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                if (actionMode != null) {
                    actionMode.setTitle(title);
                } else {
                    getSupportActionBar().setTitle(title);
                }
            }
        });
    }

    /**
     * Updates the actions of the contextual bar to the items picked: select all while some are
     * not picked, select none while some are, and the done button while there is any.
     */
    public void updateActionBarActions() {
        runOnUiThread(new Runnable() {
            public void run() {
                // There is nothing to update without an open bar, or before onCreate has made the
                // controller.
                if (actionMode == null || uploadController == null) {
                    return;
                }
                Menu menu = actionMode.getMenu();
                // Example: with three items on screen and one picked, select all and select none
                // are shown and done is enabled; with all three picked, select all is hidden; with
                // none picked, select none is hidden and done is disabled.
                boolean some = uploadController.countSelectedItems() > 0;
                menu.findItem(R.id.menuid_multiselect_selectall)
                        .setVisible(!uploadController.areAllItemsFromScreenSelected());
                menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(some);
                setDoneButtonEnable(some);
                // The controller hears of the change only after the actions are updated.
                uploadController.selectionChanged();
            }
        });
    }

    /**
     * Enables or disables the done button, which uploads the picked items.
     */
    public void setDoneButtonEnable(boolean enabled) {
        // The value is kept so onPrepareActionMode can apply it whenever the bar is prepared; an
        // open bar gets it at once.
        doneButtonEnabled = enabled;
        if (actionMode != null) {
            MenuItem done = actionMode.getMenu().findItem(R.id.menuid_selectiveupload_done);
            if (done != null) {
                done.setEnabled(enabled);
            }
        }
    }

    public void setVisibilityOfProgressBar(final boolean visible) {
        runOnUiThread(new Runnable() {
            public void run() {
                setSupportProgressBarIndeterminateVisibility(visible);
            }
        });
    }

    /**
     * Uploads the picked items; the screen closes once the upload is under way.
     */
    public void uploadSelectedItems() {
        // A second tap while the upload is under way, or a tap with nothing picked, does nothing.
        if (uploading || uploadController.countSelectedItems() == 0) {
            return;
        }
        // Set before the upload starts, so a bar closing during it does not finish the screen as a
        // cancel.
        uploading = true;
        uploadController.uploadSelectedItems();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back is left wholly to the controller; the default handling is never called, so the
        // screen does not close on its own.
        uploadController.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed only when the controller supports the search filter;
        // otherwise it gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && uploadController.supportsSearchFilter()) {
            uploadController.searchPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public int getScreenId() {
        return SCREEN_ID;
    }

    /**
     * The contextual bar of the picked items.
     */
    private class SelectionCallback implements ActionMode.Callback {

        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_selectiveupload_multiselect, menu);
            return true;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Applies the done state stored by setDoneButtonEnable, including a state set before
            // the bar existed.
            menu.findItem(R.id.menuid_selectiveupload_done).setEnabled(doneButtonEnabled);
            return true;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.menuid_selectiveupload_done) {
                uploadSelectedItems();
            } else if (id == R.id.menuid_multiselect_selectall) {
                uploadController.selectAllItems();
            } else if (id == R.id.menuid_multiselect_selectnone) {
                uploadController.unselectAllItems();
            } else {
                // Returning false leaves unknown items unhandled.
                return false;
            }
            return true;
        }

        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first, so a later enableMultiselectMode(true) opens a new bar.
            actionMode = null;
            if (!closingActionMode && !uploading) {
                // The user closed the bar: nothing is uploaded
                finish();
            }
        }
    }
}
