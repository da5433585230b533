/*
 * Callback pair for named tags: startTag receives the tag's attributes as a name-to-value map, and
 * endTag receives the name alone.
 */
package com.evrivo.collins.english_russian.gem;

import java.util.HashMap;

public interface IMetaHandler {
    void startTag(String name, HashMap<String,String> attrs);
    void endTag(String name);
}
