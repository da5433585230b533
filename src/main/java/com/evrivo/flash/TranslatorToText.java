/*
 * Builds styled Android text from a dictionary translation that the engine delivers in chunks.
 * translate dispatches on a state code: start resets the builder, each chunk appends its
 * characters with color, bold, italic, size, sub/superscript or underline spans read from the
 * sldTree, and end does nothing. Phonetic chunks are not appended; instead they trim a trailing
 * '[' or '/' and set lastPhonetics, so the next chunk loses a leading ']' or '/'. The builder and
 * the registration data are static, so every instance shares them. Once the text is longer than
 * maxChars, later chunks are dropped.
 */
package com.evrivo.flash;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;

import com.evrivo.collins.english_russian.gem.Translation;
import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;

public class TranslatorToText extends Translation {

    public static final int bftNormal = 0;
    public static final int bftLarge = 1;
    public static final int bftSmall = 2;
    public static final int btLevelSub = 1;
    public static final int btLevelSuper = 2;
    public static final int btFirstLang = 0;
    public static final int btSecondLang = 1;
    public static final int btPhonetic = 2;

    /**
     * Static, so a new translation started through any instance replaces this text.
     * getTranslationText returns this same builder, not a copy.
     */
    private static SpannableStringBuilder translateText;
    private boolean isInterrupt;
    /**
     * The limit is checked against the length before appending, so the last accepted chunk can run
     * past it. With maxChars 100 and a current length of 98, a 20-char chunk is appended to reach
     * 118, and every later chunk is dropped.
     */
    private int maxChars;
    private static final int STEP = 5;

    public SpannableStringBuilder getTranslationText() {
        return translateText;
    }

    private static int registrationData[][];
    private static TranslatorToText instance;

    public TranslatorToText(Context context, int maxChars) {
        super(context);
        this.maxChars = maxChars;
    }

    /**
     * The first call fixes context and maxChars; later calls get that same instance whatever
     * values they pass.
     */
    public static TranslatorToText getInstance(Context context, int maxChars) {
        if (instance == null)
            instance = new TranslatorToText(context, maxChars);
        return instance;
    }

    @Override
    public boolean translate(sldInfo info, sldTree tree, char[] buffer, int TranslationState, int chunksNum) {

        // State 0 must come before 1, because translationContinue reads translateText, which stays
        // null until a start. Any other state value is ignored.
        switch (TranslationState) {
            case 0: // start
                isInterrupt = translationStart();
                break;
            case 1: // ongoing
                isInterrupt = translationContinue(tree, buffer);
                break;
            case 2: // end
                isInterrupt = translationEnd();
                break;
        }

        return true;
    }

    private boolean translationStart() {
        translateText = new SpannableStringBuilder();
        lastPhonetics = false;
        return true;
    }

    /**
     * Set by a phonetic chunk and cleared by the next text chunk, so bracket trimming only affects
     * the chunk right after phonetics.
     */
    boolean lastPhonetics;

    private boolean translationContinue(sldTree tree, char[] buffer) {

        int startPos = translateText.length();
        int endPos;
        String strBuf;
        boolean result = true;

        switch (tree.getLanguage()) {
            case btFirstLang:
                strBuf = charArray2String(buffer);
                break;
            case btSecondLang:
                strBuf = charArray2String(buffer);
                break;
            case btPhonetic:
                prepareStartPhonetic();
                lastPhonetics = true;
                return true;
            case 3:
                // this kind of text is not added to the result
                return true;
            default:
                strBuf = charArray2String(buffer);
                break;
        }

        // Removes the closing wrapper left after phonetics, e.g. "] noun" becomes " noun".
        if (lastPhonetics && (strBuf.startsWith("]") || strBuf.startsWith("/"))) {
            try {
                strBuf = strBuf.substring(1);
            } catch (Exception ex) {
                lastPhonetics = false;
                return true;
            }
        }

        lastPhonetics = false;
        if (startPos > maxChars)
            return false;
        endPos = startPos + strBuf.length();

        translateText.append(strBuf);

        // An empty chunk gets no spans. Exclusive-exclusive spans keep text appended later from
        // inheriting this chunk's style.
        if (startPos != endPos) {

            // OR-ing in 0xFF000000 forces full alpha, so a color such as 0x3366CC becomes opaque
            // 0xFF3366CC rather than transparent.
            translateText.setSpan(
                    new ForegroundColorSpan(tree.getColor() | 0xFF000000),
                    startPos,
                    endPos,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            if (tree.isBold())
                translateText.setSpan(
                        new StyleSpan(android.graphics.Typeface.BOLD),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );


            if (tree.isItalic())
                translateText.setSpan(
                        new StyleSpan(android.graphics.Typeface.ITALIC),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            // bftLarge scales to 125% and bftSmall to 80%; bftNormal keeps the base size.
            if (tree.getFontSize() == bftLarge)
                translateText.setSpan(
                        new RelativeSizeSpan(1.25f),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            if (tree.getFontSize() == bftSmall)
                translateText.setSpan(
                        new RelativeSizeSpan(0.80f),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            if (tree.getLevel() == btLevelSub)
                translateText.setSpan(
                        new SubscriptSpan(),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );

            // Underline is applied only when the chunk is not superscript.
            if (tree.getLevel() == btLevelSuper)
                translateText.setSpan(
                        new SuperscriptSpan(),
                        startPos,
                        endPos,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            else
                if (tree.isUnderline())
                    translateText.setSpan(
                            new UnderlineSpan(),
                            startPos,
                            endPos,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );

        }

        return true;
    }

    private boolean translationEnd() {
        return true;
    }

    @Override
    public void saveRegistrationData(int dictLanguage, int[] regData) {
        // The merged data is kept in the static field, so it is shared by all instances.
        registrationData = setRegistrationData(dictLanguage, regData, registrationData);
    }

    @Override
    public boolean getRegistrationData(int dictLanguage, int[] regData) {
        return getRegistrationData(dictLanguage, regData, registrationData);
    }

    /**
     * Drops one trailing '[' or '/' so the opening wrapper of a phonetic block is not shown.
     */
    public void prepareStartPhonetic() {
        int len = translateText.length();
        if (len > 0)
            if (translateText.charAt(len - 1) == '[' || translateText.charAt(len - 1) == '/')
                translateText.delete(len - 1, len);
    }
}
