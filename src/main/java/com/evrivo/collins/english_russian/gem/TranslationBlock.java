/*
 * Holds one run of translation text along with its source tree, language and display type, and
 * tracks a character 0x0323 that can be split into a block of its own. The char-array constructor
 * copies the text and records where that character sits. The position constructor then cuts such a
 * block into the part before it, the character itself, and the part after it. canSpanTo tells
 * whether a block can continue the previous one.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTree;

final class TranslationBlock {

    /**
     * Block types; btLevelSuper and btLevelSub reuse values of other constants but form a separate
     * set.
     */
    public final static int btFirstLang = 0;
    public final static int btSecondLang = 1;
    public final static int btPhonetic = 2;
    public final static int btBlueLine = 3;
    public final static int btBrokenWord = 4;
    public final static int btWhiteSpace = 5;
    public final static int btNonCursor = 6;
    public final static int btBlueLineWhiteSpace = 7;
    public final static int btLevelSuper = 2;
    public final static int btLevelSub = 1;

    public final static int bftNormal = 0;
    public final static int bftLarge = 1;
    public final static int bftSmall = 2;

    int start;
    int lentext;
    int type;
    int tree;
    int Language;
    char text[];
    boolean isNewLine;
    int dudenChar;


    public TranslationBlock() {
        super();
    }

    /**
     * Only text, type and tree are taken over. text refers to the same array as tb's, and the
     * other fields keep their defaults.
     */
    public TranslationBlock(TranslationBlock tb) {
        super();
        text = tb.text;
        type = tb.type;
        tree = tb.tree;
    }

    public TranslationBlock(char txt[], sldTree tr) {
        super();
        // initial position of DUDEN character
        char ch;
        // The length comes from sldStr.strWLen rather than txt.length, so txt may be longer than
        // the text taken.
        int length = sldStr.strWLen(txt);
        lentext = length;
        dudenChar = -1;
        text = new char[length];

        for(int i=0; i <length; i++) {
            ch = txt[i];
            switch(ch)
            {
                case 0x0323:
                    // If the character appears more than once, the last position is kept.
                    dudenChar = i;
                    break;
                case 0x2060:
                    // 0x2060 is stored as 0x200d.
                    ch = 0x200d;
                    break;
            }
            text[i]=ch;
        }
        Language = tr.getLanguage();

        // Languages other than 0, 1 and 2 leave type at its default of 0, the same value as
        // btFirstLang.
        switch(tr.getLanguage()) {
            case 0:
                type = btFirstLang;

                break;
            case 1:
                type = btSecondLang;
                break;
            case 2:
                type = btPhonetic;
                break;
        }

    }

    public TranslationBlock(int s, int l, int t, int lang){
       start = s;
       lentext = l;
       tree = t;
       Language = lang;
    }

    // position: 0 - text before the DUDEN character, 1 - the character itself, 2 - text after it
    public TranslationBlock(TranslationBlock tb, int position) {
        super();
        tree = tb.tree;
        Language = tb.Language;
        text = new char[tb.lentext];

        switch(position)
        {
            case 0:
                start = tb.start;
                lentext = tb.dudenChar;
                for(int i=0; i <lentext; i++)text[i]=tb.text[i];
                break;
            case 1:
                start = tb.start + tb.dudenChar;
                lentext = 1;
                text[0]=0x0323;
                break;
            case 2:
                start = tb.start + tb.dudenChar + 1;
                lentext = tb.lentext -tb.dudenChar - 1;
                for(int i=0; i <lentext; i++)text[i]=tb.text[tb.dudenChar + 1 + i];
                break;
        }

    }

    /**
     * True when the character is present and the block holds more than just it, so the block still
     * needs splitting.
     */
    public boolean hasIllegalDudenChar() {
        return (dudenChar >= 0) && (lentext > 1);
    }


    public int getIndexForDudenChar() {
        return dudenChar;
    }

    public int getLen(){
        return lentext;
    }

    /**
     * Blocks may merge only when type, language, tree and the new-line flag all match.
     */
    public boolean canSpanTo(TranslationBlock previous) {
        return (type == previous.type) && (Language == previous.Language) && (tree == previous.tree) && (isNewLine == previous.isNewLine);
    }
}
