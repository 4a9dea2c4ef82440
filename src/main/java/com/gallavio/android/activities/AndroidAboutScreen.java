package com.gallavio.android.activities;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.gallavio.android.AppInitializer;
import com.gallavio.android.BuildInfo;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.AboutScreenController;
import com.gallavio.client.ui.AboutScreen;
import com.gallavio.client.ui.Bitmap;
import com.gallavio.util.StringUtil;

/**
 * The about screen: who powers the application, its version, the links to the terms and the
 * privacy policy, the copyright.
 */
public class AndroidAboutScreen extends BasicActivity implements AboutScreen {

    private static final int SCREEN_ID = 28;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actabout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppInitializer appInitializer = AppInitializer.getInstance(this);
        setTitle(appInitializer.getLocalization().getLanguage("about_title"));
        new AboutScreenController(this, appInitializer.getController()).initScreen(BuildInfo.VERSION);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addPoweredByText(String text) {
        ((TextView) findViewById(R.id.about_lblpoweredby)).setText(text);
    }

    public void addPoweredByLogo(Bitmap image) {
        if (image != null && image.getOpaqueDescriptor() instanceof Integer) {
            ((ImageView) findViewById(R.id.about_imgpoweredby))
                    .setImageResource(((Integer) image.getOpaqueDescriptor()).intValue());
        }
    }

    public void addApplicationVersion(String version) {
        ((TextView) findViewById(R.id.about_lblversion)).setText(version);
    }

    public void addTermsAndCondition(String title, String link1Text, String link1Url,
            String link2Text, String link2Url) {
        ((TextView) findViewById(R.id.about_lbltermstitle)).setText(title);
        TextView links = (TextView) findViewById(R.id.about_lbltermslinks);
        links.setText(Html.fromHtml(link(link1Text, link1Url) + "<br/>" + link(link2Text, link2Url)));
        links.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static String link(String text, String url) {
        return "<a href=\"" + StringUtil.replaceAll(url, "\"", "%22") + "\">"
                + Html.escapeHtml(text) + "</a>";
    }

    public void addCopyright(String text) {
        ((TextView) findViewById(R.id.about_lblcopyright)).setText(text);
    }

    public Object getUiScreen() {
        return this;
    }

    public int getScreenId() {
        return SCREEN_ID;
    }
}
