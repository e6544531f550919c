/*
 * Launches the song screen with its real services, prints the action bar's title and the text of
 * each visible list row to standard output, then draws the whole window into a bitmap and saves it
 * as a PNG.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: mvn -B -q test -Dtest=AppStart launches Audio252973 with its real services, prints the
 * action bar's title and each row shown, and writes target/screen.png of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Built before the activity so the AsyncTask executor, the media info and the service
        // binders are in place when the screen starts.
        AppHost host = new AppHost();
        Audio252973 activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        System.out.println(bar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // Setup has laid out the decor view, so its size is nonzero; a zero width or height would
        // make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
        }
    }
}
