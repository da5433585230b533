/*
 * Parses one markup tag string into a lowercase tag name plus an attribute map and reports it to
 * the handler set through setHandler, which must be set before parse is called. Null or empty
 * input, and input not starting with '<', is ignored. A closing tag goes straight to endTag. An
 * opening tag is scanned left to right: first the name, then an optional value bound to the name
 * itself, then name=value pairs and bare words. It ends with startTag, followed at once by endTag
 * for "label" tags and tags ending in "/>".
 */
package com.evrivo.collins.english_russian.gem;

import java.util.HashMap;

public class MetaParser {

    private IMetaHandler handler;

    public void parse(String src) {
        if (src == null || src.length() == 0 || src.charAt(0) != '<')
            return;
        final int length = src.length();
        // A closing tag is reported with the text between "</" and the first '>', or the end.
        if (src.charAt(1) == '/') {
            handler.endTag(src.substring(2, src.indexOf('>') != -1 ? src.indexOf('>') : length));
            return;
        }
        // The name runs from index 1 up to the first '=', whitespace or '>'. Because end is
        // pre-incremented it always takes at least one character, so "<b>" stops at index 2 and
        // gives "b".
        int pos = 1, end = pos;
        while (++end < length) {
            if (src.charAt(end) == '='
                    || Character.isWhitespace(src.charAt(end))
                    || src.charAt(end) == '>')
                break;
        }
        String tag = src.substring(pos, end).toLowerCase();
        pos = end;

        HashMap<String, String> attr = new HashMap<String, String>();
        char delim = '"';
        // A value right after the name is stored under the tag name itself. For "<color='red'>"
        // pos moves past '=' and the opening quote, end finds the matching quote, and the map gets
        // color -> red.
        if (pos < length && src.charAt(pos) == '=') {
            pos++;
            if (src.charAt(pos) == '\'')
                delim = '\'';
            pos++;
            end = src.indexOf(delim, pos);
            attr.put(tag, src.substring(pos, end));
            pos = end + 1;
        }
        // Computed from the whole string, so it does not depend on where the attribute scan stops.
        boolean needClose = tag.equalsIgnoreCase("label") || src.endsWith("/>");

        while (pos < length) {
            while (pos < length && Character.isWhitespace(src.charAt(pos)))
                pos++;
            if (pos >= length)
                break;
            // The name stops at whitespace, '=', '>' or '/'. Names are lowercased when stored, but
            // values keep their case.
            StringBuilder attrName = new StringBuilder();
            while (pos < length) {
                char ch = src.charAt(pos);
                if (Character.isWhitespace(ch) || ch == '=' || ch == '>'
                        || ch == '/')
                    break;
                pos++;
                attrName.append(ch);
            }
            if (pos < length && src.charAt(pos) == '=') {
                pos++;
                // Each value is closed by the quote that opens it.
                delim = src.charAt(pos) == '\'' ? '\'' : '"';
                pos++;
                end = src.indexOf(delim, pos);
                attr.put(attrName.toString().toLowerCase(),
                        src.substring(pos, end));
                pos = end + 1;
                continue;
            }
            // A bare word with no '=' becomes "width" in a "cell" tag. Otherwise its key is
            // numbered by the current map size, so "<p a b>" gives attribute0 -> a and attribute1
            // -> b.
            if (attrName.length() > 0)
                if (tag.equalsIgnoreCase("cell"))
                    attr.put("width", attrName.toString());
                else
                    attr.put("attribute" + attr.size(), attrName.toString()
                            .toLowerCase());
            // After a bare word one whitespace character lets the scan continue, while '>' or '/'
            // ends it.
            if (pos < length && Character.isWhitespace(src.charAt(pos)))
                pos++;
            else
                break;
        }
        handler.startTag(tag, attr);
        if (needClose)
            handler.endTag(tag);
    }

    public void setHandler(IMetaHandler handler) {
        this.handler = handler;
    }

    public IMetaHandler getHandler() {
        return handler;
    }
}
