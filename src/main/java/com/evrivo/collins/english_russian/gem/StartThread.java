/*
 * Loads the native libraries, records in ClientState which bases are configured and whose .prc
 * files exist, then opens the dictionary, bundle, sound and morphology bases and wraps them in a
 * Bundle. The constructor only reads the file names from resources; run does the work, and
 * getBundle stays null until run finishes without error. The static dictPath is shared by all
 * check and open steps and is overwritten by each check, so every open call must follow the check
 * for the same base. isStartupErr collects failures from the storage check and from any open step.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.os.Environment;

import com.evrivo.engine.IProtectedResource;
import com.evrivo.engine.sldBundle;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldExceptionStr;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.morphology.jni.Native;

import java.io.File;

/**
 * Поток загрузки инфы
 */

public class StartThread{
    private boolean isStartupErr;
    private sldTranslatorListener[] translations;
    private Bundle bundle;
    private IProtectedResource[] protectionDict= new IProtectedResource[2];
    /**
     * Must equal the length of protectionDict, which holds the decoder and the bundle opener.
     */
    private static final int COUNT_PROTECT_DICT=2;// количество защищаемых баз
    private String modeOpen;
    private String pathBundle;
    private String baseId;
    private String[] fileBase= new String[2];// имена файлов словарной базы словоеда
    private String[] fileSoundBase= new String[2];// имена файлов звуковой базы словоеда
    private String[] fileMorphBase= new String[2];// имена файлов морфологической базы словоеда
    public Context evriVo ;// ссылка на активити
    /**
     * Last storage folder chosen by a check method; a later check for another base replaces it, so
     * callers read it right after their own check.
     */
    private static String dictPath;
    public String path;
    /**
     * Index 0 is the morphology library and index 1 the sound library, as used in
     * loadNativeLibraries.
     */
    private static String[] namesNative  = {"libslovoed-morpho-jni.so", "libslovoed-sound-jni.so"};

    public StartThread(Context activity,sldTranslatorListener[] trans){
        evriVo =activity;
        translations =trans;

        String fallback = activity.getString(R.string.shdd_fallback);
        String fallback_sens = activity.getString(R.string.shdd_fallback_sens);
        // Only listeners that are Translation instances get the fallback characters; other
        // listeners are left as given.
        for(sldTranslatorListener l :trans)if(l instanceof Translation)((Translation)l).setFallbackChars(fallback,fallback_sens);

        // определение имен файлов базы словоеда
        init();
    }
/*
* Функция инициализация частей базы
*
* */
    private void init(){
        fileBase[0]= evriVo.getString(R.string.shdd_id_dictonary_part1);
        fileBase[1]= evriVo.getString(R.string.shdd_id_dictonary_part2);
        fileSoundBase[0]= evriVo.getString(R.string.shdd_id_sound_part1);
        fileSoundBase[1]= evriVo.getString(R.string.shdd_id_sound_part2);
        fileMorphBase[0]= evriVo.getString(R.string.shdd_morph_id1);
        fileMorphBase[1]= evriVo.getString(R.string.shdd_morph_id2);
    }

    // установка флагов истинности наличия морфологии и звуков
    public void updateBaseStorageSettings(){
        // Sound counts as enabled when at least one of the two part names is non-empty, and
        // morphology likewise below.
        if (fileSoundBase[0].compareTo("")==0 && fileSoundBase[1].compareTo("")==0) ClientState.setSoundEnabled(false);
        else ClientState.setSoundEnabled(true);

        if (fileMorphBase[0].compareTo("")==0 && fileMorphBase[1].compareTo("")==0) ClientState.setMorphologyEnabled(false);
        else ClientState.setMorphologyEnabled(true);

        // Refreshes the Active flags and dictPath; it depends on the Enabled flags set just above.
        checkAllBase();// проверка существования файлов базы
    }

    public void run(){

        // --------------------загрузка нативных библиотек ---------------------------------
        loadNativeLibraries();

        // установка флагов истинности наличия морфологии и звуков
        updateBaseStorageSettings();

        //создание объекта открытия словарной базы словоеда
        sldDecoder decoder=new sldDecoder();
        sldBundle bundleOpener=new sldBundle();
        Sound sound=null;
        Morphology morphology=null;
        // Index 0 holds the decoder and index 1 the bundle opener, matching getProtectionDict.
        protectionDict[0]=decoder;
        protectionDict[1]=bundleOpener;

        ClientState.setCounterProtectionDict(COUNT_PROTECT_DICT);

        baseId=evriVo.getString(R.string.shdd_id_dictonary_part1);
        modeOpen=evriVo.getString(R.string.shdd_mode_read_base);
        pathBundle=evriVo.getString(R.string.shdd_id_bundle);
        isStartupErr=false;

        // When the card is needed but not mounted, isSdCardUnavailable has already set
        // isStartupErr, nothing is opened and bundle stays null.
        if (!isSdCardUnavailable()){
            try{
                // Открываем словарную базу
                if (openWordBase(decoder)) {
                    // Открываем бандлы
                    openBundleBase(bundleOpener);
                    // Открываем звуковую базу
                    sound=openSoundBase(decoder);
                    // открытие базы морфологии(опционально)
                    morphology=openMorphBase(decoder);
                } else {
                    // The dictionary parts are missing, so the optional bases are not opened
                    // either.
                    isStartupErr=true;
                }
            }
            catch(sldExceptionResource ex1){
                ex1.printStackTrace();
                isStartupErr=true;
            }
            catch (sldExceptionStr ex2){
                isStartupErr=true;
                ex2.printStackTrace();
            }
            catch(Exception exp){
                isStartupErr=true;
                exp.printStackTrace();
            }

            // Sound and morphology may be null here, since both are optional.
            if (!isStartupErr) {
                bundle=new Bundle(decoder,bundleOpener, sound,morphology);
            }
        }
    }

    /*
* Проверка доступности sd-карты
*
* */
    private boolean isSdCardUnavailable(){
        // проверка наличия и доступности карты, для случая считывания с нее данных
        if (ClientState.getDictionaryStorageType()==HardcodedConstants.USE_EXTERNAL_STORAGE){
            String state = Environment.getExternalStorageState();
            // A read-only mount is accepted because the bases are only read.
            if (state.equals(Environment.MEDIA_MOUNTED) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)){
            } else {
                // sdcard отсутствует или недоступна
                isStartupErr=true;
                return true;
            }
        }
        return false;
    }

    /*
* Открывание базы словоеда
*
* */
    private boolean openWordBase(sldDecoder decoder) throws Exception {
        // проверка наличия файлов словарной базы
        if (checkWordBase()) {
            if (modeOpen.startsWith("file://")) decoder.open(dictPath,baseId,translations,new sldPRCFile());
            else decoder.open(dictPath,baseId,translations,new sldPRCJar());
            return true;
        } else {
            // базовая порция пакетов отсутствует
            return false;
        }
    }

    /*
* Открывание bundle
*
* */
    private void openBundleBase(sldBundle bundleOpener) throws sldExceptionResource {
        // An empty bundle id means the build has no bundle, so the opener is left unopened.
        if (pathBundle.compareTo("")!=0){
            bundleOpener.open("",pathBundle,translations,new sldPRCBundle());
        }
    }


    /*
* Открывание звуковой базы
*
* */
    public Sound openSoundBase(sldDecoder decoder) throws Exception {
        checkSoundBase();
        // Runs after checkSoundBase so that dictPath points at the sound storage when Sound is
        // built; Sound then picks the JNI or Java sound core according to the flag set in
        // loadNativeLibraries.
        return  (ClientState.isSoundBaseActive())?new Sound(evriVo,dictPath,decoder,getTranslationListener()):null;// open sound
    }
    /*
* Открывание морфологической базы
*
* */
    public Morphology openMorphBase(sldDecoder decoder) throws Exception {
        checkMorphBase();
        // Three cases: morphology not configured gives null; configured with its files present
        // gives a Morphology with the translation listeners; configured but files missing gives
        // the two-argument Morphology.
        return  (ClientState.isMorphologyEnabled())?
                (ClientState.isMorphologyActive())?new Morphology(evriVo,dictPath,getTranslationListener())
                		:new Morphology(evriVo,dictPath)
                		:null; // opn morphology			

    }

    /*
* Проверка существования файлов словарной базы
*
* @return true - все нормально, false - базовая часть пакетов отсутствует
*/
    public boolean checkWordBase(){
        // Sets dictPath to the dictionary storage before checking the files, so openWordBase opens
        // from that folder.
        dictPath = getDicPath(evriVo.getApplicationContext(), ClientState.getDictionaryStorageType());
        ClientState.setDictionaryEnabled(CheckFile(fileBase));
        return ClientState.isDictionaryEnabled();
    }

    /*
* Проверка существования файлов морфологической базы
*
*/
    private void checkMorphBase(){
        // Skipped when morphology is not configured, leaving dictPath and the Active flag as they
        // were.
        if (ClientState.isMorphologyEnabled()){
            dictPath = getDicPath(evriVo.getApplicationContext(), ClientState.getMorphologyStorageType());
            ClientState.setMorphologyActive(CheckFile(fileMorphBase));
        }
    }

    /*
* Проверка существования файлов звуковой базы
*
*/
    private void checkSoundBase(){
        // Skipped when sound is not configured, leaving dictPath and the Active flag as they were.
        if (ClientState.isSoundEnabled()){
            dictPath = getDicPath(evriVo.getApplicationContext(), ClientState.getSoundStorageType());
            ClientState.setSoundActive(CheckFile(fileSoundBase));
        }
    }

/**
* Проверяет существование всех баз в хранилище
 */
private void checkAllBase(){
        checkWordBase();
        checkSoundBase();
        checkMorphBase();
    }

    /*
* Проверяет существование пакета в хранилище
*
* @return - существует ли пакет в определенном хранилище
*/
private boolean CheckFile( String[] base){
        // Builds names as dictPath/name.prc; for example dictPath "/data/files" and name "X" give
        // "/data/files/X.prc".
        File[] prcFile=new File[base.length];
        for(int i=0;i<prcFile.length;i++) prcFile[i] = new File(dictPath + "/" + base[i] + ".prc");
        for (int i=0; i<base.length;i++){
            // Empty names are skipped, so an array of empty names passes; any non-empty name whose
            // file is absent fails the check at once.
            if (base[i].compareTo("")!=0)if (!prcFile[i].exists()) return false;
        }
        return true;
    }
    /*
  * Вернуть путь хранения пакетов для определенного хранилища (1 - sd-карта, 2 - внутренняя память)
  *
  */
    public static String getDicPath(Context context, int location){
        // Stays null for a location that matches neither storage constant.
        String path = null;
        switch (location){
            case HardcodedConstants.USE_EXTERNAL_STORAGE:
                // External storage uses a fixed /sdcard folder named by a resource string.
                path = "/sdcard/" +context.getString(R.string.shdd_bernd_dictonary);
                break;
            case HardcodedConstants.USE_INTERNAL_STORAGE:
                path = context.getFilesDir().getAbsolutePath();
                break;
        }
        return path;
    }

    /*
* Загружает нативные библиотеки и запоминает, удалось ли это
*
*/
    private void loadNativeLibraries(){
        // Each library is loaded in its own try, so a missing morphology library does not stop the
        // sound library from loading.
        try{
            Native.load(evriVo.getApplicationInfo().nativeLibraryDir+"/"+namesNative[0]);
            ClientState.setMorphologyJNILoaded(true);
        } catch(UnsatisfiedLinkError ex){// библиотека отсутствует
            // Only UnsatisfiedLinkError is caught here; the flag records the absence so later code
            // can use non-native paths.
            ClientState.setMorphologyJNILoaded(false);
        } try{
            com.evrivo.sound.jni.Native.load(evriVo.getApplicationInfo().nativeLibraryDir+"/"+namesNative[1]);
            ClientState.setSoundJNILoaded(true);
        } catch(UnsatisfiedLinkError ex){ //библиотека отсутствует
            ClientState.setSoundJNILoaded(false);
        }
    }

    public boolean getStartupErr(){
        return isStartupErr;
    }
    /**
     * Lets callers override the result of run, for example to clear or force the error state.
     */
    public void setStartupErr(boolean state){
        isStartupErr=state;
    }

    public sldTranslatorListener[] getTranslationListener(){
        return translations;
    }
    /**
     * Valid indices are 0 and 1; the array is filled only once run has started.
     */
    public  IProtectedResource getProtectionDict(int index){
        return  protectionDict[index];
    }
    /**
     * Null until run completes with no startup error.
     */
    public Bundle getBundle(){
        return bundle;
    }
}
