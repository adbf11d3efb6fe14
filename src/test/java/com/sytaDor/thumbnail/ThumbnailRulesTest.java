/*
 * Saves a TabThumbnail with a title, a favicon and a blue screenshot to a cache file, then reads
 * it back through new instances to check that every part survives.
 */
package com.sytaDor.thumbnail;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailRulesTest
{
    @Test
    public void savedFaviconAndScreenshotBothLoadBack() throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "thumbnail1");
        TabThumbnail saved = new TabThumbnail(file);
        saved.title = "example.org";
        saved.favicon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        saved.screenshot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        saved.screenshot.eraseColor(Color.BLUE);
        saved.dirty = true;
        saved.save();

        // the write runs in the background: load until the file holds the screenshot
        TabThumbnail loaded = new TabThumbnail(file);
        // Polls up to 100 × 50 ms = 5 s, using a new instance each round so nothing from an
        // earlier load carries over.
        for (int i = 0; i < 100 && loaded.screenshot == null; i++)
        {
            Thread.sleep(50);
            loaded = new TabThumbnail(file);
            loaded.load();
        }
        assertEquals("example.org", loaded.title);
        assertEquals(16, loaded.favicon.getWidth());
        assertEquals(64, loaded.screenshot.getWidth());
        // The pixel check shows the screenshot's content came back, not only its size.
        assertEquals(Color.BLUE, loaded.screenshot.getPixel(1, 1));
    }
}
