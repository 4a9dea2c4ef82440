/*
 * Drives a file-browser screen, always in multi-select mode, where the user picks local files to
 * upload for one source plugin. A background task lists a folder, directories first. It keeps
 * visible, readable entries: all directories, and only those files whose extension no other media
 * source handles and that have no row yet in the plugin's metadata table. The list adapter holds
 * both the listing and the selected paths. Selection actions change those paths, then
 * selectedItemsChanged updates the action-mode menu, the done button and the title.
 * getSelectedItemsIds stores any selected file that lacks a metadata row and returns the row ids.
 */
package com.gallavio.android.source.media.file;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.activities.AndroidChronologicalSelectiveUploadViewController;
import com.gallavio.android.activities.AndroidSelectiveUploadScreen;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.GallavioMediaSyncSource;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Screen;
import com.gallavio.client.ui.SelectiveUploadScreen;
import com.gallavio.client.ui.view.FullSourceView;
import com.gallavio.storage.QueryFilter;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.Log;
import com.gallavio.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class AndroidFileSelectiveUploadViewController extends AndroidChronologicalSelectiveUploadViewController {

    /**
     * This is the list of extensions that are automatically excluded because a different source
     * is taking care of them.
     */
    private Vector<String> excludedExtensions = new Vector<String>();
    /**
     * Index in the list being built where files start; directories fill the slots before it. It is
     * reset by populateListView and advanced by addFileToBrowserList, both running on the
     * background task's thread.
     */
    private int firstFilePosition;
    /**
     * Set through setListAdapter; most methods below use it without a null check, so it must be
     * set before any selection or refresh callback runs.
     */
    private FileSelectiveUploadView.FileBaseAdapter listAdapter;

    /**
     * Cast below both to Screen and to AndroidSelectiveUploadScreen, so the activity passed in
     * must be both.
     */
    private FragmentActivity activity;

    /**
     * The excluded extensions are filled before anything else happens, because
     * isSupportedExtension reads them whenever a folder is listed.
     */
    public AndroidFileSelectiveUploadViewController(FullSourceView view, Controller controller, FragmentActivity activity) {
        super(view, controller);
        this.activity = activity;

        // We populate the list of excluded extensions
        fillExcludedExtensions();

        // We disable the progress bar
        enableProgressBarVisibility(false);

        // We enter in multiselect mode
        enterMultiSelectMode();

    }

    @Override
    protected void enableProgressBarVisibility(boolean enabled) {
        // Does nothing when the container screen is not a SelectiveUploadScreen.
        if (view.getContainerUiScreen() instanceof SelectiveUploadScreen) {
            SelectiveUploadScreen screen = (SelectiveUploadScreen) view.getContainerUiScreen();
            // sets the option visibility -
            // the progress bar should be visible only when necessary.
            screen.setVisibilityOfProgressBar(enabled);
        }
    }

    public void setListAdapter(FileSelectiveUploadView.FileBaseAdapter listAdapter) {
        this.listAdapter = listAdapter;
    }

    /**
     * Only plain files are counted. Oversized files are counted apart and never selected, and
     * selectItem refuses files that already have a metadata row. The list and menu refresh only if
     * something was selected or found oversized.
     */
    @Override
    public void selectAllItems() {
        List<File> allItems = listAdapter.getItems();
        int numberOfFilesSelected = 0;
        int totalNumberOfFiles = 0;
        int numberOfFilesExceedingLimit = 0;
        for (File f : allItems) {
            if (!f.isDirectory()) {
                totalNumberOfFiles++;
                if (!isFileSizeBelowMaxAllowed(f)) {
                    numberOfFilesExceedingLimit++;
                } else if (selectItem(f)) {
                    numberOfFilesSelected++;
                }
            }
        }
        if (totalNumberOfFiles > 0 &&
                (numberOfFilesSelected > 0 || numberOfFilesExceedingLimit > 0)) {
            // Shown when some files were neither selected nor oversized and at least one was
            // selected; e.g. 5 files, 1 oversized, 3 selected and 1 already in the table gives 1 +
            // 3 != 5.
            if (numberOfFilesExceedingLimit + numberOfFilesSelected != totalNumberOfFiles &&
                    numberOfFilesSelected > 0) {
                displayManager.showMessage((Screen) activity, localization.getLanguage("share_error_some_files_already_added"));
            }
            listAdapter.notifyDataSetChanged();
            selectedItemsChanged();
        }

    }

    /**
     * Removes every plain file in the current listing from the selection; the list and menu
     * refresh only if at least one path was actually removed.
     */
    @Override
    public void unselectAllItems() {
        List<File> allItems = listAdapter.getItems();
        int removedSelectedFiles = 0;
        for (File f : allItems) {
            if (!f.isDirectory()) {
                if (listAdapter.removeItemFromSelectedFiles(f.getPath())) {
                    removedSelectedFiles++;
                }
            }
        }
        if (removedSelectedFiles > 0) {
            listAdapter.notifyDataSetChanged();
            selectedItemsChanged();
        }

    }

    /**
     * Acts only while an action mode exists; the title is updated even when that mode has no menu.
     */
    @Override
    public void selectedItemsChanged() {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen) activity).getActionMode();
        if (actionMode != null) {
            Menu menu = actionMode.getMenu();
            if (menu != null) {

                int numberOfSelectedItemsInScreen = numberOfSelectedItemsInScreen();
                // Fewer selected than selectable shows "select all"; an equal count shows "select
                // none". With 4 selectable files, 2 selected shows select all and 4 selected shows
                // select none; with no selectable files and none selected, 0 equals 0, so select
                // none is shown.
                if (numberOfSelectedItemsInScreen >= 0 && numberOfSelectedItemsInScreen < getSelectableItemsCount()) {

                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);

                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);

                } else if (numberOfSelectedItemsInScreen == getSelectableItemsCount()) {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(false);

                    menu.findItem(R.id.menuid_multiselect_selectnone).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(true);
                } else {
                    menu.findItem(R.id.menuid_multiselect_selectall).setVisible(true);

                    menu.findItem(R.id.menuid_multiselect_selectall).setEnabled(true);
                    menu.findItem(R.id.menuid_multiselect_selectnone).setVisible(false);
                }

                // enabling the done button on contextual action bar if selected item size is greater then 0
                boolean doneButtonEnabled = listAdapter.getSelectedItems().size() > 0 ? true : false;
                ((AndroidSelectiveUploadScreen) activity).setDoneButtonEnable(doneButtonEnabled);
            }
            locallyUpdateActionBarTitle(listAdapter.getSelectedItems().size());
        }
    }

    /**
     * Returns the number of files selected.
     *
     * @return The number of selected items currently available in the list.
     */
    @Override
    public int getSelectedItemsCount() {
        // Returns 0 when no adapter has been set yet.
        return listAdapter != null ? listAdapter.getSelectedItems().size() : 0;
    }

    /**
     * Locally updates the title of the actionBar.
     */
    private void locallyUpdateActionBarTitle(int selectedItemSize) {
        ActionMode actionMode = ((AndroidSelectiveUploadScreen) activity).getActionMode();
        if (actionMode != null) {
            // We need to dynamically change the title of the action bar to mirror
            // the already selected files.
            actionMode.setTitle(computeActionBarTitle(selectedItemSize));
        }
    }

    @Override
    public void updateActionBarTitle(){
        locallyUpdateActionBarTitle(getSelectedItemsCount());
    }

    /**
     * Computes the title for the action bar according to the given count.
     * @param selectedItemCount The number of files selected.
     * @return The custom title to display in the action bar
     */
    private String computeActionBarTitle(int selectedItemCount) {
        // For example, 3 replaces "${N}" in the items-selected text with "3"; 0 or less gives the
        // select-items text.
        return (selectedItemCount > 0)
                ? StringUtil.replaceAll(localization.getLanguage("actionbar_items_selected"),
                "${N}", String.valueOf(selectedItemCount))
                : localization.getLanguage("actionbar_select_items");
    }

    /**
     * Counts listed plain files within the size limit whose paths are in the adapter's selection.
     */
    private int numberOfSelectedItemsInScreen() {
        List<File> allItems = listAdapter.getItems();
        int numberOfFilesInTheScreen = 0;
        for (File f : allItems) {
            if (!f.isDirectory() && isFileSizeBelowMaxAllowed(f)) {
                if (listAdapter.getSelectedItems().contains(f.getPath())) {
                    numberOfFilesInTheScreen++;
                } else if (!f.isDirectory() && !isFileSizeBelowMaxAllowed(f) &&
                        !listAdapter.getSelectedItems().contains(f.getPath())) {
                    numberOfFilesInTheScreen = -1;
                    break;
                }
            }
        }
        return numberOfFilesInTheScreen;
    }

    /**
     * Counts listed plain files within the size limit; this is the figure the selection count is
     * compared with in selectedItemsChanged.
     */
    private int getSelectableItemsCount() {
        int numberOfSelectableItems = 0;
        List<File> allItems = listAdapter.getItems();
        for (File f : allItems) {
            if (!f.isDirectory() && isFileSizeBelowMaxAllowed(f)) {
                numberOfSelectableItems++;
            }
        }
        return numberOfSelectableItems;
    }

    /**
     * Saves the selected files not yet in the metadata table and returns their IDs.
     * @return The files selected and exported as local item IDs.
     */
    @Override
    public Vector<Long> getSelectedItemsIds() {
        // Yields one id per selected path, in the adapter's iteration order. A file with no
        // metadata row is saved through the plugin first, then looked up again so its new id can
        // be read from the id column.
        Vector<Long> ids = new Vector<Long>();
        FileSourcePlugin fileSourcePlugin = (FileSourcePlugin) sourcePlugin;
        for (String filename:listAdapter.getSelectedItems()) {
            File file = new File(filename);
            Tuple insertedTuple = getTupleForFileFromMetadataTable(file);
            if (insertedTuple == null) {
                fileSourcePlugin.saveOnTable(((AndroidSourcePlugin) sourcePlugin),
                        file, ((Screen)activity));
                insertedTuple = getTupleForFileFromMetadataTable(file);
            }
            ids.add((Long) insertedTuple.getField(sourcePlugin.getMetadataTable().
                    getColIndexOrThrow("id")));
        }
        return ids;
    }

    /**
     * Returns the tuple which has the file parameter's path, else null
     * @param file - which is used to compare file path in Table
     * @return tuple - Already exported file
     */
    public Tuple getTupleForFileFromMetadataTable(File file) {
        Tuple tuple = null;
        Table table = sourcePlugin.getMetadataTable();
        QueryResult res;
        try {
            table.open();
            QueryFilter filter = table.createQueryFilter();
            filter.setValueFilter(table.getColIndexOrThrow("item_path"),
                    true, 0, "file://" + file.getPath());
            res = table.query(filter);
            if (res != null) {
                tuple = res.nextElement();
                res.close();
            }
        } catch (IOException e) {
            Log.error("Metadata Table could not be opened or select file by path could not be performed");
        } finally {
            try {
                table.close();
            } catch (IOException e) {
                Log.error("Metadata Table could not be closed");
            }
        }
        return tuple;
    }

    /**
     * Toggles one file. An oversized file is refused with a message that shows the customization's
     * maximum in MB or GB. A selected path is removed. Otherwise the file is added unless it
     * already has a metadata row, in which case an already-added message is shown. Each change
     * refreshes the list and the menu.
     */
    public void itemSelected(File file) {
        if (!isFileSizeBelowMaxAllowed(file)) {
            String errorMsg = localization.getLanguageWithSource("multiselect_cannot_select_for_size", sourcePlugin.getTag());
            String maxFileSizeFormatted = StringUtil.getFormattedSize(customization.getMaxAllowedFileSizeForItems(), localization.getLanguage("accountsettings_unitsMB"), localization.getLanguage("accountsettings_unitsGB"));
            errorMsg = StringUtil.replaceAll(errorMsg, "${MAX_SIZE}", maxFileSizeFormatted);
            displayManager.showMessage((Screen) activity, errorMsg);
        } else {
            if (listAdapter.removeItemFromSelectedFiles(file.getPath())) {
                listAdapter.notifyDataSetChanged();
                selectedItemsChanged();
            } else if (selectItem(file)) {
                listAdapter.notifyDataSetChanged();
                selectedItemsChanged();
            } else {
                displayManager.showMessage((Screen) activity, localization.getLanguage("share_error_file_already_added"));
            }
        }
    }

    /**
     * Returns false, leaving the selection untouched, when the file already has a metadata row;
     * otherwise adds its path to the adapter's selection and returns true.
     */
    private boolean selectItem(File file) {
        boolean canSelect = true;
        if (getTupleForFileFromMetadataTable(file) != null) {
            canSelect = false;
        } else if (listAdapter.addItemToSelectedFiles(file.getPath())) {
        }
        return canSelect;
    }

    private boolean isFileSizeBelowMaxAllowed(File f) {
        // Inclusive: a file exactly at the maximum size is accepted. A maximum of 0 or less
        // means no limit.
        long maxItemSize = sourcePlugin.getConfig().getMaxItemSize();
        return maxItemSize <= 0 || f.length() <= maxItemSize;
    }

    /**
     * populateListView runs on the AsyncTask's worker thread because it queries the metadata table
     * for each candidate file; the adapter is updated afterwards on the UI thread.
     */
    public void refreshList(File parentFile){
        new GetFilesForFolderAsyncTask().execute(parentFile);
    }

    /**
     * Hidden or unreadable entries are dropped and directories are always kept. A file is kept
     * only if isSupportedExtension accepts its name and it has no metadata row, so stored files
     * don't appear.
     */
    public List<File> populateListView(File rootFile) {

        List<File> items = new ArrayList<File>();
        File[] itemsInPath = rootFile.listFiles();

        // the first file position at each iteration is set to 0.
        firstFilePosition = 0;

        // listFiles returns null when the folder cannot be listed
        if (itemsInPath == null) {
            return items;
        }

        for (int i = 0; i < itemsInPath.length; i++) {
            if (!itemsInPath[i].isHidden() && itemsInPath[i].canRead()) {
                if (itemsInPath[i].isDirectory()) {
                    addFileToBrowserList(items, itemsInPath[i], true);
                } else {
                    if (!itemsInPath[i].isDirectory() &&
                            isSupportedExtension(itemsInPath[i].getName()) &&
                            getTupleForFileFromMetadataTable(itemsInPath[i]) == null) {
                        addFileToBrowserList(items, itemsInPath[i], false);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Keeps two runs, each sorted ignoring case: directories in [0, firstFilePosition) and files
     * after them. The scan stops at the first name that sorts after the new one. With [Docs,
     * Music, a.txt, c.txt] and firstFilePosition 2, file B.pdf stops at c.txt and goes to index 3.
     * Directory Books stops at Docs and goes to index 0, and firstFilePosition becomes 3.
     */
    private void addFileToBrowserList(List<File> items, File item, boolean itemIsDirectory) {

        int start = 0;
        if (itemIsDirectory) {
            // Directories are added from the first position
            start = 0;
        } else {
            // Files are added from the first position of files
            start = firstFilePosition;
        }

        int i;
        int end;

        if (itemIsDirectory) {
            end = firstFilePosition;
        } else {
            end = items.size();
        }

        for (i = start; i < end; i++) {
            if (items.get(i).getName().compareToIgnoreCase(item.getName()) > 0) {
                break;
            }
        }
        items.add(i, item);
        if (itemIsDirectory) {
            firstFilePosition++;
        }
    }

    /**
     * A name is rejected when its lower-cased extension is in excludedExtensions, or when its only
     * dot is the first character. With no dot, lastIndexOf gives -1, the whole name becomes the
     * "extension" and the name is accepted. For example, "IMG.JPG" gives "jpg" and is rejected if
     * "jpg" is excluded, ".nomedia" is rejected and "README" is accepted.
     */
    private boolean isSupportedExtension(String name) {
        boolean supported = true;
        int startingPositionForExtension = name.lastIndexOf(".") + 1;
        if (startingPositionForExtension != 1) {
            String fileExtension = name.substring(startingPositionForExtension);
            if (excludedExtensions.contains(fileExtension.toLowerCase()) &&
                    !fileExtension.equals(name)) {
                supported = false;
            }
        } else {
            // names whose only dot is the leading one are not supported
            supported = false;
        }
        return supported;
    }

    /**
     * Finds all the other media sources and puts their extensions in the list of excluded extensions.
     */
    private void fillExcludedExtensions() {
        // Only working sources whose tag differs from this one, ignoring case, and that report
        // isMedia contribute. Each is cast to GallavioMediaSyncSource and its extensions are added
        // without duplicates.
        Enumeration<SourcePlugin> sourcesEnum = controller.getSourcePluginManager().getWorkingSources();

        while (sourcesEnum.hasMoreElements()) {
            SourcePlugin aSourcePlugin = sourcesEnum.nextElement();
            if (!aSourcePlugin.getTag().equalsIgnoreCase(sourcePlugin.getTag()) &&
                    aSourcePlugin.isMedia()) {
                // Ok we found another media source. We are taking its supported
                // extensions and adding them to the excluded list because this
                // other source takes care of those files.
                GallavioMediaSyncSource otherSyncSource = (GallavioMediaSyncSource) aSourcePlugin.getSyncSource();
                String[] supportedExtensions = otherSyncSource.getSupportedExtensions();
                for (String extension : supportedExtensions) {
                    if (!excludedExtensions.contains(extension)) {
                        excludedExtensions.add(extension);
                    }
                }
            }
        }
    }

    /**
     * Lists a folder off the UI thread while a progress dialog shows; a progressDialogId of -1
     * means there is no dialog to dismiss. parentFile is kept from doInBackground so
     * onPostExecute, on the UI thread, can give the adapter both the new items and their root
     * folder.
     */
    private class GetFilesForFolderAsyncTask extends AsyncTask<File, Void, List<File>> {
        private int progressDialogId = -1;
        private File parentFile;

        @Override
        protected void onPreExecute() {
            progressDialogId = displayManager.showProgressDialog((Screen) activity,localization.getLanguage("pulltorefresh_lblrefreshing"));
        }

        @Override
        protected List<File> doInBackground(File... params) {
            parentFile = params[0];
            return populateListView(parentFile);
        }

        @Override
        protected void onPostExecute(List<File> result) {
            if (progressDialogId != -1) {
                displayManager.dismissProgressDialog((Screen) activity, progressDialogId);
            }
            listAdapter.setItems(result);
            listAdapter.setRootFile(parentFile);
            listAdapter.notifyDataSetChanged();
            selectedItemsChanged();
        }
    }
}
