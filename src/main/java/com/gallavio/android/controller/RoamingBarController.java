/*
 * Shows, hides and styles the notification bar button according to the device's roaming state. The
 * state is rechecked once at construction and again each time a connectivity change message
 * arrives on the bus. When data goes over a roaming network and data roaming is enabled, the bar
 * gets text, colors and an icon picked from the roaming saver status and fades in; otherwise it
 * fades out. Tapping the bar opens the roaming settings layout. Every view change is posted to the
 * main screen's UI thread.
 */
package com.gallavio.android.controller;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.Button;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.ConnectivityIntentReceiver;
import com.gallavio.androidsync.R;
import com.gallavio.platform.NetworkStatus;
import com.gallavio.util.Log;
import com.gallavio.util.bus.Bus;
import com.gallavio.util.bus.BusMessage;

/**
 * Controller for the roaming bar
 *
 */
public class RoamingBarController extends NotificationBarController {

    private static final String TAG_LOG = RoamingBarController.class.getSimpleName();

    /**
     * Padding the button had in its layout, captured once so that each updateBar call rebuilds the
     * padding from these values instead of adding the icon width again on every refresh.
     */
    private int initialPaddingBottom = 0;
    private int initialPaddingLeft = 0;
    private int initialPaddingRight = 0;
    private int initialPaddingTop = 0;

    public RoamingBarController(AndroidMainScreenController mainScreenController) {
        super(mainScreenController);
        Log.trace(TAG_LOG, "initialized roaming bar controller, registering on bus");
        Bus.getInstance().registerMessageHandler(ConnectivityIntentReceiver.ConnectivityChangeMessage.class,
                this);
        getButton().setOnClickListener(this);
        // The padding is read before the refresh below, because that refresh may run updateBar,
        // which overwrites the button's padding.
        initialPaddingBottom = getButton().getPaddingBottom();
        initialPaddingLeft = getButton().getPaddingLeft();
        initialPaddingRight = getButton().getPaddingRight();
        initialPaddingTop = getButton().getPaddingTop();
        refresh();
    }

    @Override
    public void onClick(View v) {
        // Only clicks on the bar button itself open the roaming settings.
        if (v == getButton()) {
            mainScreenController.showSpecificSettingLayout(R.id.settingsadvanced_layroaming);
        }
    }

    @Override
    public void receiveMessage(BusMessage message) {
        // Other message types are ignored. So are messages arriving while mainScreen is null,
        // since refresh and the view helpers all dereference it.
        if(! (message instanceof ConnectivityIntentReceiver.ConnectivityChangeMessage) || mainScreen == null) {
            Log.trace(TAG_LOG, "message recieved but is not a connectivity change message or mainscreen bar is null, returning");
            return;
        }
        Log.trace(TAG_LOG, "message recieved, it is a ConnectivityChangeMessage, we can use it to update status");
        refresh();
    }

    @Override
    public void refresh() {
        if (Log.isLoggable(Log.TRACE)) {
            Log.trace(TAG_LOG, "refreshing status");
        }
        // The bar is shown only when both checks below pass. Either check failing hides it.
        NetworkStatus networkStatus = new NetworkStatus();
        if (networkStatus.isDataConnectionOverNetworkRoaming()) {
            if (networkStatus.isDataRoamingEnable()) {
                String text = null;
                int bgcolor = 0;
                int fgcolor = 0;
                Drawable image = null;
                // The roaming saver status picks one of two variants. The red one uses the blocked
                // text, the block colors and the warning icon. Any other status uses the allowed
                // text, the allow colors and the inverse warning icon.
                boolean blockConn = isRoamingSaverTrafficLightRed();
                if (blockConn) {
                    // Red
                    text = localization.getLanguage("roaming_bar_roaming_connections_blocked");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_block_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_block_connections);
                    image = mainScreen.getApplicationContext().getResources().getDrawable(R.drawable.notification_warning);
                } else {
                    text = localization.getLanguage("roaming_bar_roaming_connections_allowed");
                    bgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_background_allow_connections);
                    fgcolor = mainScreen.getApplicationContext().getResources().getColor(R.color.notificationbar_foreground_allow_connections);
                    image = mainScreen.getApplicationContext().getResources().getDrawable(R.drawable.notification_warning_inverse);
                }
                updateBar(text, bgcolor, fgcolor, image);
                show();
            } else {
                hide();
            }
        } else {
            hide();
        }
    }


    protected void show() {
        mainScreen.runOnUiThread(new Runnable() {
            
            public void run() {
                // ObjectAnimator exists only from API level 11, so older devices switch visibility
                // at once without a fade.
                if(Build.VERSION.SDK_INT < 11) {
                    getButton().setVisibility(View.VISIBLE);
                } else {
                    // The animation takes alpha from its current value to 1 over 1000 ms.
                    // Visibility is set when the animation starts, so the whole fade-in can be
                    // seen.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(getButton(), "alpha", 1f);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            getButton().setVisibility(View.VISIBLE);
                        }
                    });
                    anim.setDuration(1000);
                    anim.start();
                }
            }
        });
    }

    protected void hide() {
        mainScreen.runOnUiThread(new Runnable() {
            
            public void run() {
                if(Build.VERSION.SDK_INT < 11) {
                    getButton().setVisibility(View.GONE);
                } else {
                    // Visibility becomes GONE only when the fade-out ends. The fade is visible
                    // first, and then the bar stops taking layout space.
                    ObjectAnimator anim = ObjectAnimator.ofFloat(getButton(), "alpha", 0f);
                    anim.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            getButton().setVisibility(View.GONE);
                        }
                    });
                    anim.setDuration(1000);
                    anim.start();
                }
            }
        });
    }

    /**
     * Applies the text, colors and icon on the UI thread. A null text leaves the current label in
     * place. The right padding is the captured right padding plus the icon's intrinsic width; for
     * example, 8 plus a 24-pixel icon gives 32. image is dereferenced here, and refresh always
     * passes one.
     */
    private void updateBar(final String text, final int backgroundColor,
            final int foregroundColor, final Drawable image) {
        mainScreen.runOnUiThread(new Runnable() {

            public void run() {
                if (text != null) {
                    getButton().setText(
                            Html.fromHtml(text));
                }
                getButton().setBackgroundColor(backgroundColor);
                getButton().setTextColor(foregroundColor);
                getButton().setCompoundDrawablesWithIntrinsicBounds(image,
                        null, null, null);
                getButton().setPadding(
                        initialPaddingLeft,
                        initialPaddingTop,
                        initialPaddingRight + image.getIntrinsicWidth(),
                        initialPaddingBottom);
            }
        });
    }

    /**
     * Looks the button up on every call instead of caching it. Returns null while mainScreen is
     * null.
     */
    private Button getButton() {
        if (mainScreen == null) {
            Log.trace(TAG_LOG, "tryong to get text view from notification bar but mainscreen is null, returning null");
            return null;
        }
        return (Button) mainScreen.findViewById(R.id.btnnotificationbar);
    }

    private boolean isRoamingSaverTrafficLightRed() {
        // Reads the roaming saver status from the application configuration. Only the value 2
        // counts as red.
        return AppInitializer.getInstance(mainScreen.getApplicationContext()).getConfiguration().getRoamingSaverStatus() == 2;
    }

}
