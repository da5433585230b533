// Stand-in for the outside morphology engine's native loader (com.evrivo.morphology.jni), written
// for this project: no native library exists here, so load() fails and the app uses JavaMorphoData.
package com.evrivo.morphology.jni;

public class Native {
    public static void load(String path) {
        throw new UnsatisfiedLinkError("no native morphology library: " + path);
    }

    public native int open(String path, String name);

    public native void close();

    public native String[] getBaseForms(String word);

    public native int getHeaderInt(int index);

    public native String getInfo(int index);
}
