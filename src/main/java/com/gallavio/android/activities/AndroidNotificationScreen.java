/*
 * Shows the kept notifications in a list fed by NotificationScreenController. The controller is
 * told of each tap, of clear all and of the screen's end. It pushes the list back through
 * setNotifications, which replaces the shared notifications vector on the UI thread. Whether that
 * vector is empty decides if clear all is enabled, so every update also asks for the menu to be
 * prepared again.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.NotificationScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.notification.Notification;
import com.gallavio.client.ui.NotificationScreen;

import java.util.Vector;

/**
 * Lists the notifications kept for the user, newest first. Tapping one shows its details; the
 * "clear all" entry of the menu removes them all.
 */
public class AndroidNotificationScreen extends BasicActivity implements NotificationScreen {

    private static final int SCREEN_ID = 27;

    private NotificationScreenController controller;
    private Localization localization;
    private final Vector<Notification> notifications = new Vector<Notification>();
    private NotificationsAdapter adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actnotifications);
        // The home button in the action bar finishes the screen in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        localization = appInitializer.getLocalization();
        setTitle(localization.getLanguage("notifications_title"));

        listView = (ListView) findViewById(R.id.notifications_list);
        TextView empty = (TextView) findViewById(R.id.notifications_lblempty);
        empty.setText(localization.getLanguage("notifications_empty"));
        // The list shows the localized placeholder while the adapter has no rows.
        listView.setEmptyView(empty);
        adapter = new NotificationsAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                controller.notificationPressed(adapter.getItem(position));
            }
        });

        controller = new NotificationScreenController(this, appInitializer.getController());
        // The argument tells the controller whether this is the first creation (true) or a
        // recreation from saved state (false).
        controller.initScreen(savedInstanceState == null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Tells the controller the screen has ended; it pairs with initScreen in onCreate.
        controller.screenDestroyed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.menu_notifications, menu);
        MenuItem clearAll = menu.findItem(R.id.menuid_notifications_clearall);
        // The entry's title comes from the localization, not from the menu resource.
        clearAll.setTitle(localization.getLanguage("notifications_clear_all"));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clear all is disabled while there is nothing to clear; this runs again whenever
        // setNotifications invalidates the menu.
        menu.findItem(R.id.menuid_notifications_clearall).setEnabled(!notifications.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Clear all leaves the shown list as it is here; only a later setNotifications changes
        // what the list holds.
        if (item.getItemId() == R.id.menuid_notifications_clearall) {
            controller.clearAll();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the given notifications. May be called from any thread.
     */
    public void setNotifications(final Vector notifications) {
        runOnUiThread(new Runnable() {
            public void run() {
                // The parameter shadows the field, so the field is reached through the outer
                // instance; the elements are copied one by one and each must be a Notification.
                AndroidNotificationScreen.this.notifications.removeAllElements();
                for (int i = 0; i < notifications.size(); i++) {
                    AndroidNotificationScreen.this.notifications.addElement((Notification) notifications.elementAt(i));
                }
                adapter.notifyDataSetChanged();
                // Makes the menu be prepared again so clear all follows the new count.
                supportInvalidateOptionsMenu();
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return SCREEN_ID;
    }

    private class NotificationsAdapter extends BaseAdapter {

        public int getCount() {
            return notifications.size();
        }

        public Notification getItem(int position) {
            return notifications.elementAt(position);
        }

        public long getItemId(int position) {
            // Rows have no id of their own, so the position is used.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused, and all of its fields are set again below.
            if (view == null) {
                view = LayoutInflater.from(AndroidNotificationScreen.this)
                        .inflate(R.layout.rownotification, parent, false);
            }
            // The title, action and localized date of the notification fill the row's three text
            // fields.
            Notification n = getItem(position);
            ((TextView) view.findViewById(R.id.rownotification_lbltitle)).setText(n.getTitle());
            ((TextView) view.findViewById(R.id.rownotification_lblaction)).setText(n.getAction());
            ((TextView) view.findViewById(R.id.rownotification_lbldate)).setText(
                    localization.getDate(n.getTimestamp()));
            // Type 0 gets the success icon, 1 gets the warning icon, and any other value gets the
            // error icon.
            int icon;
            switch (n.getType()) {
                case 0:
                    icon = R.drawable.notification_success;
                    break;
                case 1:
                    icon = R.drawable.notification_warning;
                    break;
                default:
                    icon = R.drawable.notification_error;
                    break;
            }
            ((ImageView) view.findViewById(R.id.rownotification_imgtype)).setImageResource(icon);
            return view;
        }
    }
}
