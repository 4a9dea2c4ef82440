/*
 * A variant of the full music view used to pick tracks for upload. On a fresh start it asks the
 * media directory scanner to scan. While the inherited scanning flag is set, the empty-list
 * placeholder is a progress layout instead of the usual explanatory text. It registers for scan
 * messages on the bus when it is built and creates its own controller. It also replaces the menu
 * with the selective-upload one without the multiselect entry, and keeps the search item visible.
 */
package com.gallavio.android.source.media.music;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.ui.view.SourceSelectiveUploadView;
import com.gallavio.util.bus.BusService;

public class MusicSelectiveUploadView extends MusicFullView implements SourceSelectiveUploadView {
	
	public MusicSelectiveUploadView() {
		setSourcePlugin(512);
		// Registering in the constructor, before onCreate starts a scan, lets messages from that
		// scan reach this view.
		BusService.registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, this);
	}

	// ////// Life cycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The plugin chosen in the constructor must resolve by now; a null plugin fails here
		// rather than at the cast below.
		if(sourcePlugin == null) {				
			throw new IllegalStateException("sourcePlugin is null");
		}

		// With a saved state the view is being recreated, and no new scan is started.
		boolean startingFromScratch = savedInstanceState == null;

		if (startingFromScratch) {
			MediaDirectoryScanner scanner = ((MediaSourcePlugin) sourcePlugin).getMediaDirectoryScanner();
			// The first-scan flag is read before scan(true) runs, and scanning is set in the same
			// locked block, so code holding lock sees both values together.
			synchronized (lock) {
				isFirstScan = scanner.getIsFirstScan();
				scanner.scan(true);
				scanning = true;
			}
		}
	}

	@Override
	protected FullSourceViewController createController() {
		return new AndroidMusicSelectiveUploadViewController(this, globalController);
	}

	// ////////////////////////////////////////////////////////// UI building and updating

	@Override
	protected View createPlaceHolderView(Context context, boolean first) {
		View view;
		// While scanning, a progress layout inflated into a bare LinearLayout replaces the
		// placeholder; the first argument is ignored in that case.
		if (scanning) {
			LinearLayout ll = new LinearLayout(context);
			view = ll;
			View.inflate(getContainerActivity(), R.layout.vwprogress, ll);
		} else {
			// real placeholder view
			view = super.createPlaceHolderView(context, first);
			
			// and now change texts
			TextView lblTitle = (TextView) view.findViewById(R.id.sourceviewplaceholder_lblTitle);
			TextView lblPlaceHolder = (TextView) view.findViewById(R.id.sourceviewplaceholder_lblPlaceholder);
			
			// set title
			String placeholderSummary = localization.getLanguageWithSource("source_placeholder_selective_upload_title", sourcePlugin.getTag());
			lblTitle.setText(placeholderSummary);
			
			// set text
			String placeholderIntro = localization.getLanguageWithSource("source_placeholder_selective_upload_text", sourcePlugin.getTag());
			lblPlaceHolder.setText(placeholderIntro);
			
		}
		return view;
	}

	// ////////////////////////////////////////////////////////// Toolbar and menu

	// Inflate the menu; this adds items to the action bar if it is present.
	@Override	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_selectiveupload_source, menu);
		
		// If the inflated menus contain the multiselect entry, it is removed by its id so it never
		// shows in this view.
		MenuItem enterMultiselectMenuItem = menu.findItem(R.id.menuid_enter_multiselect);
		if (enterMultiselectMenuItem != null) {
			menu.removeItem(enterMultiselectMenuItem.getItemId());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Search is made visible each time the menu is prepared.
		MenuItem searchMenuItem = menu.findItem(R.id.menuid_mainscreen_search);
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(true);
		}
	}
	
	@Override
	public void setSyncInProgress(boolean syncInProgress) {
	}

}
