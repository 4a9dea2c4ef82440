/*
 * Serializable value for one label row. The id is fixed at construction while setDescription can
 * replace the description, so code holding a Label sees later renames. toString gives e.g.
 * Label[5,Holidays].
 */
package com.gallavio.client.source;

/**
 * A label that the user put on items (a row of the labels table).
 */
public class Label implements java.io.Serializable {

    /**
     * Fixed so the serialized form does not depend on a computed class hash.
     */
    private static final long serialVersionUID = 1L;

    private final long id;
    private String description;

    /**
     * @param id the label's id in the labels table
     * @param description the text shown for the label, at first its name
     */
    public Label(long id, String description) {
        this.id = id;
        this.description = description;
    }

    /**
     * @return the label's id in the labels table
     */
    public long getId() {
        return id;
    }

    /**
     * @return the text shown for the label
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the text shown for the label
     */
    public void setDescription(String description) {
        this.description = description;
    }

    public String toString() {
        return "Label[" + id + "," + description + "]";
    }
}
