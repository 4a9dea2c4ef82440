/*
 * Screen contract that shows a Vector of subscriptions alongside the current one for choosing.
 */
package com.gallavio.client.ui;

import com.gallavio.client.account.SubscriptionInfo;

import java.util.Vector;

public interface ChooseSubscriptionScreen extends Screen {
    void setSubscriptions(Vector subscriptions, SubscriptionInfo currentSubscription);
}
