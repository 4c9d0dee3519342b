package eu.renmetra.prorecord;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import eu.renmetra.prorecord.activities.main.Main;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app as a user does, on the host, and goes through the first start's setup: prints
 * each screen's texts and writes its picture to target/screens. The plain test run skips it; run
 * it with -Dtest=Start. The microphone plays the WAV file named by -Dmic (16-bit PCM, 44.1 kHz
 * stereo), or a tone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp")
public class Start {

    @Test
    public void start() throws IOException {
        File volume = new File("target/start-volume");
        String mic = System.getProperty("mic");
        Host.start(volume, mic != null ? Host.samples(new File(mic)) : Host.tone(-12, 10));

        Main main = Host.launch();
        show(main, "1-setup");

        main.findViewById(R.id.btnSetupStorage).performClick();
        Host.chooseFolder(main);
        show(main, "2-setup-finish");

        main.findViewById(R.id.btnSetupFinish).performClick();
        Host.run(1000);
        show(main, "3-main");
    }

    @After
    public void stop() {
        Host.stop();
    }

    private static void show(Activity activity, String name) throws IOException {
        System.out.println("== Screen " + name + ": " + Host.visibleTexts(activity));
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file);
    }
}
