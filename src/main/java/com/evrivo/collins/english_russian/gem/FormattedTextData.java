/*
 * Builds the HTML page shown in place of a translation when the dictionary runs in trial or demo
 * mode. On the first call of a translation (state 0) it registers itself as
 * ClientState.translation, picks the trial or demo message from the app resources, and writes it
 * into the page character by character. Each "$" marker becomes a link for buying, info or
 * registration, and each newline becomes a line break; later states add nothing.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;

import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTree;

import java.util.Vector;

final class FormattedTextData extends Translation {

    public static final String REG = "Registration";

    public FormattedTextData(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean translate(sldInfo info, sldTree tree, char[] chunk,
            int state, int n) {
        if (state == 0) {
            start();
            // DictionaryProvider reads the finished HTML and text from ClientState.translation, so
            // this must be set before the page is built.
            ClientState.translation = this;
            sb = new StringBuilder("");
            blocks = new Vector<>();
            mState = 1;
            AddHTMLHeaderStart(sb, true);
            AddHTMLHeaderEnd(sb);
            sb.append("<FONT Size=5>\n");
            sb.append("<div align=center>\n");
            String message;
            CharSequence name = "";
            CharSequence khref = "";
            // Trial mode selects the trial message and a market link for buying; otherwise the
            // demo message and the purchase link are used.
            boolean registred = Start.isTrialMode(getContext());
            message = ResourseApp.getResourseString(getContext(),
                    registred ? R.string.IDS_STR_TRIAL_DICT
                            : R.string.IDS_STR_DEMO_DICT);

            // A terminating 0 is appended so the loop can stop on '\0' instead of checking the
            // length.
            char[] text = new char[message.length() + 1];
            message.getChars(0, message.length(), text, 0);
            text[text.length - 1] = 0;
            boolean isSetLink = false;
            int subsymbols = 0;
            for (int i = 0; text[i] != '\0'; i++) {
                if (text[i] == '$') {
                    if (isSetLink) {
                        sb.append("</a>");
                        isSetLink = false;
                        continue;
                    }
                    sb.append("<a href=\"");
                    switch (text[++i]) {
                    case 'B':
                        if (registred) {
                           khref = Start.getUrlForFullVersionMarket(getContext()).toString();
                        } else {
                            khref = WindowBuy.getBuyLink(getContext());
                        }
                        name = ResourseApp.getResourseString(getContext(),
                                R.string.shdd_buy);
                        
                        // The count is the length of the marker word in the message, which the
                        // localized name replaces.
                        subsymbols = "Buy".length();
                        break;
                    case 'I':
                        khref = "Info";
                        name = ResourseApp.getResourseString(getContext(),
                                R.string.shdd_info);
                        subsymbols = "Info".length();
                        break;
                    case 'R':
                        khref = "http://" + REG + "/"
                                + "com.evrivo.collins.english_russian.gem";
                        name = ResourseApp.getResourseString(getContext(),
                                R.string.shdd_register);
                        subsymbols = REG.length();
                        break;
                    default:
                        // look at the character after '$' again
                        i--;
                        continue;

                    }
                    sb.append(khref);
                    sb.append("\">");
                    isSetLink = true;
                }
                if (isSetLink) {
                    sb.append(name);
                    // For "$Buy$", i sits on 'B' at index 1, the buy name is written, i becomes 3,
                    // and the loop's step lands on the closing '$' at index 4.
                    i = i + subsymbols - 1;
                } else {
                    if (text[i] == '\n') {
                        sb.append("<BR>");
                    } else {
                        // Every other character is written as a numeric HTML entity, for example
                        // 'A' becomes "&#65;", so the text needs no escaping.
                        sb.append("&#" + ((int) text[i]) + ";");
                    }
                }
            }
            sb.append("</FONT></BODY></HTML>");
            // The flash-card text keeps the raw message, with its markers, not the HTML.
            translateTextForFlashCard = new StringBuilder(message);
            finish();
        }
        return true;
    }

    public void clear() {
        // Resets the block list and makes the next block start on a new line.
        blocks.removeAllElements();
        isNextBlockAtNewLine = true;
    }
}
