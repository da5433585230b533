/*
 * Holds one flashcard: an expression and a definition, each an EntryItem, plus answer counters and
 * due times for repetition scheduling. An EntryItem carries its text either directly or as a text
 * URI, and may also carry a sound URI. A new card starts with every counter and due value at zero,
 * factId null, and modified set to the current wall-clock milliseconds. The no-argument form
 * builds a CARD_CUSTOM card with two empty-text entries.
 */
package com.evrivo.flash;

import android.net.Uri;

public class CardFact {
    /**
     * Codes stored in type and passed to the three-argument constructor.
     */
    public static final int CARD_FROM_DICT = 0;
    public static final int CARD_CUSTOM = 1;
    public static final int CARD_SOUND = 2;

    /**
     * Neither constructor sets this, so it stays null until a caller assigns it.
     */
    public Long factId;

    public EntryItem expr;
    public EntryItem definition;
    public float ease;              /* ease factor */
    public int answerAgain;    /* Again - wrong answer */
    public int answerBad;      /* bad - didn't get it */
    public int answerGood;     /* good - correct answer */
    public int answerEasy;     /* Easy - instant recognition */
    public float due;               /* due time */
    public float dueCram;           /* due time for cram */
    public int lastAnswer;     /* last card answer */
    public int dueAnswer;      /* due answer value */
    public Long modified;      /* modification time */
    public int type;

    public CardFact() {
        this(new EntryItem(""), new EntryItem(""), CARD_CUSTOM);
    }

    public CardFact(EntryItem expr, EntryItem definition, int type) {
        this.expr = expr;
        this.definition = definition;

        ease = 0;
        answerAgain = 0;
        answerBad = 0;
        answerGood = 0;
        answerEasy = 0;
        due = 0;
        dueCram = 0;
        lastAnswer = 0;
        dueAnswer = 0;
        modified = System.currentTimeMillis();

        this.type = type;
    }

    /**
     * An entry holds its text either directly (text set, textUri null) or by reference (text null,
     * textUri set). Callers should check isPlainText before choosing between getText and
     * getTextUri.
     */
    public static class EntryItem {
        private final String text;
        private final Uri textUri;
        private final Uri soundUri;

        public EntryItem(String text) {
            this.text = text;
            soundUri = null;
            textUri = null;
        }

        public EntryItem(String text, Uri soundUri) {
            this.text = text;
            this.soundUri = soundUri;
            textUri = null;
        }

        /**
         * If textUri is null here, text and textUri are both null, so isPlainText returns false
         * and getTextUri still returns nothing.
         */
        public EntryItem(Uri textUri, Uri soundUri) {
            text = null;
            this.soundUri = soundUri;
            this.textUri = textUri;
        }

        public String getText() {
            return text;
        }

        public Uri getTextUri() {
            return textUri;
        }

        public Uri getSoundUri() {
            return soundUri;
        }

        public boolean isPlainText() {
            return text != null;
        }

        public boolean hasSound() {
            // A sound URI whose "id" query parameter is "-1" counts as no sound; a URI with no
            // "id" parameter counts as a sound.
            return soundUri != null && !"-1".equals(soundUri.getQueryParameter("id"));
        }
    }

    public EntryItem getExpr() {
        return this.expr;
    }

    public EntryItem getDefinition() {
        return this.definition;
    }

    public void setDefinition(EntryItem definition) {
        this.definition = definition;
    }

    public void setExpr(EntryItem expr) {
        this.expr = expr;
    }
}
