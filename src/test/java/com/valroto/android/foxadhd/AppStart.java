package com.valroto.android.foxadhd;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric, against the server in stubs/. It launches the
 * manifest's launcher activity, waits for its first page, prints the texts the screen shows and
 * saves the window as target/app-start.png. Not a test (the name doesn't end in Test); the
 * README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The native graphics and image decoders load on this thread, before the app's tasks
        // decode images on theirs: loading them on several threads at once can stall the host.
        BitmapFactory.decodeFile("stubs/server/media/red.png").recycle();
        // Closing the app stops the server and resets static state, even when a step fails.
        try (AppRun app = AppRun.launch()) {
            app.waitForShows();
            for (String text : app.visibleTexts()) {
                System.out.println(text);
            }
            View window = app.activity.getWindow().getDecorView();
            // The shot is as large as the window as it is laid out after the first page.
            Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(shot));
            // target/ must exist, or FileOutputStream throws FileNotFoundException.
            try (FileOutputStream png = new FileOutputStream("target/app-start.png")) {
                // PNG is lossless, so the quality of 100 is ignored.
                shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("Saved target/app-start.png");
        }
    }
}
