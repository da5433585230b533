/*
 * Robolectric tests drive the app's screens end to end on the sample bases. They cover fuzzy and
 * mask search in FuzzySearch and the picked word's translation back in Start, and the blank-field
 * and help paths of the search screen. They also cover the article links that open WebImage,
 * either for a word's table or for an image served by ResourceServer over a local socket.
 * openSearch opens the search screen from Start's menu and keeps the intent sent; search types a
 * pattern, presses a button and waits for the search thread before reading the list.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreensTest extends AppTest {
    /** Start's Search menu (its MENU_SEARCH, Menu.FIRST + 101): the intent it sends, and the FuzzySearch it opens. */
    private FuzzySearch openSearch(Start start, Intent[] sent) {
        start.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST + 101));
        // The menu must start FuzzySearch for a result with the FUZZY_SEARCH request code; the
        // intent is kept in sent so the result can later be delivered to Start against it.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(FuzzySearch.FUZZY_SEARCH, r.requestCode);
        sent[0] = r.intent;
        return Robolectric.buildActivity(FuzzySearch.class, sent[0]).setup().get();
    }

    private List<String> search(FuzzySearch f, String text, int button) throws Exception {
        ((EditText) f.findViewById(R.id.windowSearch)).setText(text);
        f.findViewById(button).performClick();
        // The search runs on fuzzythread; join waits up to 10 s for it, and the main looper is
        // then idled so the posted list update is applied before the list is read.
        f.fuzzythread.join(10000);
        ShadowLooper.idleMainLooper();
        ListView list = f.getListView();
        List<String> words = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            words.add(((WordItem) list.getItemAtPosition(i)).getWord());
        return words;
    }

    @Test
    public void fuzzyAndMaskSearchPickIsTranslatedByStart() throws Exception {
        Start start = launch();
        Intent[] sent = new Intent[1];
        FuzzySearch f = openSearch(start, sent);
        List<String> fuzzy = search(f, "bok", R.id.btn_fuzzy);
        // The fuzzy hits for bok must include book and boy but not cat.
        assertTrue(fuzzy.toString(), fuzzy.contains("book") && fuzzy.contains("boy") && !fuzzy.contains("cat"));
        // The mask ? stands for one letter, and the hits come in this order, so item 1 below is
        // eat.
        assertEquals(List.of("cat", "eat"), search(f, "?at", R.id.btn_mask));
        shadowOf(f.getListView()).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
        Intent result = shadowOf(f).getResultIntent();
        assertEquals("eat", ((WordItem) result.getSerializableExtra("item")).getWord());

        // Delivering the picked item to Start starts its translation. The page-finished callback
        // for WindowTranslate.BASE is then fired by hand and the looper idled again, so the
        // translated item and text are in place for the checks.
        shadowOf(start).receiveResult(sent[0], Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        WebView web = start.findViewById(R.id.uberset);
        shadowOf(web).getWebViewClient().onPageFinished(web, WindowTranslate.BASE);
        ShadowLooper.idleMainLooper();
        assertEquals("eat", ClientState.getTranslatedItem().getWord());
        assertTrue(ClientState.translation.getResult().toString(), ClientState.translation.getResult().toString().contains("есть, кушать"));
    }

    @Test
    public void blankFieldStartsNoSearchAndHelpShowsSearchHelp() {
        Start start = launch();
        FuzzySearch f = openSearch(start, new Intent[1]);
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        ((EditText) f.findViewById(R.id.windowSearch)).setText("  ");
        f.findViewById(R.id.btn_mask).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(f.fuzzythread);
        assertSame(before, ShadowDialog.getLatestDialog());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(f).getResultCode());

        // Menu.FIRST selects the help item of FuzzySearch, which must start HelpSearch; its
        // WebView must carry the search help string.
        f.onOptionsItemSelected(new RoboMenuItem(android.view.Menu.FIRST));
        Intent help = shadowOf(f).getNextStartedActivity();
        assertEquals(HelpSearch.class.getName(), help.getComponent().getClassName());
        HelpSearch h = Robolectric.buildActivity(HelpSearch.class, help).setup().get();
        WebView web = h.findViewById(R.id.helpWeb);
        assertEquals(app.getString(R.string.shdd_search_help), shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void webImageShowsImageAndLastArticleTable() throws Exception {
        Start start = launch();
        start.translateWord("go");
        ShadowLooper.idleMainLooper();
        WebView web = start.findViewById(R.id.uberset);
        String html = ClientState.translation.getHtmlResult().toString();
        // The article for go must hold a table: link. Passing it to the WebViewClient starts
        // WebImage, whose page must contain an inflection table with went and gone.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"(table:[^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
        WebImage w = Robolectric.buildActivity(WebImage.class, shadowOf(start).getNextStartedActivity()).setup().get();
        String table = shadowOf((WebView) w.findViewById(R.id.webImage)).getLastLoadDataWithBaseURL().data;
        assertTrue(table, table.contains("<table") && table.contains("went") && table.contains("gone"));

        start.translateWord("apple");
        ShadowLooper.idleMainLooper();
        html = ClientState.translation.getHtmlResult().toString();
        // apple's article must hold an image: link; WebImage then shows a bare img page pointing
        // at a URL on the local resource server.
        m = java.util.regex.Pattern.compile("href=\"(image:[^\"]*)\"").matcher(html);
        assertTrue(html, m.find());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
        Intent img = shadowOf(start).getNextStartedActivity();
        w = Robolectric.buildActivity(WebImage.class, img).setup().get();
        String page = shadowOf((WebView) w.findViewById(R.id.webImage)).getLastLoadDataWithBaseURL().data;
        assertEquals("<html><img src=\"" + img.getStringExtra("url") + "\"></html>", page);
        assertTrue(img.getStringExtra("url"), img.getStringExtra("url").startsWith("http://localhost:"));
        // The server finds a resource named with a slash and a space, and answers another method once.
        android.net.Uri u = ResourceServer.getInstance(start.getDictionary().getImageProvider()).getResourceUri("images/IMGS 0000", "IMGS0000");
        // The GET must get a 200 line with a Content-Length; the POST to the same path must get
        // the 404 line and an empty body, with lines ended by \n.
        assertTrue(ask(u, "GET " + u.getEncodedPath()).startsWith("HTTP/1.0 200 OK\nContent-Length: "));
        assertEquals("HTTP/1.0 404 ERR\n\n", ask(u, "POST " + u.getEncodedPath()));
    }

    /** One request to the resource server; reads the answer up to 64 KB. */
    private static String ask(android.net.Uri server, String request) throws Exception {
        // try-with-resources closes the socket after each request.
        try (java.net.Socket s = new java.net.Socket("localhost", server.getPort())) {
            // The request line gets HTTP/1.0 and an empty line. Reading stops at end of stream or
            // once 64 KB are filled, and the bytes are decoded as ISO-8859-1 so each byte becomes
            // one char.
            s.getOutputStream().write((request + " HTTP/1.0\r\n\r\n").getBytes("US-ASCII"));
            byte[] b = new byte[65536];
            int n = 0, r;
            while (n < b.length && (r = s.getInputStream().read(b, n, b.length - n)) != -1)
                n += r;
            return new String(b, 0, n, "ISO-8859-1");
        }
    }
}
