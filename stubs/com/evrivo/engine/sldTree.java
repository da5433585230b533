// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the style of one article chunk. Language 0 first language, 1 second, 2 phonetics, 3 meta text.
package com.evrivo.engine;

public class sldTree {
    protected int language;
    protected int color;
    protected boolean bold;
    protected boolean italic;
    protected boolean underline;
    protected int fontSize;
    protected int level;

    public sldTree() {
    }

    public sldTree(int language, int color, boolean bold, boolean italic, boolean underline,
            int fontSize, int level) {
        this.language = language;
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
        this.fontSize = fontSize;
        this.level = level;
    }

    public int getLanguage() {
        return language;
    }

    public int getColor() {
        return color;
    }

    public boolean isBold() {
        return bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    /** 0 normal, 1 large, 2 small. */
    public int getFontSize() {
        return fontSize;
    }

    /** 0 normal, 1 subscript, 2 superscript. */
    public int getLevel() {
        return level;
    }
}
