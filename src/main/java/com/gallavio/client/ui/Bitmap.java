/*
 * Wraps an opaque platform descriptor, so client code can pass images around without touching
 * platform types. The descriptor is stored as given and returned unchanged; nothing checks it for
 * null.
 */
package com.gallavio.client.ui;

/**
 * A platform-free handle to an image. The descriptor is opaque to the client code: on Android it
 * is the Integer id of a drawable resource.
 */
public class Bitmap {

    private final Object opaqueDescriptor;

    /**
     * Creates a handle to the image identified by the given platform descriptor.
     */
    public Bitmap(Object opaqueDescriptor) {
        this.opaqueDescriptor = opaqueDescriptor;
    }

    /**
     * Returns the platform descriptor of the image.
     */
    public Object getOpaqueDescriptor() {
        return opaqueDescriptor;
    }
}
