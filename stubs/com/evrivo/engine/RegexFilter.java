// Stand-in for the outside dictionary engine (com.evrivo.engine), written for this project:
// the words matching a mask, case-insensitive: * any run of characters, ? one character,
// | between alternatives; each match is confirmed by the IRegex.
package com.evrivo.engine;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class RegexFilter extends ListFilter {
    public RegexFilter(IDictionary base, char[] mask, IRegex regex) throws sldExceptionResource, sldExceptionInternal {
        super(base);
        StringBuilder re = new StringBuilder();
        for (String alt : new String(mask, 0, sldStr.strWLen(mask)).split("\\|")) {
            re.append(re.length() > 0 ? "|" : "").append("(?:");
            for (char c : alt.toCharArray())
                re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            re.append(')');
        }
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < base.getInfo().getNumberOfWords(); i++) {
            String w = word(i);
            if (p.matcher(w).matches() && regex.wordFound(sldStr.chars(w), w.length()))
                list.add(i);
        }
        setHits(list);
    }
}
