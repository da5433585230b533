/*
 * Declares the sound-dictionary operations shared by a native-backed and a pure-Java
 * implementation: word lookup returning an int index, dictionary info, and sound extraction to a
 * file, as a SoundData object, or as raw bytes from a path.
 */
package com.evrivo.wrappers.sound;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.IProtectedResource;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldStr;
import com.evrivo.sound.SoundData;

import java.io.IOException;

public interface ISoundCore extends IProtectedResource 
    {
        void setStringHandler(sldStr strHandler);
        
        IDictionaryInfo getInfo();

        int findWord(String word) throws IOException;

        void writeSoundData(int word, String file) throws IOException, sldExceptionResource;
        SoundData getSoundData(int aWord) throws IOException, sldExceptionResource;

        byte[] getSoundStream(String RealPath) throws sldExceptionResource, IOException;
    }
