/*
 * Serves sound dictionaries through two backends at once: a native handler answers word lookup and
 * dictionary info, while a Java SoundCore opened on the same path supplies sound data and
 * protection. open must run first, since it creates both, and the native open must succeed before
 * the Java core is built. Registration and string-handler calls are accepted and ignored. close
 * releases only the native handler.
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
import com.evrivo.sound.jni.Native;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class JNISoundCore implements ISoundCore 
{

    /**
     * Selectors passed to the native info query; getInt always sends them with language 0.
     */
    protected static final int WORD_COUNT = 200;
    protected static final int LANG_CODE = 201;
    protected static final int DICT_ID = 202;

    private Native handler;
    /**
     * Package-visible and null until open succeeds; writeSoundData, getSoundData and
     * initProtection all go through it.
     */
    SoundCore core;
    
    @Override
    public void setStringHandler(sldStr stringManager) 
    {
        //ignore
    }

    @Override
    public IDictionaryInfo getInfo() 
    {
        return new IDictionaryInfo() 
        {

            private int getInt(int what) 
            {                
                Object o = handler.getSoundInfo(0,  what);
                // A null reply reads as 0; any other reply is cast to Integer.
                return o != null ? ((Integer)o).intValue() : 0;
            }

            @Override
            public String getText (int lang, int what) 
            {         
                Object o = handler.getSoundInfo(lang, what);                
                // Non-string replies, including null, come back as null.
                return o instanceof String ? (String)o : null;
            }

            @Override
            public int getPairLanguageCode() 
            {
                // Pair language and language code share the LANG_CODE selector, so both return the
                // same value.
                return getInt(LANG_CODE);
            }

            @Override
            public int getNumberOfWords() 
            {
                return getInt(WORD_COUNT);
            }

            @Override
            public int getLanguageCode() 
            {
                return getInt(LANG_CODE);
            }

            @Override
            public int getDictID() 
            {
                return getInt(DICT_ID);
            }
        };
    }

    @Override
    public int findWord(String word) 
    {
        return handler.findWord(word);
    }

    @Override
    public void writeSoundData(int word, String file) throws IOException, sldExceptionResource 
    {
        RandomAccessFile ra = null;
        try
        {
            // Opened read-write and closed in finally even if writing fails; existing content is
            // truncated first.
            ra = new RandomAccessFile(file, "rw");
            ra.setLength(0);
            // The sound bytes come from the Java core, not from the native handler.
            core.writeSoundData(word, ra);
        }
        finally
        {
            if (ra != null)
                ra.close();
        }
    }

    @Override
    public void close() 
    {
        if (handler != null)
            handler.close();
    }

    @Override
    public void initProtection() 
    {   
        core.initProtection();
    }

    @Override
    public void open(String aDictPath, String aDictName, sldTranslatorListener[] aListeners, sldPRC aPRCFile) throws sldExceptionResource, sldExceptionStr 
    {
        if (handler == null)
            handler = new Native();
        // The dictionary name is passed twice; a nonzero result becomes resource exception 516,
        // and the Java core is then never created.
        int r = handler.open(aDictPath + "/", aDictName, aDictName);
        if (r != 0)
            throw new sldExceptionResource(516);
        core = new SoundCore();
        core.open(aDictPath, aDictName, aListeners, aPRCFile);
    }

    @Override
    public boolean registerSerialNumber(String ASerialNumber, String APlatformStr)
    {
        // Accepts any serial number without checking it.
        return true;
    }

    @Override
    public void saveRegistration() 
    {
        //ignore
    }

    @Override
    public SoundData getSoundData(int aWord) throws sldExceptionResource, IOException 
    {
        return core.getSoundData(aWord);
    }

    @Override
    public byte[] getSoundStream(String RealPath) throws sldExceptionResource, IOException 
    {
        File f = new File(RealPath);
        byte[] data;
        // Opened read-only; a missing path throws FileNotFoundException.
        RandomAccessFile ra = new RandomAccessFile(f, "r");    
        try
        {
            // The first 100 bytes are skipped, so a 1,100-byte file yields 1,000 bytes starting at
            // offset 100. A file under 100 bytes gives a negative array size and throws
            // NegativeArraySizeException.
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
