/*
 * Draws styled text with the bundled DejaVuSans font into bitmaps, one per laid-out line.
 * createRenderer must run before getRenderer returns anything other than null. It loads the font
 * only once but updates scale from the display density on every call. renderText lays the text out
 * at maxWidth, draws the whole layout into one bitmap, and then cuts out a bitmap for each line.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

public class PhoneticRenderer {
    
    private static PhoneticRenderer renderer;
    float scale;

    public static void createRenderer(Context ctx){
        if(renderer == null) {
            renderer = new PhoneticRenderer(Typeface.createFromAsset(ctx.getAssets(), "fonts/DejaVuSans.ttf"));
        }
        renderer.scale = ctx.getResources().getDisplayMetrics().density;
    }
    
    public float getScale() {
        return scale;
    }

    public static PhoneticRenderer getRenderer(){
        return renderer;
    }
    
    private Typeface font;
    
    private PhoneticRenderer(Typeface font) {
        this.font = font;
    }
    
    public List<Bitmap> renderText(Spannable text, float textSize, int maxWidth) {
        
        // Any UnderlineSpan in the text turns on the paint-wide underline flag, so the paint
        // underlines all of the text.
        UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
        int flags = Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG;
        if(spans != null && spans.length > 0) flags |= Paint.UNDERLINE_TEXT_FLAG ;
        TextPaint paint = new TextPaint(flags);
        paint.setTypeface(font);
        paint.setTextSize(textSize);
        // Lines wrap at maxWidth, with spacing multiplier 1.0 and no extra space, and include no
        // font padding.
        StaticLayout layout = new StaticLayout(text, paint, maxWidth, 
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
        List<Bitmap> list = new ArrayList<Bitmap>();
        Bitmap bitmap;
        int width = layout.getWidth(), height = layout.getHeight();
        // Empty text, or a zero layout size, returns an empty list.
        if( width > 0 && height > 0 ) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            layout.draw(canvas);
            int count = layout.getLineCount();
            for( int line = 0; line < count; line++ ){
                Rect lineBound = new Rect();
                layout.getLineBounds(line, lineBound);
                // Each slice is as wide as the line's drawn text, rounded up, so a line measuring
                // 40.2 pixels gives a 41-pixel-wide bitmap.
                width = (int) Math.ceil(layout.getLineMax(line));
                height = lineBound.height();
                if( width > 0 && height > 0 )
                    list.add(Bitmap.createBitmap(bitmap, lineBound.left, lineBound.top, width, height));
            }
            // The full-layout bitmap is freed after all the line slices have been made from it.
            bitmap.recycle();
        }
        return list;
    }


}
