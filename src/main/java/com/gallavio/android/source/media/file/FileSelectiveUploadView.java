/*
 * Lets the user browse the external storage folder tree and pick files, showing a path label, a
 * list of the current folder's entries and a placeholder for empty folders. The controller fills
 * the list adapter: tapping a folder appends its name to the label and asks the controller to list
 * that folder, and tapping a file is passed to the controller as a selection. Back press climbs to
 * the parent folder or, at the storage root, finishes the activity. Bus scan messages for this
 * view's source clear the scanning flag and hide the progress bar. The inner adapter draws rows
 * and caches decoded icon bitmaps in the fragment.
 */
package com.gallavio.android.source.media.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.BasicFragment;
import com.gallavio.android.source.media.MediaDirectoryScanner;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.FullSourceViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.client.ui.view.SourceSelectiveUploadView;
import com.gallavio.util.bus.BusMessage;
import com.gallavio.util.bus.BusMessageHandler;
import com.gallavio.util.bus.BusService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileSelectiveUploadView extends BasicFragment implements SourceSelectiveUploadView, BusMessageHandler, ListView.OnItemClickListener {

	protected final static String TAG_LOG = FileSelectiveUploadView.class.getSimpleName();
	
	protected AndroidFileSelectiveUploadViewController controller;
	protected ListView listView;
	
    protected FrameLayout mainContainer;
	private View mainView;

	/* State of the scanning process */
	private boolean scanning;
	
	protected TextView textViewFilePath;

	/**
	 * Decoded icons keyed by drawable resource id, shared by all rows so each icon is decoded once
	 * rather than once per row.
	 */
	private final SparseArray<Bitmap> cachedFilePreviews = new SparseArray<Bitmap>();

	/**
	 * Base of navigation: the label starts from its name, and back press at this path finishes the
	 * activity.
	 */
	private File sdCardRoot;
	
	/* Global objects, relative to the application */
    protected Customization customization;
    protected Localization localization;
    protected Controller globalController;
    protected DisplayManager displayManager;

    /* Source shown by this view */
    protected SourcePlugin sourcePlugin;
    
    private FileBaseAdapter listViewAdapter;

	/**
	 * Constructor.
	 */
	public FileSelectiveUploadView() {
		// Registration happens at construction, before onCreate, and is paired with the
		// unregistration in onDestroy.
		BusService.registerMessageHandler(MediaDirectoryScanner.ScanMessage.class, this);
		sdCardRoot = Environment.getExternalStorageDirectory();
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so the controller, adapter, current
        // folder and icon cache stay, and this onCreate and onDestroy run once per instance.
        setRetainInstance(true);

        AppInitializer appInitializer = AppInitializer.getInstance(getContainerActivity());

        globalController = appInitializer.getController();
        displayManager   = appInitializer.getDisplayManager();
        customization    = appInitializer.getCustomization();
        localization     = appInitializer.getLocalization();

        // The same reference is compared by identity in receiveMessage to filter scan messages for
        // this source.
        sourcePlugin = globalController.getSourcePluginManager().getSource(256);

        // Must exist before onCreateView, which wires the adapter into it and asks it for the
        // first listing.
        controller = new AndroidFileSelectiveUploadViewController(this, globalController, getActivity());
    }

	@Override
    public void onDestroy() {
        super.onDestroy();
        BusService.unregisterMessageHandler(MediaDirectoryScanner.ScanMessage.class, this);
        if (controller != null) {
            controller.onDestroy();
        }

        System.gc();
        Runtime.getRuntime().gc();

    }

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mainView = inflater.inflate(R.layout.frafullsource, container, false);

        mainContainer = (FrameLayout) mainView.findViewById(R.id.fullsource_maincontainer);

        // Runs before refreshList so the controller already holds the adapter it is about to fill.
        populateMainController();
		controller.refreshList(sdCardRoot);
		
        return mainView;
	}

	private void populateMainController() {
		createTextViewPath();
		createListView();

		// Starts empty and rooted at the storage root; the list is filled by the controller.
		listViewAdapter = new FileBaseAdapter(sdCardRoot, getActivity().getLayoutInflater(),
				new ArrayList<File>());
		listView.setAdapter(listViewAdapter);

		controller.setListAdapter(listViewAdapter);
		
		View horizontalLine = new View(getContainerActivity());
		// One pixel high divider between the path label and the list.
		horizontalLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		horizontalLine.setBackgroundColor(getResources().getColor(R.color.darkGray1));
		
		TextView emptyView = new TextView(getContainerActivity());
		emptyView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		emptyView.setText(localization.getLanguage("source_placeholder_selective_upload_text_files_empty"));
		emptyView.setTextSize(17);
		emptyView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);

		LinearLayout ll = new LinearLayout(getContainerActivity());
		ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(textViewFilePath);
		ll.addView(horizontalLine);
		ll.addView(listView);
		ll.addView(emptyView);
		// The placeholder sits in the layout after the list, and ListView shows it instead of the
		// list whenever the adapter count is zero.
		listView.setEmptyView(emptyView);

		mainContainer.addView(ll);
	}

	private void createTextViewPath() {
		textViewFilePath = new TextView(getContainerActivity());
		textViewFilePath.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		textViewFilePath.setPadding(7, 5, 7, 5);
		textViewFilePath.setTextSize(17);
		textViewFilePath.setTextAppearance(getActivity().getApplicationContext(), R.style.text_italic);
		textViewFilePath.setSingleLine();
		textViewFilePath.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// Label starts as the root name plus a slash, e.g. "sdcard/"; onItemClick appends "name/"
		// and backPressed strips it, so the label tracks the folder shown.
		textViewFilePath.setText(sdCardRoot.getName()+"/");
	}

	private void createListView() {
        // When the view is rebuilt on a retained instance, the old list is detached from the
        // adapter before a new one replaces it.
        if (listView != null) {
            listView.setAdapter(null);
        }

        listView = new ListView(getContainerActivity());

        listView.setFocusableInTouchMode(false);
        listView.setSelected(false);
        listView.setFocusable(false);
        listView.setClickable(false);
        listView.setCacheColorHint(0);
        listView.setFastScrollEnabled(true);

        listView.setOnItemClickListener(this);
	}

	@Override
	public void receiveMessage(BusMessage message) {
		if (message instanceof MediaDirectoryScanner.ScanMessage) {
            MediaDirectoryScanner.ScanMessage sm = (MediaDirectoryScanner.ScanMessage) message;
            // Only SCAN_COMPLETED for this exact source instance ends scanning; other codes and
            // other sources are ignored.
            if (sm.getSourcePlugin() == sourcePlugin && sm.getCode() == MediaDirectoryScanner.ScanMessage.SCAN_COMPLETED) {
                scanCompleted();
            }
        }
	}

	@Override
	public boolean runOnSeparateThread() {
		return false;
	}

	@Override
	public void runOnUIThread(Runnable r) {
	}

	@Override
	public void initialize() {

	}

	@Override
	public void updateMetadata(Object metadataTree) {
	}

	@Override
	public void updateFolders(Object foldersTree) {
	}

	@Override
	public boolean backPressed() {
		// Compares path strings; at the storage root, back closes the activity instead of
		// climbing. True is returned in both cases, so the press counts as handled.
		if(listViewAdapter.getRootFile().getPath().equals(sdCardRoot.getPath())) {
			getActivity().finish();
		} else {
			String path = textViewFilePath.getText().toString();
			String lastSegment = "/" + listViewAdapter.getRootFile().getName() + "/";
			// Example: label "sdcard/DCIM/Camera/" with root "Camera" gives lastSegment
			// "/Camera/", length 8; 19 - 8 + 1 = 12 keeps "sdcard/DCIM/".
			if (path.endsWith(lastSegment)) {
				// Drop only the last folder name, keeping the trailing separator
				textViewFilePath.setText(path.substring(0, path.length() - lastSegment.length() + 1));
			} else {
				// Fallback when the label does not end with the folder segment: every occurrence
				// of "/name" is removed from the label.
				textViewFilePath.setText(path.replace("/"+listViewAdapter.getRootFile().getName(),""));
			}
			// Lists the parent; later back presses read getRootFile, so they depend on the adapter
			// root naming the folder now shown.
			controller.refreshList(listViewAdapter.getRootFile().getParentFile());
		}
		return true;
	}

	@Override
	public boolean searchPressed() {
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {
	}

	@Override
	public void setSearchBarActive(boolean active) {
	}
	@Override
	public String getSearchBarConstraint() {
		return null;
	}

	@Override
	public SourcePlugin getSourcePlugin() {
		return sourcePlugin;
	}

	@Override
	public void setMetadataActive(boolean active) {
	}

	@Override
	public void setFoldersActive(boolean active) {
	}

	@Override
	public FullSourceViewController getController() {
		return controller;
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Reads the entry from the adapter the list holds, which is the FileBaseAdapter set in
		// populateMainController.
		File file = ((FileBaseAdapter) listView.getAdapter()).getItem(position);

		if(file.isDirectory()) {
			// Label is extended before the listing is refreshed, mirroring the segment that
			// backPressed removes.
			textViewFilePath.setText(textViewFilePath.getText().toString() + file.getName() + "/");
			controller.refreshList(file);
		} else {
			controller.itemSelected(file);
		}
	}

	@Override
	public boolean isScanning() {
		return scanning;
	}

	@Override
	public void setSyncInProgress(boolean b) {
	}

	@Override
	public void scanCompleted() {
		// Clearing the flag and hiding the progress bar happen together when a scan ends.
		scanning = false;
		controller.enableProgressBarVisibility(false);
	}

	/**
	 * Class to use as adapter for file items with detailed view.
	 *
	 * It takes {@link List} of Files instead of {@link List} of strings.
	 */
	public class FileBaseAdapter extends BaseAdapter {

		/**
		 * Fallback icon ids; getFileResource also uses the chosen id as its cache key.
		 */
		private final int FILE_TYPE_ICON_FOLDER = R.drawable.folder_icon;
		private final int FILE_TYPE_ICON_GENERIC = R.drawable.openitem_imgfile_generic;

		/** Inflater to create a view for the item to show */
		private LayoutInflater inflater;

		/** Root directory of which all items are maintained by this {@link android.widget.BaseAdapter} */
		private File rootFile;

		/** Items included in root {@link File} */
		private List<File> itemFiles;

		/** List of selected items in root {@link File} */
		private List<String> selectedItems = new ArrayList<String>();

		/**
		 *  Constructor
		 * @param root root {@link File}
		 * @param layoutInflater The {@link LayoutInflater} to use
		 * @param fileList List which contains all items mapped by this {@link android.widget.BaseAdapter}
		 */
		public FileBaseAdapter(File root, LayoutInflater layoutInflater, List<File> fileList) {
			inflater = layoutInflater;
			itemFiles = fileList;
			rootFile = root;
		}

		/** {@inheritDoc} */
		public int getCount() {
			return itemFiles.size();
		}

		/** {@inheritDoc} */
		public File getItem(int position) {
			return itemFiles.get(position);
		}

		/** {@inheritDoc} */
		public long getItemId(int position) {
			// Position doubles as id, so ids are not stable once setItems swaps the list.
			return position;
		}

		/**
		 * Holds the views used for each item of the list.
		 */
		private class ViewHolder {
			TextView nameView;
			ImageView iconView;
			View selectedView;
			ImageView checkmarkView;

			ViewHolder(View row) {
				nameView = (TextView) row.findViewById(R.id.file_name);
				iconView = (ImageView) row.findViewById(R.id.file_icon);
				selectedView = row.findViewById(R.id.file_selected);
				checkmarkView = (ImageView) row.findViewById(R.id.file_checkmark);
			}
		}

		/** {@inheritDoc} */
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			ViewHolder holder;

			// A new row is inflated and its holder stored as the tag; recycled rows reuse the tag,
			// avoiding repeated view lookups.
			if(row == null) {
				row = inflater.inflate(R.layout.selective_upload_file_item, parent, false);
				holder = new ViewHolder(row);
				row.setTag(holder);
			} else {
				holder = (ViewHolder) row.getTag();
			}

			File item = getItem(position);
			holder.nameView.setText(item.getName());

			holder.iconView.setImageBitmap(getFileResource(item));

			// Linear lookup per drawn row; both the highlight and the checkmark follow membership
			// of the row's path.
			if(!selectedItems.contains(item.getPath())) {
				holder.selectedView.setVisibility(View.GONE);
				holder.checkmarkView.setVisibility(View.GONE);
			} else {
				holder.selectedView.setVisibility(View.VISIBLE);
				holder.checkmarkView.setVisibility(View.VISIBLE);
			}
			return row;
		}

		private Bitmap getFileResource(File item) {
			
			int fileTypeIconImage = FILE_TYPE_ICON_GENERIC;

			if(item.isDirectory()) {
				fileTypeIconImage = FILE_TYPE_ICON_FOLDER;
			} else {
				// Example: "photo.jpg" gives index 5 and extension "jpg". A name with no dot (-1)
				// or with a leading dot only (0) keeps the generic icon.
				int startingPositionForExtension = item.getName().lastIndexOf(".");
				if(startingPositionForExtension > 0) {
					String fileExtension = item.getName().substring(startingPositionForExtension+1);
					// The customization's descriptor for the extension is taken as a drawable
					// resource id.
					fileTypeIconImage = (Integer)globalController.getCustomization().getFilePreviewIcon(fileExtension).getOpaqueDescriptor();
				}
			}
			if (cachedFilePreviews.get(fileTypeIconImage) == null){
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Sample size 4 decodes a quarter of each dimension, one sixteenth of the pixels.
				opts.inSampleSize = 4;
		    	cachedFilePreviews.put(fileTypeIconImage, BitmapFactory.decodeResource(getResources(), fileTypeIconImage, opts));
			}
			return cachedFilePreviews.get(fileTypeIconImage);
		}
		///////////////////////////////////////////////////////
		//GETTERS & SETTERS
		///////////////////////////////////////////////////////

		/**
		 * Returns the list of files mapped by this {@link android.widget.BaseAdapter}
		 * @return Files mapped by this {@link android.widget.BaseAdapter}
		 */
		public List<File> getItems() {
			return itemFiles;
		}

		/**
		 * Set the new list of files mapped by this {@link android.widget.BaseAdapter}
		 * @param newItems list of {@link File}
		 */
		public void setItems(List<File> newItems) {
			// Swaps the list reference only; the ListView shows the new items after
			// notifyDataSetChanged is called.
			itemFiles = newItems;
		}

		/**
		 * Return the root {@link File} of {@link android.widget.BaseAdapter}
		 * @return root {@link File}
		 */
		public File getRootFile() {
			return rootFile;
		}

		/**
		 * Set the root {@link File} of this {@link android.widget.BaseAdapter}
		 * @param rootFile The root file to set
		 */
		public void setRootFile(File rootFile) {
			this.rootFile = rootFile;
		}

		/**
		 * Add a new item to the selected item list
		 *
		 * @param item file name to add
		 * @return true if the item is added, false otherwise
		 */
		public boolean addItemToSelectedFiles(final String item) {
			
			boolean itemAdded = false;
			// Duplicates are rejected, so the list holds each path at most once.
			if(!selectedItems.contains(item)) {
				selectedItems.add(item);
				itemAdded = true;
			}
			return itemAdded;
		}

		/**
		 * Remove an item from the selected item list
		 *
		 * @param item item to remove
		 * @return true if the item is removed, false otherwise
		 */
		public boolean removeItemFromSelectedFiles(final String item) {
			// True only if the path was present; List.remove drops the first match.
			return selectedItems.remove(item);
		}

		public List<String> getSelectedItems() {
			// Returns the same list instance getView reads, so changes made through it affect row
			// drawing.
			return selectedItems;
		}
	}
}
