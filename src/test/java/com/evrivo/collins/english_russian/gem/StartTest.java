/*
 * Robolectric tests that drive the dictionary's main screen, Start, the way a user would: typing
 * into the input box, pressing Enter, clicking list rows and menu items, and tapping links in the
 * article WebView. No browser runs, so the helpers call the view's WebViewClient directly to
 * report a finished page or a link tap. Each action then idles the main looper, so work the
 * activity posted runs before the assertions. Some tests also read or set the static ClientState
 * (mode, automatic language switching, translated item), which outlives any one activity instance.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.SearchManager;
import android.content.Intent;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrivo.collins.english_russian.gem.widgets.WordDayProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTest {
    @Test
    public void startShowsListAndTitle() {
        Start start = launch();
        assertEquals("English-Russian Sample", ((TextView) start.findViewById(R.id.TitleWindow)).getText().toString());
        ListView list = start.getListView();
        // The sample base's English list starts with "apple"; other tests rely on the same order,
        // such as row 0 being apple and row 5 being cat.
        assertEquals("apple", ((WordItem) list.getItemAtPosition(0)).getWord());
        assertNotNull(start.findViewById(R.id.windowInput));
    }

    @Test
    public void noBaseFilesOpensLoadBase() {
        // With the dictionary file deleted before the activity is built, Start finds no base and
        // must hand over to LoadBase as the first activity it starts.
        new File(app.getFilesDir(), SamplePacker.DICTIONARY + ".prc").delete();
        Start start = Robolectric.buildActivity(Start.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(LoadBase.class.getName(), next.getComponent().getClassName());
    }

    private static String title(Start s) {
        return ((TextView) s.findViewById(R.id.TitleWindow)).getText().toString();
    }

    private static String selected(Start s) {
        ListView l = s.getListView();
        // The selected row is the one the activity moves to as the input text changes, so this
        // reads where the list has jumped.
        return ((WordItem) l.getItemAtPosition(l.getSelectedItemPosition())).getWord();
    }

    private static EditText input(Start s) {
        return s.findViewById(R.id.windowInput);
    }

    private static void enter(Start s, String word) {
        EditText in = input(s);
        in.setText(word);
        // A full Enter press, down then up, is sent, and the looper is idled so the article load
        // the activity posts in response has run before the caller reads the page.
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        in.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        ShadowLooper.idleMainLooper();
    }

    private static WebView web(Start s) {
        return s.findViewById(R.id.uberset);
    }

    private static String page(Start s) {
        // The HTML last passed to loadDataWithBaseURL, that is, the article as the activity
        // rendered it, not a URL.
        return shadowOf(web(s)).getLastLoadDataWithBaseURL().data;
    }

    /** The browser's part: the page under BASE has finished loading. */
    private static void finished(Start s) {
        // Reports the page at WindowTranslate.BASE as loaded. Tests call this after each shown
        // page so that work the client does once a page is done, such as jumping to an anchor,
        // takes place.
        shadowOf(web(s)).getWebViewClient().onPageFinished(web(s), WindowTranslate.BASE);
        ShadowLooper.idleMainLooper();
    }

    /** A tap on a link of the shown article. */
    private static boolean tap(Start s, String url) {
        // The result is what shouldOverrideUrlLoading returned; the tests expect true, meaning the
        // client handled the link itself.
        boolean r = shadowOf(web(s)).getWebViewClient().shouldOverrideUrlLoading(web(s), url);
        ShadowLooper.idleMainLooper();
        return r;
    }

    private static String href(String html, String scheme) {
        // Finds the first href whose value starts with the scheme and a colon, failing with the
        // whole page in the message when there is none. "&amp;" is turned back into "&" to give
        // the URL as a browser would read the attribute; for example, scheme "dict" on
        // href="dict:/1001#go" gives "dict:/1001#go".
        Matcher m = Pattern.compile("href=\"(" + scheme + ":[^\"]*)\"").matcher(html);
        assertTrue(scheme + " link in " + html, m.find());
        return m.group(1).replace("&amp;", "&");
    }

    private static void menu(Start s, int id) {
        // Runs the activity's options-item handling for that menu id, then lets posted work
        // finish.
        shadowOf(s).clickMenuItem(id);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typingFollowsListMorphologyAndLanguage() {
        // Automatic language change is turned on so that Cyrillic input switches the direction to
        // Russian-English, as the title checks below expect.
        ClientState.setSkipAutoChange(false);
        Start s = launch();
        ListView list = s.getListView();
        // The count before typing: the inflected form "went" adds one extra row carrying
        // morphology, hence words + 1 afterwards.
        int words = list.getCount();
        // Only setText, no Enter: the selection follows each text change, so "boo" lands on the
        // nearest word, "book".
        input(s).setText("boo");
        assertEquals("book", selected(s));
        input(s).setText("кни");
        assertEquals("Russian-English Sample", title(s));
        assertEquals("книга", selected(s));
        input(s).setText("went");
        assertEquals("English-Russian Sample", title(s));
        assertEquals(words + 1, list.getCount());
        int pos = list.getSelectedItemPosition();
        WordItem row = (WordItem) list.getItemAtPosition(pos);
        assertEquals("went", row.getWord());
        assertNotNull(row.getMorpho());
        // Clicking the morphology row shows a page that lists the base form as a link into the
        // English-Russian direction's "go" entry.
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        assertTrue(page(s), page(s).contains("<br>\n\u2022 <a href=\"dict:/1001#go\">"));
    }

    @Test
    public void enterShowsArticleAndLinksWork() {
        Start s = launch();
        ClientState.setTranslatedItem(null);
        finished(s);
        enter(s, "come");
        assertEquals(HardcodedConstants.MODE_TRANSLATION, ClientState.getMode());
        // The window's handler shows a progress dialog while translating. Sending
        // TRANSLATION_FINISHED and advancing the clock by a second, so delayed messages also run,
        // must close it.
        WindowTranslate.ProgressHandler wait = (WindowTranslate.ProgressHandler) ResourseApp.getWindowTranslate().getHandler();
        wait.sendEmptyMessage(WindowTranslate.TRANSLATION_FINISHED);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(wait.myProgress.isShowing());
        String come = page(s);
        assertTrue(come, come.contains("приходить и продолжать"));
        finished(s);
        // The first "link:" in the "come" article opens "go" with its phrasal-verbs section. Once
        // that page reports finished, the WebView is sent to BASE plus "#phrasal", so the link's
        // anchor is applied only after loading.
        assertTrue(tap(s, href(come, "link")));
        String go = page(s);
        assertTrue(go, go.contains("идти, ехать") && go.contains("Phrasal verbs</b><br>"));
        finished(s);
        assertEquals(WindowTranslate.BASE + "#phrasal", shadowOf(web(s)).getLastLoadedUrl());
        // A "table:" link starts an activity with tag "table"; building WebImage from that very
        // intent shows the table page itself.
        assertTrue(tap(s, href(go, "table")));
        Intent table = shadowOf(s).getNextStartedActivity();
        assertEquals("table", table.getStringExtra("tag"));
        WebImage img = Robolectric.buildActivity(WebImage.class, table).setup().get();
        assertTrue(shadowOf(img.web).getLastLoadDataWithBaseURL().data.contains("past participle"));
        assertTrue(tap(s, "http://Registration"));
        assertSame(s.getRegisterDialog(), ShadowDialog.getLatestDialog());
        assertTrue(tap(s, "http://127.0.0.1/more"));
        Intent view = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/more", view.getDataString());
        assertTrue(tap(s, "mailto:info@127.0.0.1"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(s).getNextStartedActivity().getAction());
    }

    @Test
    public void listClickLinksAndTranslationHistory() {
        Start s = launch();
        ListView list = s.getListView();
        // Row 5 of the English list is "cat"; its article links by "dict:" to "dog", and the Back
        // and Forward history menus then step between those two pages.
        list.performItemClick(null, 5, 5);
        ShadowLooper.idleMainLooper();
        String cat = page(s);
        assertTrue(cat, cat.contains("кошка, кот"));
        finished(s);
        assertTrue(tap(s, href(cat, "dict")));
        assertTrue(page(s).contains("собака"));
        finished(s);
        menu(s, R.id.Back_History_Menu);
        assertTrue(page(s).contains("кошка, кот"));
        menu(s, R.id.Forward_History_Menu);
        assertTrue(page(s).contains("собака"));
        // The "info" link is taken from the cat page saved earlier, not from the page now shown;
        // it opens the part-of-speech text.
        assertTrue(tap(s, href(cat, "info")));
        assertTrue(page(s).contains("имя существительное"));
        // A full Back key press leaves the article and returns the mode to MODE_MAIN.
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(HardcodedConstants.MODE_MAIN, ClientState.getMode());
        list.performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        String apple = page(s);
        assertTrue(apple, apple.contains("яблоко<br>\n<a href=\"image:"));
        // The picture is served from localhost on some port; the "image:" link must open WebImage
        // with tag "img" and exactly that src as its url extra.
        Matcher src = Pattern.compile("<img src=\"(http://localhost:\\d+/IMGS0000)\"").matcher(apple);
        assertTrue(apple, src.find());
        assertTrue(tap(s, href(apple, "image")));
        Intent img = shadowOf(s).getNextStartedActivity();
        assertEquals(WebImage.class.getName(), img.getComponent().getClassName());
        assertEquals("img", img.getStringExtra("tag"));
        assertEquals(src.group(1), img.getStringExtra("url"));
    }

    @Test
    public void directionMenuSwitchesListAndTitle() {
        Start s = launch();
        // Each Direction choice flips the direction, updating the title, the first list word and a
        // toast; choosing it twice restores English-Russian.
        menu(s, R.id.Direction);
        assertEquals("Russian-English Sample", title(s));
        assertEquals("бежать", ((WordItem) s.getListView().getItemAtPosition(0)).getWord());
        assertEquals(s.getString(R.string.shdd_direction_message, "Russian-English"), ShadowToast.getTextOfLatestToast());
        menu(s, R.id.Direction);
        assertEquals("English-Russian Sample", title(s));
        assertEquals("apple", ((WordItem) s.getListView().getItemAtPosition(0)).getWord());
    }

    @Test
    public void historyKeptPickedAndCleared() {
        // History is filled by one activity instance that is then destroyed, so the later launch
        // can only show it if it is kept outside the activity.
        ActivityController<Start> c = Robolectric.buildActivity(Start.class).setup();
        enter(c.get(), "cat");
        enter(c.get(), "dog");
        c.pause().stop().destroy();
        Start s = launch();
        menu(s, R.id.History);
        ListView list = s.getListView();
        // Two entries, newest first: "dog" is at 0 and "cat" at 1. Picking cat shows its article,
        // and reopening History puts cat at 0.
        assertEquals(2, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("cat", ((TextView) row.findViewById(R.id.text)).getText().toString());
        list.performItemClick(row, 1, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(page(s).contains("кошка, кот"));
        menu(s, R.id.History);
        assertEquals("cat", ((WordItem) list.getItemAtPosition(0)).getWord());
        menu(s, R.id.Clear_History);
        assertEquals(0, list.getCount());
        assertEquals(s.getString(R.string.shdd_history_clear), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listIconAndSoundLinkPlay() throws Exception {
        List<Integer> rates = new ArrayList<>();
        // Records the sample rate of each AudioTrack write that carries data, and 0 for an empty
        // write, so the list shows one 8000 per sound played. The listener is static, hence its
        // removal in finally.
        ShadowAudioTrack.OnAudioDataWrittenListener l = (t, data, f) -> rates.add(data.length > 0 ? f.getSampleRate() : 0);
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            Start s = launch();
            ListView list = s.getListView();
            View row = list.getAdapter().getView(5, null, list);
            View icon = row.findViewById(R.id.icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            icon.performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(List.of(8000), rates);
            // The player's track is read through its private field to check that it is still
            // playing after the icon click.
            AudioTrack track = ReflectionHelpers.getField(Sound.getPlayer(s), "audioTrack");
            assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
            assertEquals(View.VISIBLE, icon.getVisibility());
            enter(s, "cat");
            assertTrue(tap(s, href(page(s), "sound")));
            assertEquals(List.of(8000, 8000), rates);
            // After the "sound:" link plays a second sound, the first track is no longer
            // initialized, so the player gave it up when the new sound began.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
            // Registering a 100 ms media entry for "cat.wav" lets ShadowMediaPlayer prepare it; a
            // file name is played through MediaPlayer at left volume 1.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("cat.wav"), new ShadowMediaPlayer.MediaInfo(100, 0));
            Sound.getPlayer(s).play(s, "cat.wav", null);
            MediaPlayer mp = ReflectionHelpers.getField(Sound.getPlayer(s), "mediaPlayer");
            assertEquals(1f, shadowOf(mp).getLeftVolume(), 0f);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
    }

    @Test
    public void searchAndWidgetIntentsTranslate() {
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "dog");
        // A search intent with the query "dog" must show dog's article right after setup.
        ActivityController<Start> c = Robolectric.buildActivity(Start.class, search).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(page(c.get()).contains("собака"));
        // A word-of-the-day intent carries the word and a URI for word 18 of direction 1002.
        // Delivering it through newIntent switches to Russian-English and shows that entry.
        String uri = Start.createWordUri(WordDayProvider.WORD, 1002, 18).toString();
        c.newIntent(new Intent(WordDayProvider.PACKAGE).putExtra(WordDayProvider.WORD, new String[] { "книга", uri }));
        ShadowLooper.idleMainLooper();
        assertEquals("Russian-English Sample", title(c.get()));
        assertTrue(page(c.get()).contains("read a book"));
    }
}
