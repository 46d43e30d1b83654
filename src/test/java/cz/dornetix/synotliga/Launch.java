package cz.dornetix.synotliga;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import cz.dornetix.synotliga.fragment.HomePageFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its users do here (README): the launcher activity on the stand-in server's
 * sample data, the intro's first team chosen on this first run; prints what home shows and draws
 * the screen to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * The test writes target/home.png relative to the working directory; the target directory must
     * exist, or the stream throws.
     */
    @Test
    public void start() throws Exception {
        MainActivity main = Screens.start(0);
        RecyclerView home = Screens.list(main, HomePageFragment.class);
        Wait.until(() -> home.getAdapter().getItemCount() > 5);
        System.out.println(Wait.listText(home));

        // Scrolling to the top makes the picture show the first rows of the list.
        home.scrollToPosition(0);
        Wait.until(() -> true);
        View screen = main.getWindow().getDecorView();
        // The decor view must already be laid out, because a width or height of 0 makes
        // createBitmap throw; NATIVE graphics mode is what draws real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
