/*
 * Stand-in for starting the app on a device: starts the API stand-in, launches the manifest's
 * MAIN/LAUNCHER activity under Robolectric (through MainApplication), lets it settle, then prints
 * the resumed activity and the texts on its screen and writes a PNG of that screen under target/.
 * Run with: mvn -B test -Pstart
 */
package stubs.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = ApiServer.start();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            Activity shown = new Host().launch(main);
            System.out.println("Resumed activity: " + shown.getClass().getName());
            View screen = shown.getWindow().getDecorView();
            for (String text : Host.texts(screen)) {
                System.out.println("  " + text);
            }
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/screen.png");
        } finally {
            server.stop();
        }
    }
}
