// Stand-in for the outside sound engine (com.evrivo.sound), written for this project:
// a sound base read through the sldPRC that open() is handed. Records: "VERS" 0; "SNDH" 0, the
// header as the dictionary's (sldHeader) followed by the word count and each word (UTF) with its
// sample rate (int); "SNDW" i, word i's 16-bit mono little-endian PCM.
package com.evrivo.sound;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.IProtectedResource;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldResource;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;

public class SoundCore implements IProtectedResource {
    private sldPRC prc;
    private sldStr str = new sldStr();
    private String[] words = new String[0];
    private int[] rates;
    private int dictId, language;
    private final HashMap<Integer, String> texts = new HashMap<Integer, String>();

    public void open(String path, String name, sldTranslatorListener[] listeners, sldPRC prc)
            throws sldExceptionResource, sldExceptionStr {
        prc.open(path, name);
        this.prc = prc;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("SNDH", 0)));
            dictId = in.readInt();
            language = in.readInt();
            in.readInt();
            for (int n = in.readUnsignedShort(); n > 0; n--)
                texts.put(in.readUnsignedShort(), in.readUTF());
            words = new String[in.readInt()];
            rates = new int[words.length];
            for (int i = 0; i < words.length; i++) {
                words[i] = in.readUTF();
                rates[i] = in.readInt();
            }
        } catch (IOException e) {
            throw new sldExceptionStr("bad sound header");
        }
    }

    private byte[] read(String type, int index) throws sldExceptionResource {
        sldResource r = new sldResource();
        synchronized (prc) {
            prc.getResource(r, type, index);
        }
        return r.size == r.data.length ? r.data : Arrays.copyOf(r.data, r.size);
    }

    public void setStringHandler(sldStr handler) {
        if (handler != null)
            str = handler;
    }

    public boolean isInitialized() {
        return prc != null;
    }

    /** The index of the word under the dictionary's comparison, or -1. */
    public int findWord(String word) {
        char[] w = (word + "\0").toCharArray();
        for (int i = 0; i < words.length; i++)
            if (str.strWCMP((words[i] + "\0").toCharArray(), w) == 0)
                return i;
        return -1;
    }

    public SoundData getSoundData(int index) throws sldExceptionResource, IOException {
        if (index < 0 || index >= words.length)
            throw new sldExceptionResource(516);
        return new SoundData(rates[index], read("SNDW", index));
    }

    /** Writes word index as a WAV file whose PCM starts at byte 100, after a JUNK-padded header. */
    public void writeSoundData(int index, DataOutput out) throws IOException, sldExceptionResource {
        SoundData s = getSoundData(index);
        int junk = 100 - 52;
        out.writeBytes("RIFF");
        le(out, 100 - 8 + s.data.length, 4);
        out.writeBytes("WAVEfmt ");
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, s.freq, 4);
        le(out, s.freq * 2, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("JUNK");
        le(out, junk, 4);
        out.write(new byte[junk]);
        out.writeBytes("data");
        le(out, s.data.length, 4);
        out.write(s.data);
    }

    private static void le(DataOutput out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++)
            out.write(v >> (8 * i));
    }

    public IDictionaryInfo getInfo() {
        return new IDictionaryInfo() {
            public int getDictID() {
                return dictId;
            }

            public int getLanguageCode() {
                return language;
            }

            public int getPairLanguageCode() {
                return language;
            }

            public int getNumberOfWords() {
                return words.length;
            }

            public String getText(int languageCode, int textCode) {
                return texts.get(textCode);
            }
        };
    }

    public void close() throws sldExceptionResource {
        if (prc != null)
            prc.close();
    }
}
