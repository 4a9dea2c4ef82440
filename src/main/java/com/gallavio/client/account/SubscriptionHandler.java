/*
 * Fetches the plan list with one GET to the server's subscription API and turns each JSON entry
 * into a SubscriptionInfo. It can drop the user's current plan by comparing plan names.
 */
package com.gallavio.client.account;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.sapisync.SapiException;
import com.gallavio.sapisync.SapiHandler;
import com.gallavio.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * Asks the sync server for the subscription plans it offers.
 */
public class SubscriptionHandler {

    private static final String TAG_LOG = SubscriptionHandler.class.getSimpleName();

    private final Configuration configuration;

    /**
     * @param configuration gives the server address and the user's credentials
     */
    public SubscriptionHandler(Configuration configuration) {
        this.configuration = configuration;
    }

    /**
     * @param excludeCurrent true to leave out the plan that the user already has
     * @return the plans, as SubscriptionInfo
     * @throws com.gallavio.sapisync.NotSupportedCallException if the server has no subscriptions
     * @throws SapiException if the call fails
     */
    public Vector getAvailableSubscriptionPlans(boolean excludeCurrent) throws SapiException {
        JSONObject answer = new SapiHandler(configuration).query("GET", "/sapi/subscription/plans", null);
        Vector plans = new Vector();
        try {
            JSONArray list = answer.getJSONArray("plans");
            // optString gives an empty string when the answer names no current plan, so no named
            // plan is dropped; with plans A and B and current B, excluding leaves only A.
            String current = answer.optString("current");
            for (int i = 0; i < list.length(); i++) {
                SubscriptionInfo plan = new SubscriptionInfo(list.getJSONObject(i));
                if (!excludeCurrent || !plan.getName().equals(current)) {
                    plans.addElement(plan);
                }
            }
        } catch (JSONException e) {
            // A missing or malformed plans array is reported as a SapiException with code 500 and
            // the raw answer, so callers see one exception type.
            throw new SapiException(500, "Bad plans answer: " + answer, e);
        }
        if (Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Available subscription plans: " + plans.size());
        }
        return plans;
    }
}
