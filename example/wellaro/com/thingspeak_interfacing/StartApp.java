/*
 * Launches MainActivity under Robolectric against a local ThingSpeak server, prints the text of
 * the views on its screen and saves the drawn screen as a PNG. The server's address goes into the
 * app's static server setting before the activity is built. Work queued on the main thread runs
 * before anything is read or drawn, and the server is stopped in finally even when a step throws.
 */
package wellaro.com.thingspeak_interfacing;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import thingspeak_standin.ThingSpeakServer;

/**
 * Starts the app under Robolectric, its host here: launches MainActivity against the ThingSpeak
 * stand-in, prints the text of the views on its screen and saves the screen to
 * target/main_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ThingSpeakServer server = new ThingSpeakServer(0);
        // Must come before the activity is built, so requests made from the activity reach this
        // local server.
        UtilityFunctions.thingspeak_server = server.url();
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            // Runs what setup posted to the main looper, so the printed text and the picture show
            // the settled screen.
            shadowOf(Looper.getMainLooper()).idle();
            View screen = controller.get().getWindow().getDecorView();
            print(screen);
            // The bitmap takes the decor view's laid-out size; with NATIVE graphics mode, draw
            // fills it with real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The target folder has to exist already, or opening the stream throws; the finally
            // still stops the server.
            try (FileOutputStream out = new FileOutputStream("target/main_screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/main_screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order. A visible text view prints its text, or its hint
     * in brackets when the text is empty. A view group's children are visited whatever the group's
     * own visibility.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(text.getText());
            } else if (text.getHint() != null) {
                System.out.println("[" + text.getHint() + "]");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
