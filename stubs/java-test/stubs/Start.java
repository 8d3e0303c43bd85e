/*
 * The start command (see README): starts the app under Robolectric as a phone would, with the
 * stand-ins up: the real App, then MainActivity, or the activity named by -Dstart.activity with
 * intent extras from -Dstart.extra.NAME=VALUE (whole numbers become ints, true/false booleans) and
 * an intent link from -Dstart.data. It lets the loads finish, prints the texts on the screen and
 * writes a PNG of it to target/start.png.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandIns.start();
        String name = System.getProperty("start.activity", "MainActivity");
        Class<? extends Activity> type = Class.forName(name.contains(".") ? name : "online.bravoza.app." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        if (System.getProperty("start.data") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(System.getProperty("start.data")));
        }
        for (Map.Entry<Object, Object> e : System.getProperties().entrySet()) {
            String key = String.valueOf(e.getKey()), value = String.valueOf(e.getValue());
            if (!key.startsWith("start.extra.")) continue;
            key = key.substring(12);
            if (value.matches("-?\\d{1,9}")) intent.putExtra(key, Integer.parseInt(value));
            else if (value.equals("true") || value.equals("false")) intent.putExtra(key, Boolean.parseBoolean(value));
            else intent.putExtra(key, value);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // background loads run on real threads; their results are posted to the main looper
        for (int i = 0; i < Integer.getInteger("start.seconds", 8) * 4; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("=== " + type.getSimpleName() + " shows:\n" + texts);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screen written to target/start.png");
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
