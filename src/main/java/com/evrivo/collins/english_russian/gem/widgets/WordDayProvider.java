/*
 * Keeps a home-screen widget showing one word and its translation. onUpdate only starts
 * UpdateService; its onCreate registers a media-mount receiver and runs init, which loads the
 * dictionaries through StartThread into a static Bundle, and each onStart builds RemoteViews and
 * pushes them to all widget instances. A card comes from the flash-card database when available,
 * otherwise from a random word of the default dictionary; a definition given as a "dict" URI is
 * translated on the spot. Any failure shows an error view whose tap opens Start.
 */
package com.evrivo.collins.english_russian.gem.widgets;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.text.SpannableStringBuilder;
import android.widget.RemoteViews;

import com.evrivo.collins.english_russian.gem.Bundle;
import com.evrivo.collins.english_russian.gem.ClientState;
import com.evrivo.collins.english_russian.gem.Dictionary;
import com.evrivo.collins.english_russian.gem.R;
import com.evrivo.collins.english_russian.gem.Start;
import com.evrivo.collins.english_russian.gem.StartThread;
import com.evrivo.collins.english_russian.gem.Translation;
import com.evrivo.engine.sldTranslatorListener;
import com.evrivo.flash.CardFact;
import com.evrivo.flash.TranslatorToText;
import com.evrivo.flash.WrappersActionDB;

import java.net.URLDecoder;
import java.util.Random;

public class WordDayProvider extends AppWidgetProvider
{

    
    /**
     * Used both as the key of the click intent's extra and as the first argument to
     * Start.createWordUri; the same text is the only URI scheme buildUpdate accepts for a
     * definition.
     */
    public static final String WORD = "dict";
    public static final String PACKAGE = "com.evrivo.collins.english_russian.gem";
    public static final int MAX_WORD = 100;
    /**
     * Static so buildUpdate can show the error text; it is loaded from resources in init.
     */
    private static String errorMsg;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // The appWidgetIds are not passed on: the service refreshes every instance of this
        // provider at once through its ComponentName.
        context.startService(new Intent(context, UpdateService.class)); 
    }
    
    public static class UpdateService extends Service
    {
        /**
         * Static, so it is shared by all service instances; onStart re-runs init only while it is
         * null.
         */
        private static Bundle bundle;
        private static Bitmap bmp;
    
        private TranslatorToText instance;
        private sldTranslatorListener[] translations;
        private SpannableStringBuilder defSpanned;
        private float scale;
        /**
         * False from init until buildUpdate works from a bundle; the media-mount receiver restarts
         * the service only while it is false.
         */
        private boolean isRunning;
        
        private BroadcastReceiver mSDCardMountEventReceiver = null;
        
        @Override
        public void onCreate()
        {
            super.onCreate();
            registerExternalStorageListener();
            init();
        }
        
        private void init()
        {
            isRunning = false;
            scale =  getResources().getDisplayMetrics().density;
            // The same translator fills all three listener slots handed to StartThread, and
            // buildUpdate later reads translated text back from it.
            instance = TranslatorToText.getInstance(this, MAX_WORD);
            translations = new sldTranslatorListener[3];
            translations[0] = instance;
            translations[1] = instance;
            translations[2] = instance;
            String fallback = getString(R.string.shdd_fallback);
            String fallbackSens = getString(R.string.shdd_fallback_sens);
            for(sldTranslatorListener l: translations)
            {
                if(l instanceof TranslatorToText)
                    ((Translation)l).setFallbackChars(fallback, fallbackSens);
            }
            // Client state is read from the stored preferences only when ClientState.isLaunch() is
            // false; otherwise ClientState is left as it is.
            if (!ClientState.isLaunch())
                ClientState.loadFromXml(Start.getPreferences(this));
            StartThread source = new StartThread(this, translations);
            // run() is a direct call, so loading finishes on this thread before getBundle is read;
            // a null bundle makes buildUpdate show the error view.
            source.run();
            bundle = source.getBundle();
            
            errorMsg = getString(R.string.shdd_widget_error_msg);
            bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
            // The icon is scaled to 30 density-independent pixels square, e.g. 60 by 60 pixels at
            // density 2.0.
            bmp = Bitmap.createScaledBitmap(bmp, (int)(scale * 30), (int)(scale * 30), true); 
        }
        
        @Override
        public void onStart(Intent intent, int startId)
        {
            // Retries the load when the shared bundle is still null; init also reloads the error
            // text and the icon.
            if (bundle == null)
            {
                init();
            }
            
            RemoteViews updateViews = buildUpdate(this);
            
            ComponentName thisWidget = new ComponentName(this, WordDayProvider.class);
            
            AppWidgetManager manager = AppWidgetManager.getInstance(this);
            // Pushing by ComponentName replaces the views of every placed instance of this widget.
            manager.updateAppWidget(thisWidget, updateViews);
        }
        
        public RemoteViews buildUpdate(Context context)
        {
            RemoteViews views;
            if (bundle == null)
            {
                views = buildWrongRemoteView(context,errorMsg);
            }
            else
            {
                isRunning = true;
                int id1 = 0;
                int id2 = 0;
                // The default dictionary's id and, when it has one, its pair's id (else 0) scope
                // every flash-card query below.
                Dictionary dict = bundle.getDefault();
                id1 = dict.getId(); 
                if (dict.hasPair())
                {
                    id2 = dict.getPair().getId();
                }

                CardFact.EntryItem exp = null;
                CardFact.EntryItem def = null;
                boolean error = false;
                CardFact card = null;
                // The database wrapper is set up on each build, before any count or card query.
                WrappersActionDB.createInstance(this);
                // Cards come from the flash-card database only when Start.checkFlashPackage
                // approves and the database holds facts; otherwise a random dictionary word is
                // used.
                if (Start.checkFlashPackage(this))
                {
                    if (WrappersActionDB.getCountFact() > 0)
                    {
                        // Priority: a new card due today, then a hard card due today, then any new
                        // card, then any hard card, and a random dictionary word only when all
                        // four counts are zero.
                        if (WrappersActionDB.getCountForRandomNewCardToDay(id1, id2) > 0)
                        {
                            card = WrappersActionDB.getRandomNewCardToDay(id1, id2);
                        }
                        else if (WrappersActionDB.getCountForRandomHardCardToDay(id1, id2) > 0)
                        {
                            card = WrappersActionDB.getRandomHardCardToDay(id1, id2);
                        }
                        else if (WrappersActionDB.getCountForRandonNewCardTotal(id1, id2) > 0)
                        {
                            card = WrappersActionDB.getRandomNewCard(id1, id2);
                        }
                        else if (WrappersActionDB.getCountForRandomHardCardTotal(id1, id2) > 0)
                        {
                            card = WrappersActionDB.getRandomHardCard(id1, id2);
                        }
                        else
                        {
                            card = getRandomCardFromDictionary();
                        }
                    }
                    else
                    {
                        card = getRandomCardFromDictionary();
                    }
                }
                else
                {
                    card = getRandomCardFromDictionary();
                }

                // A null card, for example when the random word could not be read, shows the error
                // view instead.
                if (card == null)
                {
                    error = true;
                }
                else
                {
                    exp = card.getExpr();
                    def = card.getDefinition();
                    if (!def.isPlainText())
                    {
                        Uri textUri = def.getTextUri();
                        // A non-plain definition must carry a URI with scheme "dict"; anything
                        // else is treated as an error.
                        if(textUri == null ||
                           !"dict".equals(textUri.getScheme()))
                        {
                            error = true; // notify error
                        }
                        else
                        {
                            
                            // For a URI whose path ends in "/3" with query "id=42&state=1" and
                            // fragment "run", dictionary 3 is used, its filter state set to 1, and
                            // word 42 translated unless an exact lookup of "run" finds another
                            // index.
                            int dictId = Integer.parseInt(textUri.getLastPathSegment());
                            int wordId = Integer.parseInt(textUri.getQueryParameter("id"));
                            Dictionary dictionary = bundle.get(dictId);
                            try
                            {
                                // A missing or non-numeric state makes parseInt throw, which is
                                // ignored, so the dictionary keeps its current filter.
                                int filterState = Integer.parseInt(textUri.getQueryParameter("state"));
                                dictionary.setFilterState(filterState);
                            }
                            catch (Exception e) { /* nothing */ }
                            String word = textUri.getFragment();
                            int tempIndex = -1;
                            if(word != null)
                                tempIndex = dictionary.getWordExactId(URLDecoder.decode(word));
                            // An exact match on the decoded word overrides the stored index, while
                            // -1 keeps the index from the query.
                            if(tempIndex != -1)
                            {
                                wordId = tempIndex;
                            }
                            try
                            {
                                // The text is read from the shared TranslatorToText right after
                                // translateWord; an exception in either step shows the error view.
                                dictionary.translateWord(wordId);
                                defSpanned = instance.getTranslationText();
                            }
                            catch(Exception e)
                            {
                                e.printStackTrace();
                                error = true; // notify error            
                            }
                        }
                    }
                    else
                    {
                        // Plain-text definitions are shown as they are, without a lookup.
                        defSpanned = new SpannableStringBuilder(def.getText());
                    }
                }
                if (error)
                {
                    views = buildWrongRemoteView(context,errorMsg);
                }
                else
                {
                    views = buildGoodRemoteView(context, exp, def, defSpanned);
                }
            }          
            return (views);
        }
        
        /**
         * Fills the word layout with the expression as title, the translated definition and the
         * scaled icon, and makes the whole widget clickable.
         */
        private RemoteViews buildGoodRemoteView(Context context, CardFact.EntryItem exp, CardFact.EntryItem def, SpannableStringBuilder defSpann)
        {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_word);
            
            updateViews.setTextViewText(R.id.word_title, exp.getText());
            updateViews.setTextViewText(R.id.definition, defSpann);
            updateViews.setImageViewBitmap(R.id.icon, bmp);
            
            // The click hands over the word and its URI under the "dict" extra; a plain-text
            // definition has no URI and hands over an empty one.
            final String[] dict = new String[] {exp.getText(), def.getTextUri() != null ? def.getTextUri().toString() : ""};
            
            Intent defineIntent = new Intent(PACKAGE);
            defineIntent.putExtra(WORD, dict);
            
            // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
            // reused with its extras replaced, so a click always carries the latest word.
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            updateViews.setOnClickPendingIntent(R.id.widget, pendingIntent);
            
            return updateViews;
        }
        
        /**
         * Shown whenever no card or translation could be produced; tapping the message opens Start
         * directly.
         */
        private RemoteViews buildWrongRemoteView(Context context,String errorMessage)
        {
            RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_message);
            updateViews.setTextViewText(R.id.message, errorMessage);
            
            Intent defineIntent = new Intent(this, Start.class);
            
            PendingIntent pendingIntent = PendingIntent.getActivity(context,
                    0, defineIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            updateViews.setOnClickPendingIntent(R.id.message, pendingIntent);
            
            return updateViews;
        }
        
        private CardFact getRandomCardFromDictionary() 
        {
            CardFact fact = null;
            if (bundle != null)
            {
                // nextInt(n) returns 0 to n-1, e.g. 0 to 4999 for 5000 words; a dictionary with no
                // words makes it throw.
                Random random = new Random(System.currentTimeMillis());
                int indexForTranslation =  Math.abs(random.nextInt(bundle.getDefault().getNumberOfWords()));
                String word;
                try 
                {
                    word = bundle.getDefault().getWord(indexForTranslation);
                } 
                catch (Exception e) 
                {
                    return null;
                }
                // The definition is built from a word URI made by Start.createWordUri for the
                // default dictionary and the chosen index.
                fact = new CardFact( new CardFact.EntryItem(word),
                                   new CardFact.EntryItem(Start.createWordUri(WORD, bundle.getDefault().getId(), indexForTranslation),null), 0);
            }
            return fact;
        }
        
        @Override
        public void onDestroy()
        {
            super.onDestroy();
            // Releases the shared bundle and the media-mount receiver registered in onCreate.
            if (bundle != null)
            {
                bundle.close();
            }
            if (mSDCardMountEventReceiver != null)
            {
                unregisterReceiver(mSDCardMountEventReceiver);
                mSDCardMountEventReceiver = null;
            }
        }
        
        @Override
        public IBinder onBind(Intent intent)
        {
            return null;
        }
        
        private void registerExternalStorageListener()
        {
            if (mSDCardMountEventReceiver == null)
            {
                mSDCardMountEventReceiver = new BroadcastReceiver()
                {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        // A storage mount restarts the service only while this instance has not
                        // yet built a widget from a bundle.
                        if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED))
                            if(!isRunning)
                                context.startService(new Intent(context, UpdateService.class));
                    }
                };
                IntentFilter iFilter = new IntentFilter();
                iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
                // Media broadcasts carry a file-scheme data URI, and a filter without a data
                // scheme would not match them.
                iFilter.addDataScheme("file");
                registerReceiver(mSDCardMountEventReceiver, iFilter);
            }
        }
    }
}
