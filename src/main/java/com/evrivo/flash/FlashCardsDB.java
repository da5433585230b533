package com.evrivo.flash;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

public class FlashCardsDB {
    public static String AUTHORITY = "com.paragon.flash.FlashCardsDB";

    // This class cannot be instantiated
    private FlashCardsDB() {
    }

    /**
     * Cards alias
     */
    final public static class CardsDB implements BaseColumns {

        /**
         * Rebuilds every content URI from the authority returned for this context, or the default
         * authority when that is null. Until this runs, the URIs use the default authority.
         */
        public static void refrechAutority(Context context) {
            AUTHORITY = WrappersActionDB.getAutorityFlashCards(context);
            if (AUTHORITY == null)
                AUTHORITY = "com.paragon.flash.FlashCardsDB";
            init();
        }

        private static void init() {
            // The order matters: the sub-paths below are appended to CONTENT_URI, so it must be
            // rebuilt first.
            CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cards");

            // Always the internal audio store, whatever the authority.
            CONTENT_URI_SOUND = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

            CONTENT_TAGS_URI = Uri.withAppendedPath(CONTENT_URI, "tags");
            CONTENT_TAG_CARDS_URI = Uri.withAppendedPath(CONTENT_URI, "tag_cards");
            CONTENT_CARD_TAGS_URI = Uri.withAppendedPath(CONTENT_URI, "card_tags");
            CONTENT_RAW_QUERY = Uri.withAppendedPath(CONTENT_URI, "raw_query");
            CONTENT_DECK = Uri.withAppendedPath(CONTENT_URI, "deck");

        }

        // This class cannot be instantiated
        private CardsDB() {
        }

        // Tables id's in the DB
        public static final int TABLE_CARDS = 0;
        public static final int TABLE_TAG = 1;
        public static final int TABLE_TAG2FACT = 2;

        /**
         * Static initialisers run in textual order, so CONTENT_URI is set before the URIs derived
         * from it. The same statements are repeated in init() and must stay in step with it.
         */
        public static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/cards");

        public static Uri CONTENT_URI_SOUND = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;

        public static Uri CONTENT_TAGS_URI = Uri.withAppendedPath(CONTENT_URI, "tags");

        public static Uri CONTENT_TAG_CARDS_URI = Uri.withAppendedPath(CONTENT_URI, "tag_cards");

        public static Uri CONTENT_CARD_TAGS_URI = Uri.withAppendedPath(CONTENT_URI, "card_tags");
        public static Uri CONTENT_RAW_QUERY = Uri.withAppendedPath(CONTENT_URI, "raw_query");
        public static Uri CONTENT_DECK = Uri.withAppendedPath(CONTENT_URI, "deck");


        public static final String EXPRESSION = "expression";
        public static final String DEFINITION = "definition";
        public static final String EXPRESSION_URI = "expression_uri";
        public static final String DEFINITION_URI = "definition_uri";
        public static final String EXPRESSION_SOUND_URI = "expression_sound_uri";
        public static final String DEFINITION_SOUND_URI = "definition_sound_uri";

        /**
         * The timestamp for when the card was created
         */
        public static final String CREATED = "created";

        /**
         * The timestamp for when the card was last modified
         */
        public static final String MODIFIED = "modified";

        /**
         * Type of card (CARD_FROM_DICT 0, CARD_CUSTOM 1, CARD_SOUND 2)
         */
        public static final String TYPE = "type";


        /**
         * The ease factor
         */
        public static final String EASE = "ease";

        /**
         * Count of "again" answers
         */
        public static final String ANSWER_AGAIN = "answerAgain";

        /**
         * Other auxiliary data for repetition algorithm
         */
        public static final String ANSWER_BAD = "answerBad";

        /**
         * Other auxiliary data for repetition algorithm
         */
        public static final String ANSWER_GOOD = "answerGood";

        /**
         * Other auxiliary data for repetition algorithm
         */
        public static final String ANSWER_EASE = "answerEasy";

        /**
         * The time when the fact is due
         */
        public static final String DUE = "due";

        /**
         * Other auxiliary data for repetition algorithm
         */
        public static final String DUE_CRAM = "due_cram";

        /**
         * Other auxiliary data for repetition algorithm
         * <P>Type: INT</P>
         */
        public static final String LAST_ANSWER = "lastAnswer";

        /**
         * Other auxiliary data for repetition algorithm
         * <P>Type: INT</P>
         */
        public static final String DUE_ANSWER = "dueAnswer";


        /**
         * These two column names carry no other description here.
         */
        public static final String LAST_TEST = "lastTest";
        public static final String NEW_TODAY = "new_today";


        /**
         * Fact ID
         */

        public static final String FACT_ID = "fact_id";
        /**
         * Fact ID
         */
        public static final String FACT = "factId";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = MODIFIED + " DESC";

        public static final String TAG_ID = "tag_id";
        public static final String TAG_NAME = "name";


        /**
         * Tag names are plain strings. TAG_ALL_ID is the id "0", given as text.
         */
        public static final String TAG_DICTIONARY = "Dictionary words";
        public static final String TAG_ALL_NAME = "All";
        public static final String TAG_ALL_ID = "0";


        /**
         * The MIME type of {@link #CONTENT_URI}.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.paragon.cards";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single card.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.paragon.cards";

    }
}
