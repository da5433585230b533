/*
 * Text tree node whose appearance follows the pressed flag. Pressed gives color 0xFF and italic;
 * not pressed gives 0 and no italic.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.sldTree;

public class MorphologyTree extends sldTree {
    public static final int DECODER_LANGUAGE_MORPHOLOGY_PRESSED    = 0x0A;
    public static final int DECODER_LANGUAGE_MORPHOLOGY_NO_PRESSED = 0x0B;

    private int color = 0;
    private int italic = 0;

    public MorphologyTree(boolean pressed) {
        super();
        if (pressed) {
            color = 0xFF;
            italic = 1;
        }
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public boolean isItalic() {
        return italic != 0;
    }

}
