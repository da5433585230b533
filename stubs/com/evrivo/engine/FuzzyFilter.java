// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the words within the given edit distance of a text, in list order.
package com.evrivo.engine;

import java.util.ArrayList;

public class FuzzyFilter extends ListFilter {
    public FuzzyFilter(IDictionary base, char[] text, int precision) throws sldExceptionResource, sldExceptionInternal {
        super(base);
        String t = text(text);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < base.getInfo().getNumberOfWords(); i++)
            if (distance(word(i), t) <= precision)
                list.add(i);
        setHits(list);
    }
}
