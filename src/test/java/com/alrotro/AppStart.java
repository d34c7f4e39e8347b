package com.alrotro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README, "Start the program"): `mvn -B test -Dtest=AppStart`. It starts the
 * stand-in servers (forum site and IM) and the program under Robolectric from the manifest's
 * launcher activity, follows it through the splash to the main screen, prints the activity it is
 * on and saves a picture of each screen to target/screens/. Its name keeps it out of a plain
 * `mvn -B test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestSupport {

    @Test
    public void run() throws Exception {
        System.out.println("forum site " + site.baseUrl() + ", IM server " + im.tcpUri());
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launcher);
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = start(type, launcher);
        for (int n = 1; ; n++) {
            System.out.println("on " + activity.getClass().getName());
            save(activity, new File("target/screens", n + "-" + activity.getClass().getSimpleName() + ".png"));
            if (activity instanceof MainActivity) {
                break;
            }
            activity = next(activity);
        }
    }

    /** Lays the window out at a phone's size and draws it into a PNG. */
    private void save(Activity activity, File file) throws Exception {
        idle();
        View decor = activity.getWindow().getDecorView();
        int width = 720, height = 1280;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screen saved: " + file);
    }
}
