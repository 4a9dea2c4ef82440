/*
 * Shows the source's items as a one-column list driven by an AndroidMusicFullViewController, and
 * links the options-menu search bar to that controller's filter. When the menu is built, a
 * non-empty filter already active on the controller is put back into the search bar. From then on,
 * each text change in the bar is passed to controller.filter.
 */
package com.gallavio.android.source.media.music;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.SearchView;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidMusicFullViewController;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

public class MusicFullView extends AndroidFullSourceView {
	
	private static final String TAG_LOG = MusicFullView.class.getSimpleName();
	
	public MusicFullView() {
		setSourcePlugin(512);
	}

	@Override
	protected FullSourceViewController createController() {
		return new AndroidMusicFullViewController(this, globalController);
	}

	// ////////////////////////////////////////////////////////// UI building and updating

	@Override
	protected void createListView() {
		super.createListView();
		// A single column makes the inherited grid show one item per row.
		gridView.setNumColumns(1);
	}

	// ////////////////////////////////////////////////////////// Filtering

	private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener() {
		@Override
		public boolean onQueryTextSubmit(String query) {
			// Returning false leaves submit handling to the SearchView's default action, since
			// filtering already happens on every text change.
			return false;
		}
		
		@Override
		public boolean onQueryTextChange(String newText) {
			if (Log.isLoggable(Log.TRACE)) {
				Log.trace(TAG_LOG, "onquery text changed: item to search: " + newText);
			}
			// With a null controller the new text is dropped, but the change is still reported as
			// handled.
			if (controller != null) {
				controller.filter(newText);
			}
			return true;
		}
    };

	// Restores the current filter in the search bar and listens for query changes
    private void setupSearchBar() {
		if (searchBar != null && controller != null && controller.isFiltered() && StringUtil.isNotNullNorEmpty(controller.getSearchFilter())) {
			// The false argument fills the text without submitting it.
			searchBar.setQuery(controller.getSearchFilter(), false);
		}
		if (searchBar != null) {
			searchBar.setOnQueryTextListener(onQueryTextListener);
		}
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    	// Runs after the superclass has built the menu, so any search bar it set up is in place
    	// before the null check.
    	setupSearchBar();
    }
}
