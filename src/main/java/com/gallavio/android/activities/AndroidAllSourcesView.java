package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallavio.android.AndroidSourcePlugin;
import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.SourceThumbnailsViewController;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.client.ui.Widget;
import com.gallavio.client.ui.view.SourceOpener;
import com.gallavio.client.ui.view.SourceThumbnailsView;
import com.gallavio.util.Log;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The all-contents overview of the main screen (the drawer's home entry): one bar per source of
 * the navigation bar, each built from the classes that the source names (its source bar view,
 * built as (Widget, SourcePlugin), and its controller). Opening a source from a bar shows the
 * source's full view in the main screen.
 */
public class AndroidAllSourcesView extends BasicFragment implements Widget, SourceOpener {

    private static final String TAG_LOG = AndroidAllSourcesView.class.getSimpleName();

    private final Vector<SourceThumbnailsViewController> barControllers =
            new Vector<SourceThumbnailsViewController>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fraallsources, container, false);
        LinearLayout bars = (LinearLayout) view.findViewById(R.id.allsources_container);

        AppInitializer appInitializer = AppInitializer.getInstance(getActivity());
        Controller controller = appInitializer.getController();
        Enumeration<SourcePlugin> sources = appInitializer.getSourcePluginManager().getNavigationBarSyncSources();
        while (sources.hasMoreElements()) {
            SourcePlugin source = sources.nextElement();
            if (!(source instanceof AndroidSourcePlugin)) {
                continue;
            }
            AndroidSourcePlugin plugin = (AndroidSourcePlugin) source;
            if (plugin.getSourceBarViewClass() == null || plugin.getSourceBarViewControllerClass() == null) {
                continue;
            }
            try {
                SourceThumbnailsView bar = (SourceThumbnailsView) plugin.getSourceBarViewClass()
                        .getConstructor(Widget.class, SourcePlugin.class).newInstance(this, source);
                SourceThumbnailsViewController barController = (SourceThumbnailsViewController)
                        plugin.getSourceBarViewControllerClass()
                        .getConstructor(SourcePlugin.class, SourceThumbnailsView.class,
                                SourceOpener.class, Controller.class)
                        .newInstance(source, bar, this, controller);
                bars.addView((View) bar);
                barController.initView();
                barControllers.addElement(barController);
            } catch (Exception e) {
                Log.error(TAG_LOG, "Cannot create the bar of " + source.getTag(), e);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        for (int i = 0; i < barControllers.size(); i++) {
            barControllers.elementAt(i).dispose();
        }
        barControllers.removeAllElements();
    }

    /**
     * Shows the full view of the source in the main screen.
     */
    public void openSource(SourcePlugin source) {
        if (getActivity() instanceof AndroidMainScreen) {
            ((AndroidMainScreen) getActivity()).menuItemPressed(source.getId());
        }
    }
}
