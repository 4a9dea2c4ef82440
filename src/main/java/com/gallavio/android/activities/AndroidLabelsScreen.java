/*
 * Shows the labels of one source in a list and returns the one the user taps to the caller.
 * onCreate looks up the source from the intent, builds the list with an empty placeholder and
 * hands control to AndroidLabelsScreenController. The controller fills the list through setLabels
 * and ends the screen with selectLabelAndClose or close. The labels vector is shared by setLabels,
 * which rewrites it on the UI thread, and the adapter, which reads it.
 */
package com.gallavio.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.controller.AndroidLabelsScreenController;
import com.gallavio.androidsync.R;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.LabelsScreen;

import java.util.Vector;

/**
 * Lists the labels of a source (extra "SourcePluginId") and returns the one picked, with request
 * code 20 and the label in the extra "com.gallavio.android.labels.Label".
 */
public class AndroidLabelsScreen extends BasicActivity implements LabelsScreen {

    /** The extra that carries the label picked. */
    public static final String EXTRA_LABEL = "com.gallavio.android.labels.Label";

    private static final int SCREEN_ID = 20;

    private AndroidLabelsScreenController controller;
    private final Vector<Label> labels = new Vector<Label>();
    private LabelsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fralabels);

        AppInitializer appInitializer = AppInitializer.getInstance(this);
        // A missing extra gives id -1 to getSource; a null result ends the screen below.
        SourcePlugin source = appInitializer.getSourcePluginManager().getSource(
                getIntent().getIntExtra(AndroidDisplayManager.EXTRA_SOURCE_PLUGIN_ID, -1));

        ListView list = (ListView) findViewById(R.id.actlabel_list);
        TextView empty = (TextView) findViewById(R.id.actlabel_emptyplaceholder);
        // The placeholder text is built before the null check, so with no source the tag passed is
        // an empty string.
        empty.setText(appInitializer.getLocalization().getLanguageWithSource("labels_empty_text",
                source != null ? source.getTag() : ""));
        list.setEmptyView(empty);
        adapter = new LabelsAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                controller.labelSelected(adapter.getItem(position));
            }
        });

        // With no source the screen closes without calling setResult, so the caller gets the
        // default canceled result, and no controller is created.
        if (source == null) {
            finish();
            return;
        }
        controller = new AndroidLabelsScreenController(this, source, appInitializer.getController());
        controller.initScreen();
    }

    /**
     * Shows the labels. May be called from any thread.
     */
    public void setLabels(final Vector newLabels) {
        // The vector the adapter reads is cleared and refilled on the UI thread, then
        // notifyDataSetChanged redraws the list; every element must be a Label or the cast throws.
        runOnUiThread(new Runnable() {
            public void run() {
                labels.removeAllElements();
                for (int i = 0; i < newLabels.size(); i++) {
                    labels.addElement((Label) newLabels.elementAt(i));
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void selectLabelAndClose(Label label) {
        Intent data = new Intent();
        // The label travels as an intent extra, so Label must be a type putExtra accepts, such as
        // Parcelable or Serializable.
        data.putExtra(EXTRA_LABEL, label);
        setResult(RESULT_OK, data);
        finish();
    }

    public void close() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return SCREEN_ID;
    }

    private class LabelsAdapter extends BaseAdapter {

        public int getCount() {
            return labels.size();
        }

        public Label getItem(int position) {
            return labels.elementAt(position);
        }

        public long getItemId(int position) {
            // Row ids are the labels' own ids, not positions.
            return getItem(position).getId();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused and only its text is reset; a new row is inflated only when
            // none is given.
            if (view == null) {
                view = LayoutInflater.from(AndroidLabelsScreen.this).inflate(R.layout.rowlabel, parent, false);
            }
            ((TextView) view.findViewById(R.id.rowlabel_lbldescription)).setText(getItem(position).getDescription());
            return view;
        }
    }
}
