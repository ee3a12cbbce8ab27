/*
 * Draws the Search tab as one screen and writes it to target/screen.png. The main activity's
 * window is drawn first. The Search activity's window is then laid out at the size of the main
 * window's tab content area and drawn over it at that area's position.
 */
package com.zaldavik;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zaldavik.utils.ApplicationState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the app from SplashActivity against the backend
 * replacement, opens the Search tab as Android would, and saves a picture of the screen to
 * target/screen.png. Not part of the test suite.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void run() throws IOException {
        // Starts the app and returns the Search activity shown inside the main activity's tab
        // host.
        SearchActivity search = AppRun.searchTab();
        IBuyweSellActivity main = ApplicationState.getInstance().mIBuyweSellActivity;
        View screen = main.getWindow().getDecorView();
        View tabContent = main.findViewById(android.R.id.tabcontent);
        View content = search.getWindow().getDecorView();
        // The tab's own window is not laid out by the main window here, so it is measured and laid
        // out at exactly the tab content area's size. For a 480 by 700 area, both specs are
        // EXACTLY with those values.
        content.measure(View.MeasureSpec.makeMeasureSpec(tabContent.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(tabContent.getHeight(), View.MeasureSpec.EXACTLY));
        content.layout(0, 0, tabContent.getWidth(), tabContent.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        int[] at = new int[2];
        // Gets the area's offset within the window, so the translate below moves the canvas origin
        // to the area's top-left corner.
        tabContent.getLocationInWindow(at);
        canvas.translate(at[0], at[1]);
        // Drawn after the main window so the search content covers the empty tab area.
        content.draw(canvas);

        File file = new File("target", "screen.png");
        // The target directory must already exist, or FileOutputStream throws. The try block
        // closes the stream even when compress fails.
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file.getAbsolutePath());
    }
}
