/*
 * Receives one article from the engine through translate calls: state 0 resets, state 1 delivers
 * each chunk, and state 2 wraps the result in a full HTML page. Both an HTML rendering and a
 * plain-text copy are built. Ordinary chunks become TranslationBlocks, merged where possible and
 * held in blocks until flush writes them as styled HTML. Phonetic blocks and configured fallback
 * characters are drawn to PNG images and inlined as data URIs. Meta chunks first flush, then go to
 * MetaParser, whose MetaHandler writes links, anchors, images and tables into the same sb buffer,
 * so text and tags stay in article order.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;

import com.evrivo.engine.sldInfo;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.engine.sldTree;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * Turns the engine's article chunks into HTML for WindowTranslate and keeps the plain text.
 * Meta chunks (language 3) hold one tag each, read by MetaParser:
 * link word= [label=] [lang=] [dict=], info name= [label=], sound id=, label name=, img src=,
 * table, row, cell [width]; closing tags end links, info, sound, tables, rows and cells.
 */
public class Translation implements sldTranslatorListener {

    /**
     * A block holding only this character is never merged with a neighbour, and addBlock records
     * its position when splitting blocks.
     */
    private static final char DUDEN = 0x0323;

    private final Context context;
    /**
     * HTML under construction; recreated at state 0 and replaced at state 2 by the full page
     * wrapped around it.
     */
    protected StringBuilder sb = new StringBuilder();
    /**
     * Blocks not yet written to sb; flush empties it before every meta tag and at the end of the
     * article.
     */
    protected Vector<TranslationBlock> blocks = new Vector<>();
    /**
     * 1 while an article is being received; state 1 and 2 calls are ignored otherwise, and finish
     * sets it back to 0.
     */
    protected int mState;
    /**
     * Set when the previous chunk ended in a line break, so the next block or meta tag starts on a
     * new line.
     */
    protected boolean isNextBlockAtNewLine = true;
    protected StringBuilder translateTextForFlashCard = new StringBuilder();

    /**
     * Distinct styles seen in this article; each block stores an index into this list instead of
     * its tree.
     */
    private final Vector<sldTree> styles = new Vector<>();
    /**
     * HTML of each closed table, indexed by the number written into its table: link.
     */
    private final Vector<String> tables = new Vector<>();
    private final MetaParser parser = new MetaParser();
    private ITranslationProgress progress;
    private String fallback = "", fallbackSens = "";
    private boolean titleVisible = true;
    private CharSequence htmlResult = "", result = "";
    private int dictId;
    /**
     * Positions in sb, or -1 when nothing is open: tableStart is where the current table's markup
     * begins, anchorEnd is just after the current anchor's start tag.
     */
    private int tableStart = -1, anchorEnd = -1;
    private String anchorText;

    public Translation(Context context) {
        this.context = context;
        parser.setHandler(new MetaHandler());
    }

    public Context getContext() {
        return context;
    }

    /** The dictionary whose article is being translated (for its images). */
    protected Dictionary getCurrentDict() {
        WordItem item = ClientState.getTranslatedItem();
        // Without a translated item, the default dictionary is used.
        return item != null ? Start.getStart().getDictionary(item) : Start.getStart().getDictionary();
    }

    @Override
    public boolean translate(sldInfo info, sldTree tree, char[] text, int state, int n) {
        switch (state) {
        case 0:
            if (progress != null)
                progress.setChunksToGo(n);
            // The progress handler is told of the start before the per-article state is reset.
            start();
            ClientState.translation = this;
            sb = new StringBuilder();
            blocks = new Vector<>();
            mState = 1;
            styles.clear();
            tables.clear();
            translateTextForFlashCard = new StringBuilder();
            isNextBlockAtNewLine = true;
            tableStart = anchorEnd = -1;
            // Meta tags without a dict attribute link to this dictionary.
            dictId = info != null ? info.dictId : 0;
            break;
        case 1:
            // Chunks arriving outside an article, or with no text, are dropped.
            if (mState != 1 || text == null)
                break;
            if (progress != null)
                progress.analize();
            if (tree.getLanguage() == 3) {
                // Pending text is written first so the tag's HTML lands after it in sb.
                flush();
                // A pending line break goes before the tag, not inside the link that it opens.
                if (isNextBlockAtNewLine && translateTextForFlashCard.length() > 0) {
                    sb.append("<br>\n");
                    translateTextForFlashCard.append('\n');
                    isNextBlockAtNewLine = false;
                }
                parser.parse(charArray2String(text));
            } else {
                addChunk(text, tree);
            }
            break;
        case 2:
            // An end without a start, or a repeated end, is ignored because finish has reset
            // mState.
            if (mState != 1)
                break;
            flush();
            StringBuilder page = new StringBuilder();
            AddHTMLHeaderStart(page, true);
            AddHTMLHeaderEnd(page);
            WordItem item = ClientState.getTranslatedItem();
            if (titleVisible && item != null && item.getWord() != null)
                page.append("<h3>").append(escape(item.getWord())).append("</h3>\n");
            // The header and optional title go before the body collected so far, giving header,
            // title, article, then the closing tags.
            sb = page.append(sb).append("\n</body></html>");
            finish();
            break;
        }
        return true;
    }

    protected void start() {
        if (progress != null)
            progress.start();
    }

    protected void finish() {
        htmlResult = sb.toString();
        result = translateTextForFlashCard.toString();
        mState = 0;
        if (progress != null)
            progress.finish();
    }

    protected void AddHTMLHeaderStart(StringBuilder sb, boolean fitWidth) {
        sb.append("<html><head><meta charset=\"utf-8\">");
        if (fitWidth)
            sb.append("<meta name=\"viewport\" content=\"width=device-width\">");
    }

    protected void AddHTMLHeaderEnd(StringBuilder sb) {
        sb.append("</head><body>\n");
    }

    private void addChunk(char[] text, sldTree tree) {
        TranslationBlock tb = new TranslationBlock(text, tree);
        int i = 0;
        // Linear search for an equal style: the first bold red chunk adds index 0, and a later
        // chunk with the same attributes reuses 0.
        while (i < styles.size() && !sameStyle(styles.get(i), tree))
            i++;
        if (i == styles.size())
            styles.add(tree);
        tb.tree = i;
        tb.isNewLine = isNextBlockAtNewLine;
        isNextBlockAtNewLine = false;
        // A trailing line break is kept back for the next block, so none ends the article.
        if (tb.lentext > 0 && tb.text[tb.lentext - 1] == '\n') {
            tb.lentext--;
            isNextBlockAtNewLine = true;
        }
        // An empty chunk is still kept when it carries a pending line break, so blank lines
        // survive.
        if (tb.lentext > 0 || tb.isNewLine)
            addBlock(tb);
    }

    private void addBlock(TranslationBlock tb) {
        if (tb.hasIllegalDudenChar()) {
            boolean newLine = tb.isNewLine;
            // The block is cut into up to three parts by the TranslationBlock(tb, pos)
            // constructor; empty parts are skipped and only the first non-empty one keeps the line
            // break.
            for (int pos = 0; pos < 3; pos++) {
                TranslationBlock part = new TranslationBlock(tb, pos);
                if (part.lentext <= 0)
                    continue;
                part.type = tb.type;
                // The middle part gets 0; the first part gets the index of the last DUDEN
                // character it holds, or -1 if none.
                part.dudenChar = pos == 1 ? 0 : -1;
                for (int i = 0; pos == 0 && i < part.lentext; i++)
                    if (part.text[i] == DUDEN)
                        part.dudenChar = i;
                part.isNewLine = newLine;
                newLine = false;
                // Each part goes through addBlock again, so it may be split further or merged into
                // the previous block.
                addBlock(part);
            }
            return;
        }
        TranslationBlock last = blocks.isEmpty() ? null : blocks.lastElement();
        // Merging only happens when canSpanTo allows it and neither side is a lone DUDEN
        // character; the merged text keeps last's style and line-break flag.
        if (last != null && !tb.isNewLine && tb.canSpanTo(last) && !isDuden(tb) && !isDuden(last)) {
            char[] t = new char[last.lentext + tb.lentext];
            System.arraycopy(last.text, 0, t, 0, last.lentext);
            System.arraycopy(tb.text, 0, t, last.lentext, tb.lentext);
            last.text = t;
            last.lentext = t.length;
        } else {
            blocks.add(tb);
        }
    }

    private static boolean isDuden(TranslationBlock tb) {
        return tb.lentext == 1 && tb.text[0] == DUDEN;
    }

    private static boolean sameStyle(sldTree a, sldTree b) {
        // Two chunks share a style only when all seven attributes match.
        return a.getLanguage() == b.getLanguage() && a.getColor() == b.getColor()
                && a.isBold() == b.isBold() && a.isItalic() == b.isItalic()
                && a.isUnderline() == b.isUnderline() && a.getFontSize() == b.getFontSize()
                && a.getLevel() == b.getLevel();
    }

    /** Writes the pending blocks into sb and the plain text. */
    private void flush() {
        for (TranslationBlock tb : blocks) {
            sldTree tree = styles.get(tb.tree);
            String s = new String(tb.text, 0, tb.lentext);
            // A line break before the first text is dropped, so the page never begins with a blank
            // line.
            if (tb.isNewLine && translateTextForFlashCard.length() > 0) {
                sb.append("<br>\n");
                translateTextForFlashCard.append('\n');
            }
            translateTextForFlashCard.append(s);
            if (tb.type == TranslationBlock.btPhonetic) {
                appendImage(s, tree);
                continue;
            }
            // Splits the text into runs of fallback and ordinary characters: with fallback "x",
            // "axxb" becomes text "a", image "xx", text "b". An empty string writes nothing.
            int from = 0;
            for (int i = 1; i <= s.length(); i++) {
                // The length test comes first so charAt is never called past the end.
                if (i == s.length() || isFallback(s.charAt(i)) != isFallback(s.charAt(from))) {
                    if (isFallback(s.charAt(from)))
                        appendImage(s.substring(from, i), tree);
                    else
                        appendText(s.substring(from, i), tree);
                    from = i;
                }
            }
        }
        blocks.removeAllElements();
    }

    private boolean isFallback(char c) {
        // fallback is stored lower-cased, so with fallback "q" both 'q' and 'Q' match, while
        // characters in fallbackSens match only in their given case.
        return fallback.indexOf(Character.toLowerCase(c)) >= 0 || fallbackSens.indexOf(c) >= 0;
    }

    private void appendText(String s, sldTree t) {
        // Closing tags are collected here in reverse order of opening and written after the text.
        StringBuilder close = new StringBuilder();
        if (t.getColor() != 0)
            open("font color=\"#" + String.format("%06x", t.getColor() & 0xFFFFFF) + "\"", close);
        if (t.isBold())
            open("b", close);
        if (t.isItalic())
            open("i", close);
        if (t.isUnderline())
            open("u", close);
        if (t.getFontSize() == TranslationBlock.bftLarge)
            open("big", close);
        else if (t.getFontSize() == TranslationBlock.bftSmall)
            open("small", close);
        if (t.getLevel() == TranslationBlock.btLevelSub)
            open("sub", close);
        else if (t.getLevel() == TranslationBlock.btLevelSuper)
            open("sup", close);
        // Text is escaped before line breaks become br tags, so the inserted tags are not escaped.
        sb.append(escape(s).replace("\n", "<br>\n")).append(close);
    }

    private void open(String tag, StringBuilder close) {
        sb.append('<').append(tag).append('>');
        // Prepending keeps tags nested, so bold and italic give <b><i>text</i></b>; only the first
        // word names the closing tag, so "font color=..." closes with </font>.
        close.insert(0, "</" + tag.split(" ")[0] + ">");
    }

    /** Draws the text with PhoneticRenderer and inlines it; plain text when no renderer exists. */
    private void appendImage(String s, sldTree t) {
        // The renderer is created on first use; if creation throws, the text is written as
        // ordinary styled text.
        PhoneticRenderer r = PhoneticRenderer.getRenderer();
        if (r == null) {
            try {
                PhoneticRenderer.createRenderer(context);
                r = PhoneticRenderer.getRenderer();
            } catch (RuntimeException e) {
                r = null;
            }
        }
        // Whitespace-only text is written as text rather than as an empty image.
        if (r == null || s.trim().length() == 0) {
            appendText(s, t);
            return;
        }
        SpannableString span = new SpannableString(s);
        // The alpha bits are forced to opaque so a colour given without alpha still draws visibly.
        span.setSpan(new ForegroundColorSpan(t.getColor() | 0xFF000000), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (t.isBold() || t.isItalic())
            span.setSpan(new StyleSpan((t.isBold() ? Typeface.BOLD : 0) | (t.isItalic() ? Typeface.ITALIC : 0)),
                    0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (t.isUnderline())
            span.setSpan(new UnderlineSpan(), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        float scale = r.getScale() > 0 ? r.getScale() : 1;
        // Base sizes are 20, 13 or 16 for large, small and normal text, multiplied by the scale.
        float size = t.getFontSize() == TranslationBlock.bftLarge ? 20 : t.getFontSize() == TranslationBlock.bftSmall ? 13 : 16;
        // Without a known web view width, 320 scaled units is the wrap width.
        int width = ClientState.getWebWidth() > 0 ? ClientState.getWebWidth() : (int) (320 * scale);
        // Each bitmap from the renderer becomes one inline image; the width attribute is divided
        // by the scale, so a 100-pixel bitmap at scale 2 is shown 50 wide, and alt holds the
        // escaped text.
        for (Bitmap b : r.renderText(span, size * scale, width))
            sb.append("<img style=\"vertical-align:middle\" width=\"").append(Math.round(b.getWidth() / scale))
                    .append("\" alt=\"").append(escape(s)).append("\" src=\"data:image/png;base64,")
                    .append(BitmapToStr(b)).append("\">");
    }

    public static String BitmapToStr(Bitmap bmp) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        // NO_WRAP keeps the encoded PNG on one line, as a data URI needs.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Text up to the first zero character. */
    public static String charArray2String(char[] text) {
        if (text == null)
            return "";
        int len = 0;
        // For {'a', 'b', 0, 'x'} the result is "ab"; without a zero the whole array is used.
        while (len < text.length && text[len] != 0)
            len++;
        return new String(text, 0, len);
    }

    private final class MetaHandler implements IMetaHandler {
        @Override
        public void startTag(String name, HashMap<String, String> attrs) {
            String dict = attrs.containsKey("dict") ? attrs.get("dict") : String.valueOf(dictId);
            String label = attrs.get("label");
            if (name.equals("link") && attrs.get("word") != null) {
                String word = attrs.get("word");
                // With a label the link targets that label, giving link:/dict?label=...; otherwise
                // it is dict:/dict, with ?lang=1 only when lang is "1".
                String href = label != null
                        ? "link:/" + dict + "?label=" + Uri.encode(label)
                        : "dict:/" + dict + ("1".equals(attrs.get("lang")) ? "?lang=1" : "");
                // WindowTranslate decodes the fragment twice.
                openAnchor(href + "#" + Uri.encode(Uri.encode(word)), word);
            } else if (name.equals("info") && attrs.get("name") != null) {
                openAnchor("info:/" + dict + (label != null ? "?label=" + Uri.encode(label) : "")
                        + "#" + Uri.encode(attrs.get("name")), attrs.get("name"));
            } else if (name.equals("sound") && attrs.get("id") != null) {
                // Sound anchors get a fixed symbol as their default text, since the tag carries no
                // label.
                openAnchor("sound:/" + dict + "?id=" + Uri.encode(attrs.get("id")), "\u266B");
            } else if (name.equals("label")) {
                // The name attribute is preferred; the label attribute is used only when name is
                // absent.
                String l = attrs.containsKey("name") ? attrs.get("name") : attrs.get("label");
                if (l != null)
                    sb.append("<a id=\"").append(escape(l)).append("\" name=\"").append(escape(l)).append("\"></a>");
            } else if (name.equals("img") && attrs.get("src") != null) {
                Dictionary d = getCurrentDict();
                IResourceProvider p = d != null ? d.getImageProvider() : null;
                if (p != null) {
                    // The image links to the same resource URI with its scheme changed to image;
                    // without an image provider the tag writes nothing.
                    Uri u = ResourceServer.getInstance(p).getResourceUri(attrs.get("src"), attrs.get("src"));
                    sb.append("<a href=\"").append(u.buildUpon().scheme("image").build()).append("\"><img src=\"").append(u).append("\"></a>");
                }
            } else if (name.equals("table")) {
                // The link's number is tables.size(), the index endTag gives this table when it
                // closes; tableStart is set after the link so the saved table excludes it.
                sb.append("<a href=\"table:/").append(tables.size()).append("\">\u229E</a>\n");
                tableStart = sb.length();
                sb.append("<table border=\"1\" cellspacing=\"0\">");
            } else if (name.equals("row")) {
                sb.append("<tr>");
            } else if (name.equals("cell")) {
                // A width attribute is copied into the cell escaped; without one a plain td is
                // written.
                sb.append(attrs.get("width") != null ? "<td width=\"" + escape(attrs.get("width")) + "\">" : "<td>");
            }
        }

        @Override
        public void endTag(String name) {
            if (name.equals("link") || name.equals("info") || name.equals("sound")) {
                // A closing tag with no open anchor writes nothing.
                if (anchorEnd < 0)
                    return;
                // If nothing was written inside the anchor, its default text is used: a link for
                // word "cat" closed at once shows "cat".
                if (sb.length() == anchorEnd)
                    sb.append(escape(anchorText));
                sb.append("</a>");
                anchorEnd = -1;
            } else if (name.equals("table") && tableStart >= 0) {
                sb.append("</table>\n");
                // The stored table runs from its start tag to the closing tag just written.
                tables.add(sb.substring(tableStart));
                tableStart = -1;
            } else if (name.equals("row")) {
                sb.append("</tr>\n");
                // Rows end lines and cells end with a space, so the plain-text copy keeps table
                // layout readable.
                translateTextForFlashCard.append('\n');
            } else if (name.equals("cell")) {
                sb.append("</td>");
                translateTextForFlashCard.append(' ');
            }
        }

        private void openAnchor(String href, String text) {
            sb.append("<a href=\"").append(escape(href)).append("\">");
            // anchorEnd marks where the anchor's content starts, so endTag can tell whether any
            // content followed.
            anchorEnd = sb.length();
            anchorText = text;
        }
    }

    public CharSequence getHtmlResult() {
        return htmlResult;
    }

    public CharSequence getResult() {
        return result;
    }

    /** The page of table number url (as the article's table: link gives it) of the last article. */
    public String getTableTranslation(String url) {
        int i;
        try {
            // A non-numeric number, as well as an out-of-range one, yields an empty string.
            i = Integer.parseInt(url);
        } catch (NumberFormatException e) {
            return "";
        }
        if (i < 0 || i >= tables.size())
            return "";
        StringBuilder page = new StringBuilder();
        // Table pages are built without the device-width viewport, unlike article pages.
        AddHTMLHeaderStart(page, false);
        AddHTMLHeaderEnd(page);
        return page.append(tables.get(i)).append("</body></html>").toString();
    }

    public void clear() {
        // After clear, getTableTranslation returns an empty string for every number until another
        // article stores new tables.
        blocks.removeAllElements();
        isNextBlockAtNewLine = true;
        htmlResult = result = "";
        tables.clear();
    }

    /** Characters drawn as images: fallback in either case, sensitive exactly as given. */
    public void setFallbackChars(String fallback, String sensitive) {
        // Lower-casing once here lets isFallback lower-case only the tested character.
        this.fallback = fallback != null ? fallback.toLowerCase() : "";
        this.fallbackSens = sensitive != null ? sensitive : "";
    }

    public void setTitleVisible(boolean visible) {
        titleVisible = visible;
    }

    public void setProgressHandler(ITranslationProgress progress) {
        this.progress = progress;
    }

    @Override
    public boolean getRegistrationData(int dictId, int[] data) {
        // Registration data is read and saved through RegistrationService; saving uses the
        // preferences obtained from this context.
        return RegistrationService.getRegistrationData(dictId, data);
    }

    @Override
    public void saveRegistrationData(int dictId, int[] data) {
        RegistrationService.getRegService(Start.getPreferences(context)).saveRegistrationData(dictId, data);
    }

    protected static boolean getRegistrationData(int dictId, int[] data, int[][] registrationData) {
        return RegistrationService.getRegistrationData(dictId, data, registrationData);
    }

    protected static int[][] setRegistrationData(int dictId, int[] data, int[][] registrationData) {
        return RegistrationService.setRegistrationData(dictId, data, registrationData);
    }
}
