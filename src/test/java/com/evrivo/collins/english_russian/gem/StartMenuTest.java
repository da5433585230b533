/*
 * Robolectric tests go through Start's options menu and the dialogs and offers around it. They
 * cover the About page, info articles, the registration dialog refusing a code, the buy link, and
 * adding a word to flash cards with and without the host app. They also cover voice results, the
 * first-start info dialog and the on-screen keyboard offer. The helpers select menu items after
 * preparing the menu as the system does, click dialog buttons and type words, each idling the main
 * looper so posted work finishes before the checks. fresh clears the dialog and toast records
 * before every test, so the latest one seen came from that test.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evrivo.collins.english_russian.gem.widgets.WordDayProvider;
import com.evrivo.flash.host.FlashCardsHostActivity;
import com.evrivo.flash.host.FlashCardsHostProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Start's menus, dialogs and offers: About, info, registration, buy, flash cards, voice, first-start dialogs. */
public class StartMenuTest extends AppTest {
    @Before
    public void fresh() {
        ShadowDialog.reset();
        ShadowToast.reset();
    }

    /** Prepares Start's options menu as the system does and selects the item titled title. */
    private static void menu(Start s, int title) {
        RoboMenu m = new RoboMenu(s);
        s.onPrepareOptionsMenu(m);
        for (int i = 0; i < m.size(); i++) {
            MenuItem item = m.getItem(i);
            // Only a visible item with exactly this title counts, since onPrepareOptionsMenu can
            // hide items; if none matches, the test fails naming the title.
            if (s.getString(title).contentEquals(item.getTitle()) && item.isVisible()) {
                s.onOptionsItemSelected(item);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no visible menu item " + s.getString(title));
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void typeIn(Start s, String word) {
        ((EditText) s.findViewById(R.id.windowInput)).setText(word);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Returns the HTML last loaded into the WebView with this id.
     */
    private static String page(Start s, int webId) {
        return shadowOf((WebView) s.findViewById(webId)).getLastLoadDataWithBaseURL().data;
    }

    /** The text of the shown article, as plain text. */
    private static String article() {
        return ClientState.translation.getResult().toString();
    }

    @Test
    public void aboutShowsDictionaryInfo() {
        Start s = launch();
        menu(s, R.string.shdd_about);
        assertEquals(HardcodedConstants.MODE_ABOUT, ClientState.getMode());
        assertEquals(View.VISIBLE, ResourseApp.getWindowAbout().getLayout().getVisibility());
        String html = page(s, R.id.webAbout);
        // The About page must name the base, its versions, the unregistered state, the direction,
        // the provider, the sound base, the word count and the morphology.
        for (String t : new String[] { "Sample English-Russian Dictionary", "Version 1.0", "Database version 1.0",
                "Unregistered version", "Direction: English-Russian", "Provider: Sample Provider",
                "Sample English Pronunciation", "Words: 5", "English morphology" })
            assertTrue(t, html.contains(t));
    }

    @Test
    public void infoArticlesShowTheirText() {
        Start s = launch();
        // Info articles are opened by index 0 in 1001 and by title in 1002; each must switch to
        // translation mode and show its own text.
        s.translateAddtitle(1001, 0);
        assertEquals(HardcodedConstants.MODE_TRANSLATION, ClientState.getMode());
        assertTrue(article(), article().contains("имя прилагательное"));
        assertTrue(page(s, R.id.uberset).contains("adj"));
        s.translateAddtitle(1002, "О словаре");
        assertTrue(article(), article().contains("Небольшой учебный словарь"));
        s.goHome();
        // From home, the info menu lists the info titles in order; picking item 1 must open the
        // About text.
        menu(s, R.string.shdd_info);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[Abbreviations, About this dictionary]", Arrays.toString(d.getItems()));
        d.clickOnItem(1);
        assertTrue(article(), article().contains("A small sample dictionary"));
    }

    @Test
    public void registrationIsRefused() {
        Start s = launch();
        menu(s, R.string.shdd_register);
        AlertDialog reg = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(reg, s.getRegisterDialog());
        // The first part of the code is shown as fixed text, and the other three parts are typed
        // in before pressing the positive button.
        assertEquals("A1EnRuDict", ((TextView) reg.findViewById(R.id.part1)).getText().toString());
        ((EditText) reg.findViewById(R.id.part2)).setText("12345");
        ((EditText) reg.findViewById(R.id.part3)).setText("67890");
        ((EditText) reg.findViewById(R.id.part4)).setText("13579");
        click(reg, AlertDialog.BUTTON_POSITIVE);
        // A dialog with the partWrong view must then be showing, and neither ClientState nor the
        // saved r preference may turn registered.
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertTrue(wrong.isShowing());
        assertNotNull(wrong.findViewById(R.id.partWrong));
        assertFalse(ClientState.isRegistered());
        assertFalse(Start.getPreferences(s).getBoolean("r", false));
        // After going home, the register item must still be visible, or menu fails the test.
        s.goHome();
        menu(s, R.string.shdd_register);
    }

    @Test
    public void buyOpensTheBuyLink() {
        Start s = launch();
        // The buy link must carry the base name. The menu opens it as a VIEW intent, tea's article
        // shows it as a Buy anchor, and the WebViewClient must claim that URL and start the same
        // intent.
        String link = WindowBuy.getBuyLink(s);
        assertTrue(link, link.startsWith("http://go.vendor.example/fcgid/go.fcg?shell=5959&base=EnRuDict&lang="));
        // Activities started during launch are cleared so that the next one is the buy intent.
        shadowOf(s).clearNextStartedActivities();
        menu(s, R.string.shdd_buy);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(link, i.getDataString());
        s.translateWord("tea");
        assertEquals("tea", ClientState.getTranslatedItem().getWord());
        String html = page(s, R.id.uberset);
        assertTrue(html, html.contains("<a href=\"" + link + "\">Buy</a>"));
        WebView web = s.findViewById(R.id.uberset);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(s).getNextStartedActivity().getDataString());
    }

    @Test
    public void flashCardsAddTheWordOnce() throws Exception {
        // The flash cards host activity, its intent filter and its provider are registered first,
        // so the add command finds the app and can write to it.
        ComponentName cn = new ComponentName(FlashCardsHostProvider.PACKAGE, FlashCardsHostActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(FlashCardsHostActivity.ACTION_RUN));
        Robolectric.setupContentProvider(FlashCardsHostProvider.class, FlashCardsHostProvider.AUTHORITY);
        Start s = launch();
        typeIn(s, "dog");
        menu(s, R.string.shdd_flash_cards_add_to_flash);
        assertEquals("dog: " + s.getString(R.string.shdd_flash_cards_add_to_flash), ShadowToast.getTextOfLatestToast());
        android.database.Cursor c = app.getContentResolver().query(android.net.Uri.parse("content://" + FlashCardsHostProvider.AUTHORITY
                + "/cards/raw_query"), null, "select expression, definition_uri from cards", null, null);
        // Adding dog must store exactly one card whose definition URI points at dog's index in
        // dictionary 1001.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("dog", c.getString(0));
        assertEquals(Start.createWordUri(WordDayProvider.WORD, 1001, s.getDictionary().getWordIndex("dog")).toString(), c.getString(1));
        c.close();
        // A second add of the same word is refused with the same-card toast.
        menu(s, R.string.shdd_flash_cards_add_to_flash);
        assertEquals(s.getString(R.string.shdd_flash_cards_same), ShadowToast.getTextOfLatestToast());
        // An entry whose URI is under media audio must count as having sound.
        assertTrue(new com.evrivo.flash.CardFact.EntryItem("dog", android.net.Uri.parse("content://media/external/audio/media/5")).hasSound());
    }

    @Test
    public void flashCardsWithoutTheAppOfferIt() {
        // Without the host app, the add command shows an offer dialog, and its positive button
        // must open a store search by package name.
        Start s = launch();
        typeIn(s, "dog");
        menu(s, R.string.shdd_flash_cards_add_to_flash);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s.getString(R.string.shdd_flash_cards_dialog_msg), shadowOf(d).getMessage().toString());
        shadowOf(s).clearNextStartedActivities();
        click(d, AlertDialog.BUTTON_POSITIVE);
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertTrue(i.getDataString(), i.getDataString().startsWith("http://market.android.com/search?q=pname:"));
    }

    @Test
    public void voiceResultIsPickedAndTranslated() {
        // The speak button stays hidden while no activity handles the speech recognition intent;
        // registering one before the second launch makes it visible.
        assertEquals(View.GONE, launch().findViewById(R.id.ButtonSpeak).getVisibility());
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = "com.example.voice";
        ri.activityInfo.name = "com.example.voice.Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
        Start s = launch();
        View speak = s.findViewById(R.id.ButtonSpeak);
        assertEquals(View.VISIBLE, speak.getVisibility());
        shadowOf(s).clearNextStartedActivities();
        speak.performClick();
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, r.intent.getAction());
        assertEquals(ButtonSpeak.VOICE_RECOGNITION_REQUEST_CODE, r.requestCode);
        // Two results come back; the chooser must list them in order, and picking item 1 fills the
        // input with dog and shows its translation.
        Intent data = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("dug", "dog")));
        shadowOf(s).receiveResult(r.intent, Activity.RESULT_OK, data);
        ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[dug, dog]", Arrays.toString(d.getItems()));
        d.clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("dog", ((EditText) s.findViewById(R.id.windowInput)).getText().toString());
        assertEquals(HardcodedConstants.MODE_TRANSLATION, ClientState.getMode());
        assertTrue(article(), article().contains("собака"));
    }

    @Test
    public void firstStartInfoUntilDoNotShowAgain() {
        // The first launch shows the info dialog, and closing it without the box checked keeps it
        // for the next launch. Checking chek and closing stops it, so the third launch shows no
        // dialog.
        launch();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        click(d, AlertDialog.BUTTON_POSITIVE);
        ShadowDialog.reset();
        launch();
        d = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) d.findViewById(R.id.chek)).setChecked(true);
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertFalse(d.isShowing());
        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void keyboardOfferAnswerIsSaved() {
        Start s = launch();
        // On launch, Start asks for the keyboard offer screen for a result. Finish then VirtualNo
        // ends that screen, and handing its result back to Start must save ShowLoadKeyboard as
        // false, after which a new launch starts nothing for a result.
        ShadowActivity.IntentForResult r = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(IncomingMessageDialog.class.getName(), r.intent.getComponent().getClassName());
        assertEquals(IncomingMessageDialog.REQUEST_CODE, r.requestCode);
        IncomingMessageDialog offer = Robolectric.buildActivity(IncomingMessageDialog.class, r.intent).setup().get();
        offer.findViewById(R.id.Finish).performClick();
        offer.findViewById(R.id.VirtualNo).performClick();
        shadowOf(s).receiveResult(r.intent, shadowOf(offer).getResultCode(), shadowOf(offer).getResultIntent());
        assertFalse(Start.getPreferences(app).getBoolean("ShowLoadKeyboard", true));
        assertNull(shadowOf(launch()).getNextStartedActivityForResult());
    }

    /**
     * Starts the offer screen by itself, without Start.
     */
    private IncomingMessageDialog offer() {
        return Robolectric.buildActivity(IncomingMessageDialog.class).setup().get();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void back(Activity a) {
        // Only a down event is sent; the tests expect it alone to act as Back.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void keyboardOfferScreens() {
        // Three paths are checked. With VisitMarket checked, Finish opens the store page for
        // KEYBOARD_PACKAGE and finishes. Without it, Finish swaps the first layout for the next
        // one, one Back returns to the first, and a second Back finishes with RESULT_OK. Finish
        // then VirtualYes also finishes. All three paths return showMessageVirtualKeyboard as
        // true.
        IncomingMessageDialog d = offer();
        ((CheckBox) d.findViewById(R.id.VisitMarket)).setChecked(true);
        d.findViewById(R.id.Finish).performClick();
        assertEquals("http://market.android.com/search?q=pname:" + IncomingMessageDialog.KEYBOARD_PACKAGE,
                shadowOf(d).getNextStartedActivity().getDataString());
        assertTrue(d.isFinishing());
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("showMessageVirtualKeyboard", false));
        d = offer();
        d.findViewById(R.id.Finish).performClick();
        assertTrue(shown(d, R.id.LinearLayoutKeyLoadNext) && !shown(d, R.id.LinearLayoutKeyLoadFirst));
        back(d);
        assertTrue(!shown(d, R.id.LinearLayoutKeyLoadNext) && shown(d, R.id.LinearLayoutKeyLoadFirst) && !d.isFinishing());
        back(d);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("showMessageVirtualKeyboard", false));
        d = offer();
        d.findViewById(R.id.Finish).performClick();
        d.findViewById(R.id.VirtualYes).performClick();
        assertTrue(d.isFinishing());
        assertTrue(shadowOf(d).getResultIntent().getBooleanExtra("showMessageVirtualKeyboard", false));
    }
}
