/*
 * Launches Start on the sample bases and prints its title and up to eight words of its list. When
 * the word system property is set, it types the word into the input field, presses Enter and
 * prints the translated article. It then draws the whole window and saves it as target/start.png.
 */
package com.evrivo.collins.english_russian.gem;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** The start (README): runs the real Start on the sample bases, types -Dword and presses Enter. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {
    @Test
    public void start() throws Exception {
        Start start = launch();
        System.out.println("Title: " + ((TextView) start.findViewById(R.id.TitleWindow)).getText());
        ListView list = start.getListView();
        // Math.min keeps the printout within the list when it has fewer than eight words.
        for (int i = 0; i < Math.min(8, list.getCount()); i++)
            System.out.println("  " + ((WordItem) list.getItemAtPosition(i)).getWord());
        String word = System.getProperty("word");
        if (word != null && !word.isEmpty()) {
            EditText input = start.findViewById(R.id.windowInput);
            input.setText(word);
            // Enter goes as a down event and an up event, and the looper is idled so the
            // translation they start runs.
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            ShadowLooper.idleMainLooper();
            WebView web = start.findViewById(R.id.uberset);
            // The page-finished callback is fired by hand so the article is in place before it is
            // printed.
            shadowOf(web).getWebViewClient().onPageFinished(web, WindowTranslate.BASE);
            ShadowLooper.idleMainLooper();
            System.out.println("Article: " + ClientState.translation.getResult());
        }
        View root = start.getWindow().getDecorView().getRootView();
        // Bitmap.createBitmap rejects a side of 0, so each side is at least 1 pixel even if the
        // window has not been laid out.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bmp));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
