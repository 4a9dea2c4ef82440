/*
 * Holds one subscription plan, read once from its JSON object; all fields are final and the
 * getters only return them.
 */
package com.gallavio.client.account;

import org.json.JSONObject;

/**
 * A subscription plan that the sync server offers: its name, the name shown to the user, the
 * storage quota it gives and its price.
 */
public class SubscriptionInfo {

    private final String name;
    private final String displayName;
    private final long quota;
    private final String price;

    /**
     * @param plan a plan as the server describes it: name, displayname, quota (bytes), price
     */
    public SubscriptionInfo(JSONObject plan) {
        // The opt getters never throw: a missing name or price becomes an empty string, a missing
        // or non-numeric quota becomes 0, and a missing displayname falls back to the name read on
        // the line before.
        this.name = plan.optString("name");
        this.displayName = plan.optString("displayname", name);
        this.quota = plan.optLong("quota");
        this.price = plan.optString("price");
    }

    /**
     * @return the plan's id on the server
     */
    public String getName() {
        return name;
    }

    /**
     * @return the name shown to the user
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the storage the plan gives, in bytes
     */
    public long getQuota() {
        return quota;
    }

    /**
     * @return the plan's price, as the server writes it
     */
    public String getPrice() {
        return price;
    }
}
