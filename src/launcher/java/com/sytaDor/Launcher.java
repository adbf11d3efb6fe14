package com.sytaDor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.SearchView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): Robolectric's host creates App and MainActivity from the manifest, from a
 * launcher intent or, with -Durl=..., a VIEW intent for that URL; prints the tabs and the URL that
 * the screen shows and writes the window to target/screen.png. It asserts nothing and is no test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        // With no url property, or an empty one, the activity is started as from the home screen.
        String url = System.getProperty("url", "");
        Intent intent = url.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work posted to the main looper during start-up, so the tabs exist before they
        // are printed.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.tabLayout;
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("tab " + i + (tabs.getSelectedTabPosition() == i ? " (selected)" : "")
                    + ": " + activity.tabAdapter.getTab(i).url);

        // Robolectric's WebView loads nothing: report the page start it would.
        WebView web = activity.findViewById(R.id.web_view);
        // The reported URL is the last one passed to loadUrl, with no favicon.
        shadowOf(web).getWebViewClient().onPageStarted(web, shadowOf(web).getLastLoadedUrl(), null);
        // Runs what the page start posted, so the search box shows the URL before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        SearchView search = activity.findViewById(R.id.search_view);
        // Prints "-" when the layout has no search view.
        System.out.println("search box: " + (search == null ? "-" : search.getQuery()));

        View root = activity.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out to a non-zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or this throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/screen.png"))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png");
    }
}
