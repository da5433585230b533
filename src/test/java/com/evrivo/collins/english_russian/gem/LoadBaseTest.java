/*
 * Drives the base-loading activity the way a user would, with the sample base files taken away
 * first. removeBases deletes each chosen .prc file and keeps its bytes in served. serve()
 * publishes those bytes on a loopback HTTP server that honours Range requests. The first
 * dictionary request stalls after HALF bytes until the stall latch is released. The UI is driven
 * through click and confirm, each of which runs the main looper. Background work is awaited with
 * waitFor, which polls and keeps idling the looper so that posted progress and result updates get
 * applied. stopServer releases the latch, stops the server and shuts down its threads after every
 * test.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** LoadBase with StreamingBase, UpdateBase. */
public class LoadBaseTest extends AppTest {
    /**
     * All five bases are removed in the online test, so all five must come back through the
     * download.
     */
    private static final String[] BASES = { SamplePacker.DICTIONARY, SamplePacker.SOUND_EN, SamplePacker.SOUND_RU,
            SamplePacker.MORPH_EN, SamplePacker.MORPH_RU };
    /**
     * The dictionary is served only this far before the stall, so progress can be observed at a
     * known size.
     */
    private static final int HALF = 4000;
    /**
     * Filled with each file's bytes just before it is deleted; the handler serves exactly these
     * bytes and the test later compares the downloaded files against them.
     */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    /**
     * Handler threads from the pool append to this list while the test thread reads it, hence the
     * synchronized wrapper.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Released either by the test after Stop or in stopServer, so a stalled handler never has to
     * wait out its full timeout.
     */
    private final CountDownLatch stall = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService pool;

    @After
    public void stopServer() throws IOException {
        // Released before the server stops, so a handler still waiting finishes its write and
        // returns.
        stall.countDown();
        if (server != null)
            server.stop(0);
        if (pool != null)
            pool.shutdownNow();
    }

    /** Online: storage, confirmation, progress, stop, resume from the .tmp file, result 3, the base in Start. */
    @Test
    public void downloadStopsResumesAndOpensInStart() throws Exception {
        removeBases(BASES);
        serve();
        Start start = launch();
        LoadBase lb = openOnline();
        click(lb, R.id.CheckSound);  // the first try without sound, the second with it
        assertFalse(lb.findViewById(R.id.onlineButtonExternal).isEnabled());  // no card
        assertTrue(((RadioButton) lb.findViewById(R.id.onlineButtonInternal)).isChecked());
        click(lb, R.id.load_base_online_forward);
        // The first dialog's message must begin with the shdd_not_base_using_mobile text;
        // confirm() presses its positive button to go ahead.
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith(app.getString(R.string.shdd_not_base_using_mobile)));
        confirm();
        final TextView progress = lb.findViewById(R.id.load_base_progress_text_top);
        // The progress text reaches getSizeName(HALF) only once the first 4000 bytes have arrived,
        // and the server then holds the connection there.
        waitFor(() -> progress.getText().toString().endsWith(" loaded " + LoadBase.getSizeName(HALF)));
        click(lb, R.id.Stop_Load);
        // Releasing the stall makes the handler write 100 more bytes and close the connection
        // early, so the partial file holds between HALF and HALF + 100 bytes.
        stall.countDown();
        waitFor(() -> lb.findViewById(R.id.load_base_download).getVisibility() == View.GONE);
        // The partial dictionary stays under its id plus ".tmp" until the download completes.
        File tmp = new File(app.getFilesDir(), SamplePacker.DICTIONARY + ".tmp");
        long kept = tmp.length();
        assertTrue(kept > HALF && kept < served.get(SamplePacker.DICTIONARY).length);
        assertEquals(View.VISIBLE, lb.findViewById(R.id.load_base_online_ota).getVisibility());

        // The second attempt must resume: the dictionary is asked for with "Range: bytes=<kept>-",
        // and the server answers 206 with the rest.
        click(lb, R.id.load_base_online_forward);
        confirm();
        waitFor(lb::isFinishing);
        assertEquals(HardcodedConstants.RETURN_CODE_OK, shadowOf(lb).getResultCode());
        // Entries are "<id> <Range header>"; if 4050 bytes were kept, the list must hold the
        // dictionary id followed by " bytes=4050-".
        assertTrue(ranges + " " + kept, ranges.contains(SamplePacker.DICTIONARY + " bytes=" + kept + "-"));
        long total = 0;
        for (String id : BASES) {
            assertArrayEquals(id, served.get(id), Files.readAllBytes(new File(app.getFilesDir(), id + ".prc").toPath()));
            total += served.get(id).length;
        }
        // The .tmp file must be gone once the finished .prc exists.
        assertFalse(tmp.exists());
        // After completion the progress shows the combined size of all five files, not only the
        // dictionary's.
        assertTrue(progress.getText() + " " + total, progress.getText().toString().endsWith(" loaded " + LoadBase.getSizeName(total)));

        Intent asked = shadowOf(start).getNextStartedActivity();
        // Start's pending request for LoadBase is answered with LoadBase's own result code and
        // intent, as the system would do.
        shadowOf(start).receiveResult(asked, shadowOf(lb).getResultCode(), shadowOf(lb).getResultIntent());
        ShadowLooper.idleMainLooper();
        // With the bases restored, Start's word list opens on the sample's first entry.
        assertEquals("apple", ((WordItem) start.getListView().getItemAtPosition(0)).getWord());
    }

    /** No active network: the connection error replaces the confirmation; a server that is down: the error after the retries. */
    @Test
    public void noNetworkAndServerDownShowErrorDialogs() throws Exception {
        removeBases(SamplePacker.DICTIONARY);
        launch();
        LoadBase lb = openOnline();
        ConnectivityManager cm = (ConnectivityManager) lb.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm.getActiveNetworkInfo();
        // With no active network, pressing forward shows the connection error instead of the
        // mobile-data confirmation.
        shadowOf(cm).setActiveNetworkInfo(null);
        click(lb, R.id.load_base_online_forward);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.shdd_not_base_error_connection), message(d));
        confirm();

        shadowOf(cm).setActiveNetworkInfo(net);  // nothing listens on the port
        click(lb, R.id.load_base_online_forward);
        confirm();
        // Waits for either the activity finishing or a newly shown dialog that is not the one
        // already answered; the next assertion tells the two apart.
        waitFor(() -> lb.isFinishing() || ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().isShowing());
        assertFalse("a server answered on the port", lb.isFinishing());
        assertEquals(app.getString(R.string.shdd_not_base_error_connection), message(ShadowDialog.getLatestDialog()));
        // After the failure the download view is hidden again and the online page is shown, ready
        // for another try.
        assertEquals(View.GONE, lb.findViewById(R.id.load_base_download).getVisibility());
        assertEquals(View.VISIBLE, lb.findViewById(R.id.load_base_online_ota).getVisibility());
    }

    /** Copy from a computer: no card -> dialog 3; the three pages forward and back; missing files -> dialog 4. */
    @Test
    public void offlinePagesAndFileCheck() throws Exception {
        removeBases(SamplePacker.DICTIONARY);
        launch();
        // The activity is built directly; only the dictionary was removed for this test.
        LoadBase lb = Robolectric.buildActivity(LoadBase.class).setup().get();
        ((RadioButton) lb.findViewById(R.id.ButtonPC)).setChecked(true);
        click(lb, R.id.Ok_Load);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.shdd_not_base_sdcard_not_found), message(d));
        confirm();
        // With a card, checkSdCard would make the literal /sdcard folder on this host: the pages
        // are entered through downloadPcView, the step it leads to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // downloadPcView is private, so it is reached through reflection, skipping the card check
        // that would create a real folder.
        Method pc = LoadBase.class.getDeclaredMethod("downloadPcView");
        pc.setAccessible(true);
        pc.invoke(lb);
        TextView text = lb.findViewById(R.id.load_base_text_offline);
        String page1 = text.getText().toString();
        assertTrue(page1.contains(app.getString(R.string.shdd_url_dictonary1)));
        String page2 = app.getString(R.string.shdd_not_base_offline_info2, app.getString(R.string.shdd_bernd_dictonary));
        String page3 = app.getString(R.string.shdd_not_base_offline_info3);
        // Six clicks (forward, forward, back, back, forward, forward) are checked against the page
        // expected after each: 2, 3, 2, 1, 2, 3.
        int[] walk = { R.id.load_base_offline_forward, R.id.load_base_offline_forward, R.id.load_base_offline_back,
                R.id.load_base_offline_back, R.id.load_base_offline_forward, R.id.load_base_offline_forward };
        String[] pages = { page2, page3, page2, page1, page2, page3 };
        for (int i = 0; i < walk.length; i++) {
            click(lb, walk[i]);
            assertEquals(pages[i], text.getText().toString());
        }
        // Forward from the last page checks for the files; the missing dictionary makes the dialog
        // name its expected path on the card.
        click(lb, R.id.load_base_offline_forward);
        d = ShadowDialog.getLatestDialog();
        assertTrue(message(d).contains("/sdcard/Collins/" + SamplePacker.DICTIONARY + ".prc"));
        confirm();
        // After the error is confirmed the first page is shown again and the activity stays open.
        assertEquals(View.VISIBLE, lb.findViewById(R.id.load_base_main).getVisibility());
        assertFalse(lb.isFinishing());
    }

    /** After a version change an older base is removed and the download offered, once. */
    @Test
    public void outdatedBaseRemovedOnceAfterVersionChange() throws Exception {
        // A private copy of the sample sources is made so the version line can be changed without
        // touching the shared samples.
        File src = new File(app.getCacheDir(), "old");
        src.mkdirs();
        for (File f : new File("stubs/sample").listFiles())
            Files.copy(f.toPath(), new File(src, f.getName()).toPath());
        File dict = new File(src, "dictionary.txt");
        String text = new String(Files.readAllBytes(dict.toPath()), StandardCharsets.UTF_8);
        // Only the dictionary's version line is replaced, so only the dictionary base becomes
        // older.
        Files.write(dict.toPath(), text.replace("\nversion 1 0\n", "\nversion 0 9\n").getBytes(StandardCharsets.UTF_8));
        install(app, src.getPath());
        Start start = launch();
        // The first launch deletes only the outdated dictionary; the sound base stays, and the
        // download activity is started.
        assertFalse(new File(app.getFilesDir(), SamplePacker.DICTIONARY + ".prc").exists());
        assertTrue(new File(app.getFilesDir(), SamplePacker.SOUND_EN + ".prc").exists());
        assertEquals(LoadBase.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // Installing the same old sources again brings back an outdated dictionary, and this time
        // it must be kept.
        install(app, src.getPath());
        start = launch();
        assertTrue(new File(app.getFilesDir(), SamplePacker.DICTIONARY + ".prc").exists());
        // Drains every started activity to check that none of them is LoadBase.
        for (Intent i; (i = shadowOf(start).getNextStartedActivity()) != null; )
            assertFalse(i.toString(), i.getComponent().getClassName().equals(LoadBase.class.getName()));
        assertEquals("apple", ((WordItem) start.getListView().getItemAtPosition(0)).getWord());
    }

    private void removeBases(String... ids) throws IOException {
        for (String id : ids) {
            File f = new File(app.getFilesDir(), id + ".prc");
            // The bytes are read before deleting; a missing file throws here, and a failed delete
            // fails the assertion.
            served.put(id, Files.readAllBytes(f.toPath()));
            assertTrue(f.delete());
        }
    }

    /** Serves the removed bases at the shdd_url_* addresses, honouring Range; the dictionary stalls at HALF. */
    private void serve() throws Exception {
        // A fixed loopback port; if another process holds it, create throws and the test fails
        // before any UI is shown.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18089), 0);
        server.setExecutor(pool = Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Strips the leading slash and the ".prc" suffix, so "/x.prc" becomes the id "x".
            String id = ex.getRequestURI().getPath().replaceAll("^/|\\.prc$", "");
            String range = ex.getRequestHeaders().getFirst("Range");
            ranges.add(id + " " + range);
            byte[] b = served.get(id);
            // Deletes every non-digit, so the header "bytes=4050-" gives 4050; only the open-ended
            // form used here parses correctly.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null)
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
            // Without a Range header the answer is 200 with the full length; with one it is 206
            // with the length from the offset to the end.
            ex.sendResponseHeaders(range == null ? 200 : 206, b.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // Only the first dictionary request, the one without a Range header, stalls; the
                // resumed request falls through and sends the remainder.
                if (range == null && id.equals(SamplePacker.DICTIONARY)) {
                    out.write(b, 0, HALF);
                    out.flush();
                    stall.await(20, TimeUnit.SECONDS);
                    out.write(b, HALF, 100);  // then the connection closes short
                    return;
                }
                out.write(b, from, b.length - from);
            } catch (IOException | InterruptedException e) {
                // A write fails once the client has dropped the connection, and an interrupted
                // wait ends the same way; either way the exchange is closed.
                ex.close();
            }
        });
        server.start();
    }

    /** LoadBase as Start opens it, "Download from the Internet" chosen, with room in the phone memory. */
    private LoadBase openOnline() {
        File data = Environment.getDataDirectory();
        // Registers block counts for the data directory, so the free-space check can read figures
        // for the phone memory.
        ShadowStatFs.registerStats(data, 1000, 1000, 1000);
        LoadBase lb = Robolectric.buildActivity(LoadBase.class).setup().get();
        click(lb, R.id.Ok_Load);
        assertEquals(View.VISIBLE, lb.findViewById(R.id.load_base_online_ota).getVisibility());
        return lb;
    }

    private static void click(Activity a, int id) {
        // performClick runs the listener at once; idling the main looper then runs anything it
        // posted, such as a dialog being shown.
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String message(Dialog d) {
        // These dialogs put their text in a view with this id, not in the standard AlertDialog
        // message.
        return ((TextView) d.findViewById(R.id.LoadBase_Message)).getText().toString();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Checks every 20 ms for up to 30 s, idling the main looper on each pass so that updates
        // posted by the download threads get applied.
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
