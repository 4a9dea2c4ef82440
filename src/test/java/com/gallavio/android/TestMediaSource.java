package com.gallavio.android;

import com.gallavio.client.source.ExternalAppManager;
import com.gallavio.client.source.LabelMembership;
import com.gallavio.client.source.MediaMetadata;
import com.gallavio.client.source.SourcePluginConfig;
import com.gallavio.storage.QueryResult;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.sync.SourceConfig;
import com.gallavio.sync.SyncSource;

import java.util.ArrayList;
import java.util.List;

/**
 * A media source for the tests of the main screen: metadata and label membership tables in
 * SQLite, a SAPI data type, and the view classes that the test gives.
 */
public class TestMediaSource extends AndroidSourcePlugin {

    private MediaMetadata metadata;
    private LabelMembership membership;

    public TestMediaSource(int id, String tag, String sapiDataType) {
        super(id, tag);
        setSapiDataType(sapiDataType);
    }

    /** Registers the source in the application and initializes it. */
    public TestMediaSource install() {
        AppInitializer app = AppInitializer.i(null);
        app.getSourcePluginManager().register(this);
        init(app.getController());
        return this;
    }

    protected SourceConfig createSourceConfig() {
        return new SourceConfig(getTag(), "application/*", getSapiDataType());
    }

    protected SyncSource setupSyncSource(final SourceConfig sc) {
        return new SyncSource() {
            public String getName() {
                return getTag();
            }

            public SourceConfig getConfig() {
                return sc;
            }
        };
    }

    protected SourcePluginConfig setupSourcePluginConfig(SourceConfig sc) {
        SourcePluginConfig config = new SourcePluginConfig();
        config.sourceSetupCompleted();
        return config;
    }

    protected ExternalAppManager createExternalAppManager() {
        return null;
    }

    public synchronized Table getMetadataTable() {
        if (metadata == null) {
            metadata = new MediaMetadata(this);
        }
        return metadata.getMetadataTable();
    }

    public synchronized Table getExcludedMetadataTable() {
        getMetadataTable();
        return metadata.getExcludedMetadataTable();
    }

    public synchronized LabelMembership getLabelMembership() {
        if (membership == null) {
            membership = new LabelMembership(this);
        }
        return membership;
    }

    public boolean isMedia() {
        return true;
    }

    /** The rows of a table. */
    public static List<Tuple> rows(Table table) throws Exception {
        List<Tuple> rows = new ArrayList<Tuple>();
        table.open();
        QueryResult qr = table.query();
        while (qr.hasMoreElements()) {
            rows.add(qr.nextElement());
        }
        qr.close();
        table.close();
        return rows;
    }
}
