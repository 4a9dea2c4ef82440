package com.gallavio.client.ui;

/**
 * The purpose of this class is to decide which is the best representation
 * possible of a multimedia item.
 */
public class OpenItemRepresentation {

    /**
     * Both fields hold either a Bitmap or a String path, set through the matching constructor or
     * withNeaterVersion overload.
     */
    Object suggestedVersion = null;
    Object neaterVersion = null;

    public OpenItemRepresentation(Bitmap representation) {
        suggestedVersion = representation;
    }
    
    public OpenItemRepresentation(String imagePath) {
        suggestedVersion = imagePath;
    }    

    /**
     * Returns this for chaining after the constructor. A second call replaces the earlier neater
     * version.
     */
    public OpenItemRepresentation withNeaterVersion(Bitmap representation) {
        neaterVersion = representation;
        return this;
    }
    
    public OpenItemRepresentation withNeaterVersion(String imagePath) {
    	neaterVersion = imagePath;
    	return this;
    }    

    /**
     * Represent a "thumbnail" version, the one to be shown firstly.
     *
     */
    public Object getSuggestedVersion() {
        return suggestedVersion;
    }

    /**
     * Returns true only if the current representation of this item is better
     * or equal than the one represented by representationPath
     * @param representationPath a path that can be compared with the one that
     *        identifies the general representation
     */
    public boolean isTheSameOrBetterThan(Object representationPath) {

        // Matches via equals on either version. A null argument never matches.
        return (suggestedVersion != null && suggestedVersion.equals(representationPath))         ||
               (neaterVersion != null && neaterVersion.equals(representationPath));
    }


    /**
     * Return true only if the representation is valid (i.e. not null and not an empty path).
     */
    public boolean isValid() {

        // Only suggestedVersion is checked. An absent neater version does not make the item
        // invalid.
        if(suggestedVersion == null) {
            return false;
        }

        if((suggestedVersion instanceof String && ((String)suggestedVersion).length() == 0)) {
            return false;
        }

        return true;
    }

}
