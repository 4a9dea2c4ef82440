package com.gallavio.android.controller;

import android.database.Cursor;
import android.widget.Adapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.ShareSubmenuHelper;
import com.gallavio.android.activities.AndroidFullSourceView;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.android.activities.BasicFragmentActivity;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DialogOption;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.SelectiveUploadViewController;
import com.gallavio.client.source.FoldersOrderedView;
import com.gallavio.client.source.MediaOrderedView;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.client.source.VectorMediaSetView;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.CursorQueryResult;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * AndroidFullSourceViewController controller override of the base FullSourceViewController class to be able to check a long click in the fullsource view
 * and to activate and handle the multi select mode
 */
public abstract class AndroidFullSourceViewController extends FullSourceViewController {
    /**
     * Tag used for all log output of this controller.
     */
    private static final String TAG_LOG = AndroidFullSourceViewController.class.getSimpleName();
    /**
     * The menu as it is returned in ActionBarSherlock.
     */
    protected Menu menu;
    
    /**
     * The Share menu. 
     */
    protected MenuItem shareMenu;
    protected ActionMode mode = null;
    
    protected DialogOption[] shareSubmenu = null;
    /**
     * Instantiates a new fullsource view controller.
     * 
     * @param fullSourceView
     * @param controller
     */
    public AndroidFullSourceViewController(FullSourceView fullSourceView, Controller controller) {
        super(fullSourceView, controller);
    }

    /**
     * Override of the thumbnailClicked handler to check the long click case
     */
    @Override
    public void onThumbnailClicked(ThumbnailView tv) {
        // In the selective upload screen, while multi-select is off, a plain click is handled as a
        // long click. In every other case the base click handling applies.
        if (this instanceof SelectiveUploadViewController && !this.isMultiSelectEnabled()) {
            onThumbnailLongClicked(tv);
        } else {
            super.onThumbnailClicked(tv);
        }
    }


    /**
     * Recompute metadata.
     */
    @Override
    public Object computeMetadata() {
        // Android cursor adapters need a column named "_id". The projection map aliases the
        // table's "id" column to that name.
        String[] dataProjection = new String[] { "_id" };

        Map<String, String> projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "id AS _id");

        Object data = null;
        //Retrieve cursor with the same filters as the current one
        MediaOrderedView view = sourcePlugin.createMediaOrderedView(getDataTable());
        // Uses the same label, folder and search filters as the current view. On IOException, null
        // is returned.
        try {
            data = view.getRawItems(dataProjection, projectionMap, null, getLabelFilter(), getFolderFilter(), getSearchFilter());
        } catch (IOException ex) {
            Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
        }finally{
            // The view is closed even when the query failed. Errors from close are ignored so they
            // cannot hide the result.
            try {
                view.close();
            } catch (Exception e) {}
        }
       return data;
    }
    @Override
    public Object computeFoldersData(){
    	Object data = null;
    	FoldersOrderedView folderView = getFoldersPlugin().createFoldersOrderedView();
    	try{
    		// Assumes the folders view returns a cursor-backed result. A ClassCastException here
    		// is not caught by the IOException handler.
    		CursorQueryResult qr = (CursorQueryResult)folderView.getFolders(getFolderFilter());
    		data= qr.getCursor();
    	}catch(IOException ex){
    		Log.error(TAG_LOG, "Failed to compute current dataSet", ex);
    	}finally{
    		try {
    			folderView.close();
			} catch (Exception e) {}
    	}
    	
    	return data;
    }
    @Override
    public int getMetadataSize(){
    	int size = 0;
    	try{
    		// Any failure, including null metadata, gives a size of 0 instead of propagating.
    		Cursor c = (Cursor)getMetadata();
    		size = c.getCount();
    	}catch(Exception ex){
    		Log.error(TAG_LOG, "Exception in computing data size",ex);
    	}
    	return size;
    }
    /**
     * Return a mediaset with the same data of the current dataset, so that we can analyze the data content when the full source view will be recreated.
     */
    @Override
    protected MediaSetView getMetadataMediaSetView() {
        // Builds the set from the adapter's current contents so the data can be examined when the
        // view is recreated.
        Adapter dataAdapter = ((AndroidFullSourceView)view).getMetadataAdapter();
        return new AdapterMediaSetView(dataAdapter);
    }

    /**
     * Gets the option menu of the screen that is managed by this controller.
     *
     * @return the Menu native menu
     */
    protected Menu getMenu() {
        return menu;
    }

    /**
     * Sets the option menu of the screen that is managed by this controller.
     *
     * @param menu the menu
     */
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActionMode(ActionMode mode) {
        this.mode = mode;
    }

    @Override
    public ActionMode getActionMode() {
        return mode;
    }

    /**
     * Called to handle the callback that is received to update the action bar
     * items.
     * 
     * @return true if the callback was handled
     */
    @Override
    protected boolean updateActionBarActions() {
        boolean result = true;
        
        // During multi-select outside selective upload, the download action is shown only while at
        // least one item is selected.
        if (isMultiSelectEnabled() && !(this instanceof SelectiveUploadViewController)) {
            
        	if(menu.findItem(R.id.menuid_multiselect_fullsource_download) != null){
	        	menu.findItem(R.id.menuid_multiselect_fullsource_download).setVisible(selectedItems.size() > 0);
        	}
        }else{
	        // Selective upload keeps its own action bar, so the update goes to its screen. False
	        // reports that this controller did not handle the callback.
	        if (isMultiSelectEnabled()) {
	            ((AndroidSelectiveUploadScreen)view.getContainerUiScreen()).updateActionBarActions();
	        }
	        result = false;
        }
        return result;
    }

    /**
     * Update action bar title.
     */
    @Override
    public void updateActionBarTitle() {
        SherlockFragmentActivity sfa = ((AndroidFullSourceView) view).getSherlockActivity();
        if (sfa == null) {
            Log.info(TAG_LOG, "No SherlockFragmentActivity: updateActionBarTitle aborted");
            return;
        }

        final ActionBar bar = sfa.getSupportActionBar();
        // The title is computed on the calling thread and applied on the UI thread. A null title
        // leaves the current title unchanged.
        final String title = computeActionBarTitle(multiSelectEnabled);

        if (this instanceof SelectiveUploadViewController) {
            ((AndroidSelectiveUploadScreen)view.getContainerUiScreen()).updateActionBarTitle(title);
        } else {

            view.runOnUIThread(new Runnable() {
    
                public void run() {
                    if (title != null) {
                        // While an action mode is active its title is shown instead of the action
                        // bar's, so the title goes there.
                        if (mode != null) {
                            mode.setTitle(title);
                        }else{
                            bar.setTitle(title);
                        }
                    }
                }
            });
        }
    }
    

    ////////////////////////// multi select work

    @Override
    protected void enterMultiSelectMode() {
        // The base state is switched first. For ordinary screens the action mode is started only
        // when the container is a BasicFragmentActivity.
        super.enterMultiSelectMode();
        if (!(this instanceof SelectiveUploadViewController)) {
            if (Log.isLoggable(Log.DEBUG)) {
                Log.debug(TAG_LOG, "entering multi select mode for class "+view.getClass().getSimpleName()+
                        " it is contained into "+ view.getContainerUiScreen().getClass().getSimpleName());
            }
            if(view.getContainerUiScreen() instanceof BasicFragmentActivity){
                BasicFragmentActivity containerActivity = (BasicFragmentActivity)view.getContainerUiScreen();
                containerActivity.startActionMode(new MultiselectCallback());
            }
        } else {
            // Selective upload uses its screen's own multi-select UI instead of an action mode.
            Log.debug(TAG_LOG, "entering multi select mode");
            ((AndroidSelectiveUploadScreen)view.getContainerUiScreen()).enableMultiselectMode(true);
        }
    }

    @Override
    protected void exitMultiSelectMode() {
        // For selective upload the base exit logic is not run; only the screen's multi-select UI
        // is turned off.
        if (!(this instanceof SelectiveUploadViewController)) {
            super.exitMultiSelectMode();
        } else {
            ((AndroidSelectiveUploadScreen)view.getContainerUiScreen()).enableMultiselectMode(false);
        }
    }

    /**
     * Get the message to be shown when an item is not selectable for any reason.
     * If this item can be selected, null is returned
     * @param item the item whose select ability has to be checked
     * @param sourceMaxFileSize the current source max file size
     * @return the error message, or null if this item can be selected
     */
    protected String getItemNotSelectableErrorMessage(Tuple item, long sourceMaxFileSize) {
        //check if the size of the item is within the max allowed size
        if (sourceMaxFileSize > 0) {
            // A max size of zero or less means no limit. The "size" column is looked up, and must
            // exist, only when a limit applies.
            int colSizeIndex = item.getColIndexOrThrow("size");
            Long itemSize = item.getLongFieldOrNullIfUndefined(colSizeIndex);
            // An item with no size value is treated as selectable.
            if (itemSize != null && itemSize > sourceMaxFileSize) {
                if(Log.isLoggable(Log.TRACE)) {
                    Log.trace(TAG_LOG, "The item is not selectable because it exceeds its max size");
                }
                String errorMsg = localization.getLanguageWithSource("multiselect_cannot_select_for_size", sourcePlugin.getTag());
                String maxSizeFormatted = StringUtil.getFormattedSize(sourceMaxFileSize, localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
                // The "${MAX_SIZE}" placeholder is filled with the limit formatted in the
                // localized MB/GB units.
                return StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxSizeFormatted);
            }
        }
        return null;
    }
    
    @Override
    public void cancelFilter() {
        super.cancelFilter();
        ((AndroidFullSourceView)view).setSearchBarText("");
    }
    
    /**
     * Action mode callback for multi-select on screens other than selective upload.
     */
    private class MultiselectCallback extends BusNotifiedActionModeCallback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Stores the menu and mode so the controller's action bar and title updates can reach
            // them while the mode is active.
            setMenu(menu);
            setActionMode(mode);
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_multiselect_fullsource, menu);
            shareMenu = menu.findItem(R.id.menuid_share);
            mode.setTitle(computeActionBarTitle(multiSelectEnabled));
            super.onCreateActionMode(mode, menu);
            return true;
        }
        
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            boolean wasActionModeUpdated = false;
            
            // Returns true only when the menu was actually changed, as the action mode callback
            // contract expects.
            if (!(AndroidFullSourceViewController.this instanceof SelectiveUploadViewController)) {
                // hide search
                if (menu.findItem(R.id.menuid_mainscreen_search) != null) {
                    menu.findItem(R.id.menuid_mainscreen_search).collapseActionView();
                    wasActionModeUpdated  = true;
                }
                
                // hide select buttons
                if (menu.findItem(R.id.menuid_multiselect_selectall) != null &&
                    menu.findItem(R.id.menuid_multiselect_selectnone) != null) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                    wasActionModeUpdated  = true;
                }
        	}
            
            return wasActionModeUpdated;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case R.id.menuid_share:
                    //Figure out which networks are connected and can be shared to.
                    shareMenu = menu.findItem(R.id.menuid_share);
                    shareMenu.getSubMenu().clear();
                    
                    shareSubmenu = shareItemsDropdown(getSelectedItemsIds(),
                            getSelectedCopyrightedItemsCount() > 0);
                    for(int i=0; i< shareSubmenu.length; i++){
                        shareMenu.getSubMenu().addSubMenu(Menu.NONE, ShareSubmenuHelper.getCorrectMenuId(shareSubmenu[i]), Menu.NONE, shareSubmenu[i].getDescription());
                    }
                    break;
                case R.id.menuid_share_via_email:
                case R.id.menuid_share_via_mms:
                case R.id.menuid_sent_to_facebook:
                case R.id.menuid_sent_to_youtube:
                case R.id.menuid_sent_to_flickr:
                case R.id.menuid_sent_to_picasa:
                case R.id.menuid_sent_to_twitter:
                    ShareSubmenuHelper.chooseActionOnDropdownDialog(item.getItemId());
                    break;
                case R.id.menuid_multiselect_play:
                    // Copies the selection, so the set given to the previewer does not follow
                    // later changes to selectedItems. Preview starts at the first selected item;
                    // with none selected there is nothing to play.
                    Vector selectedItemsShallowCopy = new Vector<Long>(selectedItems);
                    if (!selectedItemsShallowCopy.isEmpty()) {
                        MediaSetView mediaSet = new VectorMediaSetView(selectedItemsShallowCopy);
                        Previewer previewer = new Previewer((Long)selectedItemsShallowCopy.elementAt(0), mediaSet , sourcePlugin, controller);
                        previewer.open();
                    }
                    // Playback leaves multi-select by finishing the action mode.
                    mode.finish();
                    break;
                case R.id.menuid_multiselect_fullsource_download:
                    if(getSelectedItemsCount() > 0){
                        Vector<Long> allSelectedItems = new Vector<Long>();

                        allSelectedItems.addAll(getSelectedItemsIds());
                        Vector<Long> localItems = localItems(allSelectedItems);
                        // If every selected item is already local there is nothing to download,
                        // and the mode stays open.
                        if(localItems.size() == getSelectedItemsCount()){
                            displayManager.showMessage(controller.getMainScreenController().getMainScreen(), localization.getLanguage("option_download_selected_with_no_could_item"));
                        }else{
                            if(localItems.size() > 0){
                                // Only items not yet local are saved, and the mode is finished
                                // afterwards.
                                allSelectedItems.removeAll(localItems);
                            }
                            //Save all the selected items that are not local yet
                            saveItems(allSelectedItems);
                            mode.finish();
                        }
                    }else{
                        displayManager.showMessage(controller.getMainScreenController().getMainScreen(), localization.getLanguage("option_download_selected_with_no_item"));
                    }
                    break;
                default:
                    // Unknown items close the action mode and are reported as not handled.
                    mode.finish();
                    handled = false;
                    break;
            }
            return handled;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // The mode is cleared and multi-select is turned off before the title update. The new
            // title then goes to the action bar and is computed for the non-multi-select state.
            setActionMode(null);
            setMultiSelectEnabled(false);
            updateActionBarTitle();
            super.onDestroyActionMode(mode);
        }
    }
}
