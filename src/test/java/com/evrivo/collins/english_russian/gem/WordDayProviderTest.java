/*
 * Tests for the home-screen word-of-the-day widget, checked through what it actually displays.
 * widget() places a widget, which must start UpdateService, and runs that service. It catches the
 * RemoteViews the service hands to AppWidgetManager and applies them into real views. The tests
 * then check a random English word, then a due flash card from an installed flash-cards app, and
 * then the error text once the app's files are gone.
 */
package com.evrivo.collins.english_russian.gem;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.evrivo.collins.english_russian.gem.widgets.WordDayProvider;
import com.evrivo.flash.CardFact;
import com.evrivo.flash.FlashCardsDB;
import com.evrivo.flash.WrappersActionDB;
import com.evrivo.flash.host.FlashCardsHostActivity;
import com.evrivo.flash.host.FlashCardsHostProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WordDayProviderTest extends AppTest {
    /**
     * A widget on the home screen (its onUpdate starts UpdateService), then that service run; the
     * RemoteViews it hands to AppWidgetManager.updateAppWidget(provider, views), applied.
     */
    private View widget() throws Exception {
        AppWidgetManager m = AppWidgetManager.getInstance(app);
        RemoteViews[] given = new RemoteViews[1];
        // The hidden IAppWidgetService is loaded by name, and AppWidgetManager's mService is
        // replaced with a proxy of it. Every call returns null; only updateAppWidgetProvider for
        // this provider's component keeps its RemoteViews.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        ReflectionHelpers.setField(m, "mService", Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] { service }, (p, method, a) -> {
            if (method.getName().equals("updateAppWidgetProvider") && new ComponentName(app, WordDayProvider.class).equals(a[0]))
                given[0] = (RemoteViews) a[1];
            return null;
        }));
        // Creating the widget runs the provider's onUpdate, which must start UpdateService; the
        // started intent is then used to run the service.
        shadowOf(m).createWidget(WordDayProvider.class, R.layout.widget_message);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WordDayProvider.UpdateService.class.getName(), start.getComponent().getClassName());
        // Runs onStartCommand synchronously with flags 0 and start id 1; the widget update is sent
        // during this call.
        Robolectric.buildService(WordDayProvider.UpdateService.class, start).create().startCommand(0, 1);
        return given[0].apply(app, new FrameLayout(app));
    }

    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Null means the applied layout has no such view, which is how the error layout is told
        // from the word layout.
        return t == null ? null : t.getText().toString();
    }

    @Test
    public void widgetShowsRandomWordAndItsDefinition() throws Exception {
        View v = widget();
        String word = text(v, R.id.word_title), def = text(v, R.id.definition);
        // The random word is lowercase Latin, from English-Russian, and its definition starts with
        // the word and contains Cyrillic.
        assertTrue(word, word != null && word.matches("[a-z]+"));
        assertTrue(def, def.startsWith(word) && def.matches("(?s).*[а-я].*"));
    }

    @Test
    public void widgetShowsDueFlashCardOrErrorWithoutBase() throws Exception {
        // The flash-cards host activity, its ACTION_RUN filter and its content provider are
        // registered so the widget finds the flash-cards app installed.
        ComponentName cn = new ComponentName(FlashCardsHostProvider.PACKAGE, FlashCardsHostActivity.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(FlashCardsHostActivity.ACTION_RUN));
        Robolectric.setupContentProvider(FlashCardsHostProvider.class, FlashCardsHostProvider.AUTHORITY);
        WrappersActionDB.createInstance(app);
        // The ru-en direction's "кошка" (word 13 of 1002): the widget's random word comes from en-ru only.
        CardFact card = WrappersActionDB.getFactId(android.content.ContentUris.parseId(WrappersActionDB.insertFactRecord(new CardFact(
                new CardFact.EntryItem("кошка"), new CardFact.EntryItem(Start.createWordUri(WordDayProvider.WORD, 1002, 13), null), CardFact.CARD_FROM_DICT))));
        // The card is new: none is counted for today and one in total for direction 1002. With due
        // set to 1 and saved, the widget shows this card instead of a random word.
        assertEquals(0L, (long) WrappersActionDB.getCountForRandomNewCardToDay(1001, 1002));
        assertEquals(1L, (long) WrappersActionDB.getCountForRandonNewCardTotal(1002, 0));
        card.due = 1;
        WrappersActionDB.updateCard(card);
        View v = widget();
        assertEquals("кошка", text(v, R.id.word_title));
        assertTrue(text(v, R.id.definition), text(v, R.id.definition).contains("cat"));
        // The flash-cards app's own text for the definition, which the card then shows as plain text.
        android.content.ContentValues plain = new android.content.ContentValues();
        plain.put("definition", "кот");
        // Changing the card's definition through the provider's cards URI makes the widget show
        // that plain text on the next update.
        app.getContentResolver().update(android.content.ContentUris.withAppendedId(FlashCardsDB.CardsDB.CONTENT_URI, card.factId), plain, null, null);
        assertEquals("кот", text(widget(), R.id.definition));

        // Deleting every file in the app's files directory removes the dictionary base, so the
        // widget shows only the error message and no word title.
        for (File f : app.getFilesDir().listFiles())
            f.delete();
        v = widget();
        assertNull(text(v, R.id.word_title));
        assertEquals(app.getString(R.string.shdd_widget_error_msg), text(v, R.id.message));
    }
}
