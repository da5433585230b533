/*
 * Wraps a single Java SoundCore, created with the object, and forwards nearly every call to it. On
 * top of that it adds equality with either another wrapper or a bare SoundCore. It also adds a
 * file-based writeSoundData that truncates the target and writes through the DataOutput overload.
 * Finally, getSoundStream reads a file from a fixed 100-byte offset without using the core.
 */
package com.evrivo.wrappers.sound;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldPRC;
import com.evrivo.engine.sldStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.SoundCore;
import com.evrivo.sound.SoundData;

import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JavaSoundCore implements ISoundCore
{    
    /**
     * Owned for the wrapper's whole life; open, close and all queries act on this one instance.
     */
    private SoundCore core = new SoundCore();

    @Override
    public void setStringHandler(sldStr stringManager) 
    {
        core.setStringHandler(stringManager);
    }
    
    public boolean equals(Object o)
    {
        // Two wrappers are equal when their cores are equal.
        if (o instanceof JavaSoundCore)
            return core.equals(((JavaSoundCore)o).core);
        // A bare SoundCore equal to the wrapped one also counts as equal.
        if (o instanceof SoundCore)
            return core.equals(o);
        return false;
    }

    public int hashCode()
    {
        // The core's own hash, since the wrapper equals a bare core equal to its core.
        return core.hashCode();
    }

    public void close() throws sldExceptionResource
    {
        core.close();
    }

    public int findWord(String aWord) throws IOException
    {        
        return core.findWord(aWord);
    }
    
    public IDictionaryInfo getInfo()
    {
        return core.getInfo();
    }

    public void initProtection()
    {
        core.initProtection();
    }

    public boolean isInitialized()
    {
        return core.isInitialized();
    }

    public void open(String aDictPath, String aDictName, sldTranslatorListener[] aListeners, sldPRC aPRCFile) throws sldExceptionResource, sldExceptionStr    
    {
        core.open(aDictPath, aDictName, aListeners, aPRCFile);
    }

    public boolean registerSerialNumber(String ASerialNumber, String APlatformStr)
    {
        return core.registerSerialNumber(ASerialNumber, APlatformStr);
    }

    /**
     * Any DataOutput sink works; the String overload passes a RandomAccessFile here.
     */
    public void writeSoundData(int aWord, DataOutput out) throws IOException, sldExceptionResource
    {
        core.writeSoundData(aWord, out);
    }

    public void writeSoundData(int aWord, String aDestFileName) throws IOException, sldExceptionResource
    {
        RandomAccessFile raDest = null;
        // Извлекаем данные:
        try
        {
            // Opened read-write and emptied first, so old content never trails the new data; the
            // file is closed even when writing throws.
            raDest = new RandomAccessFile(aDestFileName, "rw");
            raDest.setLength(0);
            writeSoundData(aWord, raDest);
        }
        finally
        {                    
            if (raDest != null)
                raDest.close();      
        }   
    }

    /**
     * Registration state is not saved here, while registerSerialNumber does go to the core.
     */
    public void saveRegistration() 
    {
        //ignore
    }

    public SoundData getSoundData(int aWord) throws sldExceptionResource, IOException 
    {
        return core.getSoundData(aWord);
    }

    public byte [] getSoundStream(String RealPath) throws sldExceptionResource, IOException 
    {
        File f = new File(RealPath);
        byte [] data;
        RandomAccessFile ra = new RandomAccessFile(f, "r");
        try
        {
            // Same layout as the native variant: the bytes from offset 100 to the end, so a
            // 300-byte file yields 200 bytes.
            ra.seek(100);
            data = new byte[(int)ra.length() - 100];
            ra.readFully(data);
        }
        finally
        {
            ra.close();
        }
        return data;
    }    
}
