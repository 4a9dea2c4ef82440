/*
 * Lists the labels of one source plugin, picked by the "SourcePluginId" argument, and passes a
 * tapped label to the target fragment. The inner controller loads the labels from the plugin into
 * a list adapter, or shows an empty placeholder when there are none. It also sets the action bar
 * title from the label count. Arguments are read in onCreate, the view is inflated in
 * onCreateView, and the list is wired and filled in onActivityCreated. The later steps rely on the
 * plugin and controller that onCreate sets up.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.source.SourcePluginManager;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.util.Vector;

public class LabelFragment extends BasicFragment {

	public static final String Extra_Label = "com.gallavio.android.labels.Label";

	private static final String TAG_LOG = AndroidLabelsScreen.class.getSimpleName();

	private Controller controller;
	private Localization localization;

	private ListView labelListView;
	private TextView emptyPlaceholderTextView;

	private LabelFragmentController labelsFragmentController;

	private LayoutInflater layoutInflater;

	private SourcePlugin sourcePlugin;

	/**
	 * Stays -1 only until onCreate applies its fallback, so later checks against -1 always see a
	 * real id.
	 */
	private int sourcePluginId;
	
	/**
	 * Created on the first non-empty label set and reused afterwards, so later loads only swap its
	 * backing vector.
	 */
	private LabelListAdapter labelListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(Log.isLoggable(Log.TRACE)) {
			Log.trace(TAG_LOG, "onCreate");
		}
		AppInitializer appInitializer = AppInitializer.getInstance(getActivity());
		controller = appInitializer.getController();
		localization = appInitializer.getLocalization();

		Bundle extras = getArguments();
		sourcePluginId = -1;
		if (extras != null) {
			sourcePluginId = extras.getInt("SourcePluginId", -1);
		}

		// Give MUSIC as best possible candidate
		if (sourcePluginId == -1) {
			Log.info(TAG_LOG, "Missing source plugin id, using music " +
					" as best candidate");
			// An absent or missing argument falls back to plugin id 512 instead of failing.
			sourcePluginId = 512;
		}
		if (sourcePluginId != -1) {
			SourcePluginManager sourcePluginManager = appInitializer.getSourcePluginManager();
			// The plugin is assumed to exist for this id; the title and label methods call it
			// without a null check.
			sourcePlugin = sourcePluginManager.getSource(sourcePluginId);
			
			labelsFragmentController = new LabelFragmentController();
		} else {
			Log.error(TAG_LOG, "Unknown app source id, cannot show preview");
		}
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden) {
			// Title updates are posted to the UI thread because the controller also runs them from
			// other lifecycle paths.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					getSherlockActivity().getSupportActionBar().setTitle(labelsFragmentController.computeTitle());
				}
			});
		}
	}

	public SourcePlugin getSourcePlugin() {
		return sourcePlugin;
	}
	
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	//remove everything but refresh from this activity's menu
    	final MenuItem refresh = menu.findItem(R.id.menuid_mainscreen_refresh);
    	// Items are copied first because removing from the menu while indexing it would shift
    	// later items and skip some of them.
    	final Vector<MenuItem> items  = new Vector<MenuItem>(menu.size()); 
    	for (int i = 0; i < menu.size(); i++) {
    		items.add(menu.getItem(i));
    	}
    	for (MenuItem m : items) {
    		// Keeps only the refresh item; every other entry inherited from the activity menu is
    		// removed by id.
    		if (m.getItemId() != refresh.getItemId()) {
    			menu.removeItem(m.getItemId());
    		}
    	}
    }

	@Override
	public void onResume() {
		super.onResume(); 
		if(isVisibleToUser()) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					getSherlockActivity().getSupportActionBar().setTitle(labelsFragmentController.computeTitle());
				}
			});
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept for the list adapter, which inflates its row views with this same inflater.
		layoutInflater = inflater;
		return inflater.inflate(R.layout.fralabels, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		labelListView = (ListView)getView().findViewById(R.id.actlabel_list);
		labelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's items are Label objects because LabelListAdapter.getItem returns them
				// from its vector.
				Label l = (Label)labelListView.getItemAtPosition(position);
				labelsFragmentController.labelPressed(l);
			}
		});
		emptyPlaceholderTextView = (TextView)getView().findViewById(R.id.actlabel_emptyplaceholder);
		
		if (sourcePluginId != -1) {
			// The empty text is localized for the source through its tag, so the message names the
			// kind of content that is missing.
			emptyPlaceholderTextView.setText(localization.getLanguageWithSource("labels_empty_text", sourcePlugin.getTag()));
		}
		// This runs after the views are found, because initScreen fills labelListView and may show
		// the placeholder.
		labelsFragmentController.initScreen(savedInstanceState == null);
	}
	
	public void selectLabel(final Label label) {
		// The selection only reaches the caller when that caller registered itself as an
		// AndroidFullSourceView through setTargetFragment; otherwise it is just logged.
		if (!(getTargetFragment() instanceof AndroidFullSourceView)) {
			Log.error(TAG_LOG, "get target fragment is not instance of android full source view, cannot set properly the selected label");
		} else {				
			((AndroidFullSourceView)getTargetFragment()).labelSelected(label);
		}
	}

	public void setLabels(Vector<Label> labels) {
		// A null or empty vector is handled like an empty source: the placeholder replaces the
		// list.
		if(labels != null && labels.size() > 0) {
			if (labelListAdapter == null) {
				labelListAdapter = new LabelListAdapter(labels);
			} else {
				labelListAdapter.updateLabels(labels);
			}
			labelListView.setAdapter(labelListAdapter);
		} else {
			showEmptyPlaceholderView();
		}
	}

	private void showEmptyPlaceholderView() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				labelListView.setVisibility(View.GONE);
				emptyPlaceholderTextView.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Gathers the screen logic so the fragment's lifecycle methods only delegate to it.
	 */
	private class LabelFragmentController {

		public void initScreen(boolean firstStartOfScreen) {
			if(Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "initScreen");
			}
			reloadLabels();

			getSherlockActivity().runOnUiThread(new Runnable() {
				public void run() {
					getSherlockActivity().getSupportActionBar().setTitle(labelsFragmentController.computeTitle());
				}
			});
		}

		protected void reloadLabels() {
			// Labels are queried again from the plugin on every reload rather than cached.
			Vector<Label> labels = sourcePlugin.getLabelsForSource();
			setLabels(labels);
		}

		public void labelPressed(final Label label) {
			if(Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "labelPressed");
			}
			selectLabel(label);
		}

		protected String computeTitle() {
			int labelCount = sourcePlugin.getLabelsForSource().size();
			// Substitutes the live label count for "${N}" in the localized title; with 3 labels a
			// title containing "${N}" gets "3" in its place.
			return StringUtil.replaceAll(localization.getLanguageWithSource("actionbar_action_labels", sourcePlugin.getTag()), "${N}", String.valueOf(labelCount));
		}
	}

	private class LabelListAdapter extends BaseAdapter {

		private Vector<Label> labels;

		public LabelListAdapter(Vector<Label> labels) {
			this.labels = labels;
		}

		public int getCount() {
			return labels.size();
		}

		public Object getItem(int position) {
			return labels.elementAt(position);
		}

		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when the vector is replaced.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Label label = labels.elementAt(position);

			// Rows are inflated only when the list supplies no recycled view; a recycled row just
			// has its description text reset.
			if (convertView == null) {
				convertView = (LinearLayout) layoutInflater.inflate(R.layout.rowlabel, null);
			} 

			TextView descriptionView = (TextView)convertView.findViewById(R.id.rowlabel_lbldescription);
			descriptionView.setText(label.getDescription());

			return convertView;
		}
		
		public void updateLabels(Vector<Label> labels) {
			this.labels = labels;
			// The notification makes the ListView redraw with the new vector.
			notifyDataSetChanged();
		}
	}


}
