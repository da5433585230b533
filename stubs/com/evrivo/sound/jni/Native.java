// Stand-in for the outside sound engine's native loader (com.evrivo.sound.jni), written for this
// project: no native library exists here, so load() fails and the app uses its Java sound core.
package com.evrivo.sound.jni;

public class Native {
    public static void load(String path) {
        throw new UnsatisfiedLinkError("no native sound library: " + path);
    }

    public native int open(String path, String name, String pairName);

    public native void close();

    public native int findWord(String word);

    public native Object getSoundInfo(int language, int what);
}
