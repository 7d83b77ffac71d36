// The start: a Robolectric launcher standing in for the head unit. It installs the stand-ins
// (Host), starts MainActivity, opens each visible tab, writes target/screens/<nn>.png and prints
// the page's visible texts.
// Run it with: mvn -B test -Dtest=Start
package com.example.instrumentawdprobe;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class Start {
    @Test
    public void start() throws Exception {
        Host.install(RuntimeEnvironment.getApplication());
        // As Android does at the start of the app's process, its content provider is created first.
        Robolectric.setupContentProvider(LicenseProvider.class, "com.example.instrumentawdprobe.license");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        ViewGroup shell = (ViewGroup) activity.findViewById(android.R.id.content);
        List<Button> tabs = Views.all(((ViewGroup) shell.getChildAt(0)).getChildAt(0), Button.class);
        File screens = new File("target/screens");
        screens.mkdirs();
        int number = 0;
        for (Button tab : tabs) {
            if (tab.getVisibility() != View.VISIBLE) continue;
            tab.performClick();
            TestApp.idle();
            View window = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                    Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File file = new File(screens, String.format("%02d.png", number++));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== " + tab.getText() + " -> " + file);
            View content = ((ViewGroup) shell.getChildAt(0)).getChildAt(1);
            System.out.print(Views.shownText(content));
        }
    }
}
