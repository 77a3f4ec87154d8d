/*
 * Stand-in for Android's part of starting the app: opens a screen under Robolectric with the
 * stand-ins of stubs/ registered (robolectric.properties), as another app would start it, prints
 * the texts it shows and writes a PNG of it. Not part of the test run; README shows the command.
 *   -Dscreen=<activity class>  the screen (default com.torlelia.ble.sensors.LaunchActivity)
 *   -Dclick=<view id name>     clicks that view, then opens the screen the click started
 *   -Dpng=<file>               where the PNG goes (default target/screen.png)
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    /** The extras LaunchActivity starts a sensor screen with. */
    public static Intent fromLaunch() {
        return new Intent().putExtra("use_sensor", true)
                .putExtra("class_name", "com.torlelia.ble.sensors.LaunchActivity")
                .putExtra("package_name", "com.brilarix.probe");
    }

    @Test
    public void start() throws Exception {
        Activity activity = open(System.getProperty("screen", "com.torlelia.ble.sensors.LaunchActivity"), fromLaunch());
        String click = System.getProperty("click");
        if (click != null && !click.isEmpty()) {
            int id = activity.getResources().getIdentifier(click, "id", "com.brilarix.probe");
            activity.findViewById(id).performClick();
            Host.settle(() -> true);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                activity = open(started.getComponent().getClassName(), started);
            }
        }
        System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String png = System.getProperty("png", "target/screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("PNG: " + png);
    }

    private static Activity open(String className, Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(className);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.settle(() -> true);
        return activity;
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
