/*
 * Adds five EXIF columns to the ones MediaMetadata defines, in parallel name and type arrays.
 * createSchema then takes the base schema and only sets a default for the EXIF creation date.
 */
package com.gallavio.client.source;

import com.gallavio.storage.TableSchema;

/**
 * The metadata of pictures: the common columns and the EXIF ones.
 */
public class PictureMetadata extends MediaMetadata {

    /**
     * @param source the pictures source
     */
    public PictureMetadata(SourcePlugin source) {
        super(source);
    }

    protected String[] getExtraColumnNames() {
        return new String[] { "exif_device_model", "exif_device_maker", "exif_width",
                              "exif_height", "exif_creation_date" };
    }

    protected int[] getExtraColumnTypes() {
        // Parallel to getExtraColumnNames: the width, height and creation date are TYPE_LONG, and
        // the device model and maker are strings.
        return new int[] { TableSchema.TYPE_STRING, TableSchema.TYPE_STRING, TableSchema.TYPE_LONG,
                           TableSchema.TYPE_LONG, TableSchema.TYPE_LONG };
    }

    protected TableSchema createSchema() {
        // Starts from the schema the base class builds, so only the default below is added here.
        TableSchema schema = super.createSchema();
        // A picture without an EXIF date holds 0 there, so that its details show the order date
        schema.setDefault("exif_creation_date", Long.valueOf(0));
        return schema;
    }
}
