/*
 * Opens the packed sample bases the same way app startup does and checks what the opened
 * dictionaries report. Every test opens through open(), which stores the listeners and the Bundle.
 * close() releases the Bundle after each test. The listeners are Translation objects that collect
 * output, and the tests read them to see which text each call delivered: the article, the
 * demo-lock message and the info text. The tests cover direction pairing, exact and nearest
 * lookups, fuzzy and pattern filters, and sound lookup and writing.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;

import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.SoundData;
import com.evrivo.wrappers.sound.JNISoundCore;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The engine as StartThread opens it and Bundle and Dictionary use it. */
public class EngineTest extends AppTest {
    /**
     * In these tests index 0 receives article text, index 1 the demo-lock message and index 2 info
     * text.
     */
    private sldTranslatorListener[] listeners;
    private Bundle bundle;

    /** Opens the bases as Start.openBase does, with the settings Start.onCreate reads. */
    static Bundle open(Context ctx, sldTranslatorListener[] listeners) {
        // The storage preferences written by install must be loaded into ClientState before
        // StartThread runs, or the thread would not look in the files directory.
        ClientState.loadFromXml(Start.getPreferences(ctx));
        StartThread t = new StartThread(ctx, listeners);
        // run() is called directly on the test thread, not start(), so the Bundle is complete when
        // it returns.
        t.run();
        assertFalse(t.getStartupErr());
        return t.getBundle();
    }

    private Bundle open() {
        // A fresh Translation collector is made for each open, so text left over from an earlier
        // test cannot satisfy an assertion.
        listeners = Start.createTranslationListeners(app, new Translation(app));
        return bundle = open(app, listeners);
    }

    @After
    public void close() {
        // Stays null when a test failed before opening, so there is nothing to close.
        if (bundle != null)
            bundle.close();
    }

    private static String text(sldTranslatorListener l) {
        // The cast relies on every listener from createTranslationListeners being a Translation.
        return ((Translation) l).getResult().toString();
    }

    private static List<String> words(Dictionary d) throws Exception {
        List<String> result = new ArrayList<String>();
        // On a filter, the count and the indexes are the filter's own; getOriginalWordId maps an
        // index back to the full list.
        for (int i = 0; i < d.getNumberOfWords(); i++)
            result.add(d.getWord(i));
        return result;
    }

    @Test
    public void baseOpensWithBothDirections() {
        Bundle b = open();
        Dictionary en = b.getDefault(), ru = b.get(1002);
        assertEquals(1001, en.getId());
        assertEquals("en-ru", en.getDirection().toString());
        assertTrue(b.hasPair());
        assertEquals("ru-en", ru.getDirection().toString());
        // Asking the Bundle for the inverted en-ru direction must give back the very same ru-en
        // object, not an equal copy.
        assertSame(ru, b.get(en.getDirection().getInvertedDirection()));
        assertEquals(1002, en.getPair().getId());
        assertEquals("English-Russian Sample", en.getTitle(0));
        assertEquals("1.0", en.getVersion());
    }

    @Test
    public void exactAndNearestLookups() throws Exception {
        Dictionary en = open().getDefault(), ru = bundle.get(1002);
        int dog = en.getWordExactId("dog");
        assertEquals("dog", en.getWord(dog));
        assertEquals(dog, en.getWordExactId("Dog"));
        // The nearest lookup ignores case, so "DO" lands on "dog"; for the absent "cow" it lands
        // on "day", while the exact lookup gives -1.
        assertEquals(dog, en.getWordIndex("DO"));
        assertEquals("day", en.getWord(en.getWordIndex("cow")));
        assertEquals(-1, en.getWordExactId("cow"));
        assertEquals(-1, en.getWordExactId("zebra"));
        assertEquals("кошка", ru.getWord(ru.getWordExactId("кошка")));
        assertEquals(-1, ru.getWordExactId("кот"));
        // Items that are equal hash alike; the first entry has its article, a missing word none;
        // an entry that cannot be read is no item, in either direction.
        assertTrue(new java.util.HashSet<>(List.of(en.fillItem("dog", -1, false))).contains(en.fillItem("Dog", -1, false)));
        // "apple" is the first entry and carries one article; "zebra" is absent and yields no
        // articles.
        assertEquals(1, en.countArticles(en.fillItem("apple", -1, false)));
        assertEquals(0, en.countArticles(en.fillItem("zebra", -1, false)));
        // Entry 999 cannot be read in either direction, so no item is produced.
        assertNull(en.fillItemOrPair(null, 999, false));
    }

    @Test
    public void articleAndLockedArticleReachTheirListeners() throws Exception {
        Dictionary en = open().getDefault();
        assertEquals("dog", en.translateWord(en.getWordExactId("dog")));
        assertTrue(text(listeners[0]), text(listeners[0]).contains("собака"));
        assertEquals("", text(listeners[1]));
        // "tea" is locked in the sample: its article never reaches listener 0, which keeps the
        // "dog" text, and listener 1 gets the demo string instead.
        en.translateWord(en.getWordExactId("tea"));
        assertFalse(text(listeners[0]).contains("чай"));
        assertTrue(text(listeners[0]).contains("собака"));
        assertEquals(app.getString(R.string.IDS_STR_DEMO_DICT), text(listeners[1]));
        // The info article named "Abbreviations" has index 0, and getInfoText(0) sends its text to
        // listener 2.
        assertEquals(0, en.getInfoId("Abbreviations"));
        en.getInfoText(0);
        assertTrue(text(listeners[2]).contains("глагол"));
    }

    @Test
    public void fuzzyAndWildcardFilters() throws Exception {
        Dictionary en = open().getDefault();
        // Each of "big", "boy" and "dog" differs from "bog" by one letter; the results come back
        // in word order, so "dog" is filter index 2.
        Dictionary fuzzy = en.getFuzzyFilter("bog", 1, 0);
        assertEquals(Arrays.asList("big", "boy", "dog"), words(fuzzy));
        assertEquals(en.getWordExactId("dog"), fuzzy.getOriginalWordId(2));
        // With these other arguments "dog" drops out and only "big" and "boy" remain.
        assertEquals(Arrays.asList("big", "boy"), words(en.getFuzzyFilter("bog", 2, 2)));
        // The pattern has two alternatives, and matching ignores case: "b*" yields be, big, book
        // and boy, and "?AT" yields cat and eat, so "eat" is filter index 5.
        Dictionary mask = en.getPatternFilter("b*|?AT");
        assertEquals(Arrays.asList("be", "big", "book", "boy", "cat", "eat"), words(mask));
        assertEquals(en.getWordExactId("eat"), mask.getOriginalWordId(5));
        // A pattern matching everything returns the dictionary itself rather than a filter.
        assertSame(en, en.getPatternFilter("*"));
    }

    @Test
    public void soundIsFoundAndWritten() throws Exception {
        Dictionary en = open().getDefault();
        int cat = en.getSoundId("cat");
        assertNotEquals(-1, cat);
        assertEquals(-1, en.getSoundId("apple"));
        SoundData s = en.getSoundData(cat);
        assertEquals(8000, s.freq);
        // The decoded sound holds 4800 bytes, 2 × 2400, at 8000 Hz.
        assertEquals(2 * 2400, s.data.length);
        File f = en.getSoundFile(cat);
        assertArrayEquals(s.data, en.getSoundStream(cat, f));
        assertTrue(en.isSoundCached(cat));
        File none = new File(app.getCacheDir(), "none.wav");
        // The Dictionary call returns null for the missing file, while the core call on the same
        // path throws FileNotFoundException.
        assertNull(en.getSoundStream(cat, none));
        assertThrows(FileNotFoundException.class, () -> new JNISoundCore().getSoundStream(none.getPath()));
        File copy = new File(app.getCacheDir(), "copy.wav");
        // The target is first filled with zeros three times the size of the sound, so the
        // assertions below only pass if the write replaces the old content instead of overlaying
        // it.
        Files.write(copy.toPath(), new byte[3 * s.data.length]);
        assertTrue(en.writeSoundFile(cat, copy));
        byte[] b = Files.readAllBytes(copy.toPath());
        assertEquals("RIFF", new String(b, 0, 4, "US-ASCII"));
        // In this written file the samples start at byte 100 and run to the end, so its length is
        // exactly 100 plus the sample length.
        assertArrayEquals(s.data, Arrays.copyOfRange(b, 100, b.length));
        assertNotEquals(-1, bundle.get(1002).getSoundId("дом"));
        // The ru-en direction has its own sound for "дом" but none for the English "cat".
        assertEquals(-1, bundle.get(1002).getSoundId("cat"));
    }
}
