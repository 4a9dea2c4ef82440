package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.view.SourceHolderViewPager;
import com.gallavio.android.source.media.picture.PictureSourcePlugin;
import com.gallavio.androidsync.R;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.source.MediaSetView;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * The open item screen: a picture opened from its set, then a swipe to the next one.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenItemScreenTest {

    private Application app;
    private AppInitializer init;

    @Before
    public void setUp() throws Exception {
        init = reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** A new application, with none of the screens of the tests before. */
    static AppInitializer reset() throws Exception {
        Field instance = AppInitializer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The screens of the tests before are gone
        for (String stack : new String[] { "activityStack", "visibleActivityStack" }) {
            Field f = AndroidDisplayManager.class.getDeclaredField(stack);
            f.setAccessible(true);
            ((Vector<?>) f.get(null)).clear();
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return AppInitializer.i(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pictureOpensAndSwipesToTheNext() throws Exception {
        PictureSourcePlugin pictures = (PictureSourcePlugin) init.getSourcePluginManager().getSource(16);
        final Long first = picture(app, pictures, "a.jpg", 1);
        final Long second = picture(app, pictures, "b.jpg", 2);
        new Previewer(first, new MediaSetView() {
            public int getCount() {
                return 2;
            }
            public Long getItemAt(int position) {
                return position == 0 ? first : second;
            }
        }, pictures, init.getController()).open();
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AndroidOpenItemScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals(first, intent.getExtras().get("id"));
        AndroidOpenItemScreen screen = Robolectric.buildActivity(AndroidOpenItemScreen.class, intent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 of 2", screen.getSupportActionBar().getTitle());

        SourceHolderViewPager pager = (SourceHolderViewPager) screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 of 2", screen.getSupportActionBar().getTitle());
        assertEquals(second, pictures.getOpenItemScreenController().getId());
        SourceHolderFragment page = (SourceHolderFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":1");
        assertEquals(new File(app.getFilesDir(), "b.jpg").getPath(), page.getResource());
    }

    /** A picture on the device, with its preview. */
    static Long picture(Application app, PictureSourcePlugin source, String name, long orderDate) throws Exception {
        File file = new File(app.getFilesDir(), name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        Table t = source.getMetadataTable();
        Tuple row = t.createNewRow();
        Object[] fields = { "name", name, "order_date", orderDate, "item_path", "file://" + file,
            "preview_path", "file://" + file, "thumbnail_path", "", "item_remote_url", "",
            "size", file.length(), "upload_content_status", 0L, "exif_creation_date", 0L };
        for (int i = 0; i < fields.length; i += 2) {
            row.setField(row.getColIndexOrThrow((String) fields[i]), fields[i + 1]);
        }
        t.open();
        try {
            t.insert(row);
        } finally {
            t.close();
        }
        return row.getKey();
    }
}
