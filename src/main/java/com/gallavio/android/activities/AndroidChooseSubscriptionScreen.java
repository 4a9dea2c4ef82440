package com.gallavio.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.account.SubscriptionInfo;
import com.gallavio.client.controller.ChooseSubscriptionScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.ChooseSubscriptionScreen;
import com.gallavio.util.StringUtil;

import java.util.Vector;

/**
 * The subscription screen (id 18): lists the plans; tapping one buys it, the continue button
 * goes on without buying.
 */
public class AndroidChooseSubscriptionScreen extends BasicActivity implements ChooseSubscriptionScreen {

    private ChooseSubscriptionScreenController subscriptionController;
    private Localization localization;
    private ListView lstPlans;
    private Vector plans = new Vector();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        localization = appInitializer.getLocalization();
        setContentView(R.layout.actchoosesubscription);

        subscriptionController = new ChooseSubscriptionScreenController(appInitializer.getController(), this);

        lstPlans = (ListView) findViewById(R.id.subscription_lstplans);
        lstPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                subscriptionController.planSelected((SubscriptionInfo) plans.elementAt(position));
            }
        });

        Button btnContinue = (Button) findViewById(R.id.subscription_btncontinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                subscriptionController.continueSelected();
            }
        });

        subscriptionController.initScreen(getIntent().getStringExtra(ChooseSubscriptionScreenController.PLAN_EXTRA));
    }

    /**
     * Shows the plans, the current one marked. Called from any thread.
     */
    public void setSubscriptions(final Vector subscriptions, final SubscriptionInfo currentSubscription) {
        final String[] rows = new String[subscriptions.size()];
        for (int i = 0; i < rows.length; i++) {
            SubscriptionInfo plan = (SubscriptionInfo) subscriptions.elementAt(i);
            String row = localization.getLanguage("subscription_lblplan");
            row = StringUtil.replaceAll(row, "${NAME}", plan.getDisplayName());
            row = StringUtil.replaceAll(row, "${SIZE}", StringUtil.getFormattedSize(plan.getQuota(),
                    localization.getLanguage("accountsettings_unitsMB"),
                    localization.getLanguage("accountsettings_unitsGB")));
            row = StringUtil.replaceAll(row, "${PRICE}", plan.getPrice());
            if (currentSubscription != null && currentSubscription.getName().equals(plan.getName())) {
                row = row + " " + localization.getLanguage("subscription_lblcurrent");
            }
            rows[i] = row;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                plans = subscriptions;
                lstPlans.setAdapter(new ArrayAdapter<String>(AndroidChooseSubscriptionScreen.this,
                        android.R.layout.simple_list_item_1, rows));
            }
        });
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return 18;
    }
}
