/*
 * Shows the intro as numbered phases stepped by Back and Next buttons. currentPhase starts at 1 or
 * is restored from the saved state under KEY_PHASE, and it is forced to 0 for PIM-only
 * customizations. moveToPhase renders phase 1 and calls IntroScreenController.exit for any other
 * number. Because only phase 1 has content, pressing Next there (phase 2) ends the intro, as does
 * a PIM-only start. The controller is initialized with initScreen before the first moveToPhase
 * because that call may already exit.
 */
package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavio.android.AppInitializer;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.IntroScreenController;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.ui.IntroScreen;
import com.gallavio.util.Log;

/**
 * This class shows the Intro sequence to the user.
 */
public class AndroidIntroScreen extends BasicActivity implements IntroScreen {

    private static final String TAG_LOG = AndroidIntroScreen.class.getSimpleName();

    /**
     * Bundle key under which currentPhase survives activity recreation, such as on rotation.
     */
    private static final String KEY_PHASE = "CurrentPhase";

    private IntroScreenController introScreenController;

    private Localization localization;

    private Button btnNext;
    private Button btnBack;
    private TextView lblTitle;
    private TextView lblDesc;

    private ImageView imgGraphic;

    /**
     * Phase on screen; 1 is the only value with content, and any other value leaves the intro.
     */
    private int currentPhase;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if(Log.isLoggable(Log.DEBUG)) {
            Log.debug(TAG_LOG, "Starting screen " + this.getClass().getSimpleName());
        }

        AppInitializer appInitializer = AppInitializer.getInstance(getApplicationContext());
        localization = appInitializer.getLocalization();

        setContentView(R.layout.actintro);

        btnBack = (Button)findViewById(R.id.intro_btnback);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Decrements before rendering; Back is hidden on phase 1, so a click never takes
                // it to 0 from there.
                currentPhase--;
                moveToPhase(currentPhase);
            }
        });

        btnNext = (Button)findViewById(R.id.intro_btnnext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentPhase++;
                moveToPhase(currentPhase);
            }
        });

        lblTitle = (TextView)findViewById(R.id.intro_lbltitle);
        lblDesc = (TextView)findViewById(R.id.intro_lbldesc);

        imgGraphic = (ImageView)findViewById(R.id.intro_imggraphic);

        btnNext.setTag("ButtonNext");
        btnBack.setTag("ButtonPrevious");

        // Restore the saved phase, if any
        if(savedInstanceState == null) {
            currentPhase = 1;
        } else {
            // The default of 1 covers a bundle saved without the key.
            currentPhase = savedInstanceState.getInt(KEY_PHASE, 1);
        }

        // PIM only applications skip the intro
        if(appInitializer.getController().getCustomization().isPIMOnlyAvailable()) {
            // Applied after the restore so PIM-only apps skip the intro even after recreation;
            // moveToPhase(0) goes straight to exit.
            currentPhase = 0;
        }

        introScreenController = new IntroScreenController(appInitializer.getController());
        introScreenController.initScreen(this);

        moveToPhase(currentPhase);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated activity resumes at the same phase instead of starting over.
        outState.putInt(KEY_PHASE, currentPhase);
    }

    private void moveToPhase(int newPhase) {

        switch(newPhase) {

            case 1:
                btnBack.setVisibility(View.GONE);
                btnNext.setVisibility(View.VISIBLE);
                btnNext.setText(localization.getLanguage("introscreen_securesyncshare_enter"));
                lblTitle.setText(localization.getLanguage("introscreen_securesyncshare_title"));
                imgGraphic.setImageResource(R.drawable.intro_imgslide1);

                String desc1 = localization.getLanguage("introscreen_securesyncshare_desc");
                // Show detailed description
                lblDesc.setText(Html.fromHtml(desc1));
                break;

            default:
                introScreenController.exit();
        }
    }

    @Override
    public Object getUiScreen() {
        return this;
    }

    @Override
    public int getScreenId() {
        return 14;
    }

}
