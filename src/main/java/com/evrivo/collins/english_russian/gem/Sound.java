package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import com.evrivo.engine.IDictionary;
import com.evrivo.engine.IPairDictionary;
import com.evrivo.engine.sldDecoder;
import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.sound.SoundData;
import com.evrivo.wrappers.sound.ISoundCore;
import com.evrivo.wrappers.sound.JNISoundCore;
import com.evrivo.wrappers.sound.JavaSoundCore;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Класс представляющий управление звуком
 */


public class Sound {
    /**
     * One Player is shared by every Sound instance; it is created lazily in getPlayer and never
     * replaced.
     */
    private static Player player;
    private final static String CACHE = "/soundCache";
    private final static int POOL_SIZE = 10;
    private SoundBase mSound;
    private String path;
    private static File dir;
    /**
     * The pool is static, so all Sound instances share one eviction order and one limit of
     * POOL_SIZE files.
     */
    private static ArrayList<File> fileStored=new ArrayList();
    private String pathBase;
    private String base1;
    private String base2;

    /**
     * Конструктор
     * @param aContext текущий контекст
     * @param path путь к базе звука
     * @param decoder базовый декодер
     * @param trans плагины преобразования тегов базы
     * @throws Exception при неудачной инициализации SoundBase
     */
    public Sound(Context aContext,String path,sldDecoder decoder,sldTranslatorListener[] trans) throws Exception {
        pathBase=path;
        init(aContext,trans,decoder);
    }

    /**
     * Функция инициализации звука
     * @param aContext текущий контекст
     * @param trans плагины преобразования тегов базы
     * @param decoder базовый декодер
     * @throws Exception при неудачной инициализации звука
     */
    private void init(Context aContext,sldTranslatorListener[] trans,sldDecoder decoder) throws Exception
    {
        base1= aContext.getString(R.string.shdd_id_sound_part1);
        base2= aContext.getString(R.string.shdd_id_sound_part2);
        mSound=new SoundBase();
        // The main SoundBase opens the first part and passes a fresh SoundBase as its pair, which
        // opens the second part when the decoder is a pair dictionary.
        mSound.open(decoder,pathBase,base1,base2,new SoundBase(),trans,true);
        path=aContext.getCacheDir().getAbsolutePath()+CACHE;
        dir=new File(path);

        // The cache directory must exist before any sound file is written; a failed mkdirs aborts
        // construction.
        if((!dir.exists())&&(!dir.mkdirs())) throw new Exception();
    }

    /**
     * Функция получения класса звука базы
     * @return возвращает класс звука базы
     */
    public SoundBase getSoundBase()
    {
        return mSound;
    }

    /**
     * Очищает кеш звука
     */
    public void clearSoundCache()
    {
        ResourseApp.clearCache(dir);
        // The pool is emptied after the files are deleted, so no entry points at a missing file.
        fileStored.clear();
    }

    /**
     * Кеширует файлы, помещает в пулл - проверяет, удаляет
     * @param file файл для кеширования
     */
    private void cacheSoundFile(File file)
    {
        // A file already in the pool keeps its place, so eviction follows first-write order and
        // ignores later use.
        if (!fileStored.contains(file))//если файла нет в кеше
        {
            fileStored.add(file);//добавляем файл в "файловый пулл"
            // The pool can hold POOL_SIZE + 1 entries for a moment; the oldest is dropped only
            // when delete succeeds. If delete fails, the list keeps growing past the limit.
            if(fileStored.size()>POOL_SIZE){//если пулл полон
                if(fileStored.get(0).delete()){//удаляем первый файл
                    fileStored.remove(0);// убираем удалённый файл из пулла
                }
            }
        }
    }

    /**
     * Получение проигрывальщика звука
     * @param ctx текущий контекст
     * @return класс воспроизведения  звука
     */
    public static  Player getPlayer(Context ctx)
    {
        if (player == null) player = new Player(ctx);
        return player;
    }

    public class SoundBase{
        private ISoundCore sound;
        private String baseId;
        private SoundBase pairSound;

        /**
         * Конструктор
         */
        public SoundBase()
        {
            // The native core is used only when its library loaded at startup; otherwise the Java
            // core is used.
            sound =(ClientState.isSoundJNILoaded())? new JNISoundCore(): new JavaSoundCore();
        }

        /**
         * Открытие базы отдельными частями
         * @param decoder базовый декодер
         * @param path путь к базе
         * @param id1 первый файл базы
         * @param id2 второй файл базы
         * @param pair пара базы
         * @param trans плагины преобразования тегов базы
         * @param isOpenPair флаг открытия пары базы (если false игнорируется определение пары базы)
         */
        private void open(IDictionary decoder,String path, String id1, String id2, SoundBase pair, sldTranslatorListener[] trans,boolean isOpenPair)
        {
            try{
                baseId=id1;
                pairSound=pair;
                // An empty part id means this base has no sound, and isActive then returns false.
                if (id1.compareTo("")!=0){
                    sound.open(path,id1,trans,new sldPRCFile());
                    sound.setStringHandler(decoder.getStringManager());
                }
                else sound=null;

                // isOpenPair is false for the pair, so opening the pair never recurses further.
                // The pair gets id2 as its first part and "" as its second, and points back at
                // this base.
                if ((isOpenPair)&&(decoder instanceof IPairDictionary))
                    pairSound.open(((IPairDictionary) decoder).getPair(),path,id2,"",this,trans,false);
            }
            catch (sldException ex)
            {
                // A failed open leaves this base inactive instead of passing the exception up.
                sound=null;
                ex.printStackTrace();
            }
        }

        /**
         * Возвращает флаг активности звуковой базы
         * @return возвращает флаг активности звуковой базы
         */
        public boolean isActive()
        {
            if (sound==null) return false;
            return true;
        }

        /**
         * Получение звукового ядра
         * @return возвращает звуковое ядро
         */
        public ISoundCore getSoundCore(){ return sound;}

        /**
         * Возвращает пару базы
         * @return пара базы
         */
        public SoundBase getPair() {return pairSound;}

        /**
         * Информирует о режиме кеширования
         * @param word_id id слова для которого проверяется закешировано ли его звучание
         * @return был ли мы записаны в кеш
         */
        public synchronized boolean isCached(int word_id)
        {
            File file=getFile(word_id);
            // Files stay on disk until they are evicted from the pool or the cache is cleared, so
            // this reflects the last write.
            return file.exists();
        }

        /**
         * Записывает файл звука слова
         * @param word_id id требуемого для звучания слова
         * @return возвращает <CODE>File</CODE> co звучанием слова
         * @throws Exception
         */
        public synchronized File writeSound(int word_id) throws Exception
        {
            File file=getFile(word_id);
            // An existing file is reused, and writeSoundData is called only for ids that have no
            // file yet.
            if (!file.exists()) writeWord(word_id,file);
            try {
                while (!file.exists()) Thread.sleep(50); // ждём, пока появится файл
            } catch (InterruptedException ex) {}
            cacheSoundFile(file);
            return file;
        }

        /**
         * Возвращает <CODE>File</CODE> запрашиваемого слова
         * @param word_id id требуемого для звучания слова
         * @return возвращает <CODE>File</CODE> co звучанием слова
         */
        private File getFile(int word_id )
        {
            // The name joins the base id and the word id, for example "<baseId>_42.wav", so two
            // bases never share a cache file for the same word id.
            return new File(path+ "/" + baseId + "_" + word_id +".wav");
        }
        /**
         * Кеширует звучание слова в памяти телефона
         * @param part_word_id id для которого кеширулется звучание
         * @param file <Code>File</Code> в который кеширулется звучание слова
         * @throws Exception
         */
        public void writeWord(int part_word_id,File file)throws Exception{
            sound.writeSoundData(part_word_id,file.getAbsolutePath());
        }

        /**
         * Получение данных звука для воспроизведения
         * @param word_id id слова
         * @return данные звука
         * @throws sldExceptionResource
         * @throws IOException
         */
        public SoundData getSoundData(int word_id) throws sldExceptionResource, IOException {
            return sound.getSoundData(word_id);
        }

        public byte[] getSoundStream(File file) throws sldExceptionResource, IOException {
            return sound.getSoundStream(file.getAbsolutePath());
        }
    }

    /**
     * Класс управления воспроизведения звука
     */
    public static class Player
    {
        private MediaPlayer mediaPlayer;
        private int streamVolume;
        private AudioManager mAudioManager;
        private AudioTrack audioTrack;

        /**
         * Конструктор
         * @param ctx контекст сервиса
         */
        private Player (Context ctx)
        {
            mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }

        /**
         * Функция воспроизведения из потока слова
         * @param data поток
         * @param sampleRate частота дискретизации
         */
        public void play(byte[] data, int sampleRate)
        {
            if (data!=null) //формируем поток и записываем его в Audiotrack
            {
                // In static mode the buffer size equals the data length, so the whole clip is
                // written at once before play. Samples are mono 16-bit PCM. The previous track is
                // released first.
                if (audioTrack != null) audioTrack.release();
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, data.length, AudioTrack.MODE_STATIC);
                audioTrack.setStereoVolume(1.0f,1.0f);
                audioTrack.write(data, 0, data.length);
                audioTrack.play();
            }
        }


        /**
         * Метод, воспроизводящий звук через MediaPlayer
         * @param _ctx контекст, нужен для источника типа <code>Uri</code>
         * @param _src в качестве источника может быть использован <code>FileDescriptor</code>, <code>Uri</code>, либо путь в качестве <code>String</code>
         * @param _listener слушатель окончания воспроизведения, может быть <code>null</code>
         */
        public void play(Context _ctx, Object _src, MediaPlayer.OnCompletionListener _listener) throws Exception {
            if (_src!=null) {
                // The old player is released only when it has stopped; while it is still playing,
                // the new request is dropped.
                if (mediaPlayer != null) { // если в прошлый раз был запущен, остановим, доиграть в любом случае не получится
                    try {
                        if (mediaPlayer.isPlaying()) return;
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    catch (IllegalStateException e) {}
                }
                // A new MediaPlayer is used for each source, since a released player cannot be
                // reused.
                mediaPlayer = new MediaPlayer();
                if (mediaPlayer != null)
                {
                    // Full gain: the music stream's own volume applies on top of it.
                    mediaPlayer.setVolume(1.0f, 1.0f);
                    if (_src instanceof FileDescriptor) // _src - файл
                        mediaPlayer.setDataSource((FileDescriptor)_src);
                    else if (_src instanceof Uri) // _src - url
                        mediaPlayer.setDataSource(_ctx, (Uri)_src);
                    else
                        mediaPlayer.setDataSource(_src.toString()); // путь или url в виде строки
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                                          public void onPrepared(MediaPlayer mp) {
                                                              mp.start();
                                                          }
                                                      }
                    );
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                                            public void onCompletion(MediaPlayer mp) {
                                                                onCompletionImpl(mp);
                                                                if (_listener != null) _listener.onCompletion(mp);
                                                            }
                                                        }
                    );
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                                       public boolean onError(MediaPlayer mp, int what, int extra) {
                                                           onCompletionImpl(mp);
                                                           if (_listener != null) _listener.onCompletion(mp);
                                                           // Returning true marks the error as handled, so
                                                           // MediaPlayer does not also call onCompletion.
                                                           return true; // внедрено чтобы не вызывалась событие OnCompletion
                                                       }
                                                   }
                    );

                    // prepare() is synchronous, so onPrepared runs and starts playback before this
                    // call returns.
                    mediaPlayer.prepare();
                }
            }
        }

        protected void onCompletionImpl(MediaPlayer _mp) {
            if (_mp != null)
                try {
                    _mp.stop();
                    _mp.release();
                }
                catch (IllegalStateException ex) {
                    Log.w("MediaPlayer", "MediaPlayer IllegalStateException: "+ex);
                }
        }
    }
}
