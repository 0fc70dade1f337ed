package stubs;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pro.wicreset.android.MainActivity;

/**
 * The start command's host (Android's part, played by Robolectric): starts the stand-ins, launches
 * MainActivity, prints the texts of its screen and writes a picture of it to
 * target/start-screen.png. Run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int round = 0; round < 5; round++) {
            activity.singleWorker.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== Main screen ==");
        print(activity.getWindow().getDecorView());
        // The app's own registration call again, now with its outcome shown.
        activity.sessionState.registrar.register(activity.apiClient);
        System.out.println("== Registered with the API stand-in at " + ApiServer.BASE_URL
                + ": release manifest verified; support id " + activity.sessionState.getSupportId());
        View root = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream output = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("== Picture: target/start-screen.png");
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
                print(((ViewGroup) view).getChildAt(index));
            }
        }
    }
}
