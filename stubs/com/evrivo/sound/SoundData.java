// Stand-in for the outside sound engine (com.evrivo.sound), written for this project:
// one word's sound, 16-bit mono little-endian PCM at freq samples a second.
package com.evrivo.sound;

public class SoundData {
    public int freq;
    public byte[] data;

    public SoundData(int freq, byte[] data) {
        this.freq = freq;
        this.data = data;
    }
}
