// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// at most limit words within the given edit distance of a text, nearest first.
package com.evrivo.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TopFuzzyFilter extends ListFilter {
    public TopFuzzyFilter(IDictionary base, char[] text, int precision, int limit)
            throws sldExceptionResource, sldExceptionInternal {
        super(base);
        String t = text(text);
        final int n = base.getInfo().getNumberOfWords();
        final int[] dist = new int[n];
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            dist[i] = distance(word(i), t);
            if (dist[i] <= precision)
                list.add(i);
        }
        Collections.sort(list, new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return dist[a] != dist[b] ? dist[a] - dist[b] : a - b;
            }
        });
        setHits(new ArrayList<Integer>(list.subList(0, Math.min(limit, list.size()))));
    }
}
