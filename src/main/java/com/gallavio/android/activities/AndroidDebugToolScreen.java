/*
 * Activity that lists debug tool options. onCreate inflates the list, wires item clicks, then
 * creates AndroidDebugToolScreenController and calls initScreen. setOptions replaces the list's
 * adapter with the given options. Each click hands the clicked DebugToolOption to
 * controller.optionSelected, and the home action behaves like back.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidDebugToolScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.ui.Screen;

import java.util.Vector;

/**
 * Defines the activity for the debug tool screen
 */
public class AndroidDebugToolScreen extends BasicActivity implements Screen {

    private ListView optionsList;

    // Screen controller
    private AndroidDebugToolScreenController controller;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.actdebugtool);

        optionsList = (ListView)findViewById(R.id.actdebugtool_list);
        // The listener reads controller only when a click happens, so it works even though
        // controller is assigned further below.
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                AndroidDebugToolScreenController.DebugToolOption option = (AndroidDebugToolScreenController.DebugToolOption) optionsList.getItemAtPosition(position);
                controller.optionSelected(option);
            }
        });

        // Initialize UI screen controller
        AppInitializer initializer = AppInitializer.getInstance(this);
        controller = new AndroidDebugToolScreenController(this, initializer.getController());
        controller.initScreen();
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 25;
    }

    public void setOptions(Vector<AndroidDebugToolScreenController.DebugToolOption> options) {
        // simple_list_item_1 shows each option's toString() text, one row per element of the
        // vector.
        ListAdapter adapter = new ArrayAdapter<AndroidDebugToolScreenController.DebugToolOption>(this, android.R.layout.simple_list_item_1, options);
        optionsList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch (item.getItemId()) {
            // The action bar home/up item acts like the back key; any other item goes to the
            // superclass, and its result is returned.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }
        return res;
    }
}
