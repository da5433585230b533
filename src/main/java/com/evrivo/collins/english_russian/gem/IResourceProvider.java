/*
 * Supplies named resources as streams, reports whether it may be called from several threads, and
 * gives its MIME type.
 */
package com.evrivo.collins.english_russian.gem;

import java.io.InputStream;

public interface IResourceProvider {
    InputStream getResourceAsStream(String name);
    boolean isThreadSafe();
    String getMimeType();
}
