/*
 * Unit tests over the opened sample bases check the rules the translation code depends on. They
 * cover how a direction is named, parsed, inverted and stored, and that lookups ignore stress
 * accents. They also cover which base forms the morphology gives for inflected words, and how the
 * meta tag parser reports tags with no closing bracket or with mixed quotes. Each test gets a
 * fresh bundle from open and gives it back in close, so en and ru are only valid between those two
 * calls.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: direction forms, stress removal, base forms. */
public class RulesTest extends AppTest {
    /**
     * Opened anew before each test and closed after it; en is its default dictionary and ru the
     * one stored under 1002.
     */
    private Bundle bundle;
    private Dictionary en, ru;

    @Before
    public void open() {
        // The bundle is opened with the listeners from Start.createTranslationListeners, which
        // wrap a Translation bound to app.
        bundle = EngineTest.open(app, Start.createTranslationListeners(app, new Translation(app)));
        en = bundle.getDefault();
        ru = bundle.get(1002);
    }

    @After
    public void close() {
        // Closing after every test keeps one test's opened bases from carrying into the next.
        bundle.close();
    }

    @Test
    public void directionFormsAndRoundTrip() throws Exception {
        Direction d = en.getDirection(), back = ru.getDirection();
        assertEquals("en-ru", d.toString());
        assertEquals("EN-RU", d.getShortForm());
        assertEquals("English-Russian", d.getFullForm());
        assertEquals("Eng-Rus", d.getFormForEnterWordScreen());
        // The two directions must be each other's inverse, yet not equal.
        assertEquals(back, d.getInvertedDirection());
        assertNotEquals(d, back);
        // The constructor must accept a glued form, a hyphenated form and two separate codes, and
        // each must give the same direction.
        assertEquals(d, new Direction("englruss"));
        assertEquals(back, new Direction("russ-engl"));
        assertEquals(d, new Direction("en", "ru"));

        // Each direction is saved under its own slot, 0 and 1, and committed before loading, so
        // the two slots must hold independent values.
        SharedPreferences p = Start.getPreferences(app);
        SharedPreferences.Editor e = p.edit();
        d.saveToXml(e, 0);
        back.saveToXml(e, 1);
        e.commit();
        assertEquals(d, Direction.loadFromXml(p, 0));
        assertEquals(back, Direction.loadFromXml(p, 1));
        // The same round trip, this time through a byte stream with save and load.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        back.save(new DataOutputStream(bytes));
        assertEquals(back, Direction.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
    }

    @Test
    public void stressMarksAreIgnoredByLookups() throws Exception {
        // The Russian words carry a combining acute (U+0301) or grave (U+0300) after a vowel. The
        // acute form must resolve to the same sound id and the same translate index as the plain
        // word, and the grave form to any sound id other than -1.
        int cat = ru.getWordExactId("кошка");
        assertEquals(ru.getSoundId("кошка"), ru.getSoundId("ко\u0301шка"));
        assertNotEquals(-1, ru.getSoundId("соба\u0300ка"));
        assertEquals(cat, ru.getMorphoState("ко\u0301шки").translateIndex);
    }

    @Test
    public void baseFormsOfInflectedWords() throws Exception {
        // went has exactly one base form, go, which is marked for translation and named past
        // tense, and translateIndex is go's exact word id.
        MorphoState went = en.getMorphoState("went");
        assertEquals(1, went.forms.length);
        assertEquals("go", went.forms[0].word);
        assertTrue(went.forms[0].translate);
        assertEquals("past tense", went.forms[0].formNames[0]);
        assertEquals(en.getWordExactId("go"), went.translateIndex);
        assertEquals(Morphology.STATE_BASEFORM_YES_AND_TRANSLATE_YES, went.getTranslationState());
        // read gives the state for a word that is in the dictionary with no base form; go itself
        // and the phrase went out give no morpho state at all.
        assertEquals(Morphology.STATE_WORD_YES_AND_BASEFORM_NO, en.getMorphoState("read").getTranslationState());
        assertNull(en.getMorphoState("go"));
        assertNull(en.getMorphoState("went out"));
        // The Russian past form must lead to its infinitive in the same way.
        MorphoState shel = ru.getMorphoState("шёл");
        assertEquals("идти", shel.forms[0].word);
        assertEquals(ru.getWordExactId("идти"), shel.translateIndex);
        // Morphology made without its bases closes while the opened one is active.
        new Morphology(app, app.getFilesDir().getPath()).close();
    }

    @Test
    public void metaTagsWithoutEndOrWithMixedQuotes() {
        // Each reported tag becomes one string; the attributes go through a TreeMap, so they print
        // in key order and the expected list does not depend on HashMap order.
        final List<String> seen = new ArrayList<String>();
        MetaParser p = new MetaParser();
        p.setHandler(new IMetaHandler() {
            public void startTag(String name, HashMap<String, String> attrs) {
                seen.add(name + new TreeMap<String, String>(attrs));
            }

            public void endTag(String name) {
                seen.add("/" + name);
            }
        });
        // There are three separate parse calls: an opening tag with no closing bracket, one with
        // both single and double quotes, and an end tag with no bracket. Each must still be
        // reported.
        p.parse("<table");
        p.parse("<link word='go' lang=\"1\">");
        p.parse("</link");
        assertEquals(List.of("table{}", "link{lang=1, word=go}", "/link"), seen);
    }
}
