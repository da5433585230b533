/*
 * Runs a bound Android service that gives other apps dictionary translations and sound data
 * through two binder interfaces, picked in onBind by the intent action. onCreate loads client
 * state, opens the dictionary bundle into a static field that every binder call and the handler
 * read, and then attaches a handler to a background HandlerThread started in the constructor. A
 * translation request is a content URI: its last path segment is the dictionary id, optional state
 * and id query parameters follow, and the word sits in the fragment. Results are cached per URI as
 * an HTML and plain-text pair. translateCache moves the work to the handler thread, which
 * translates and then tells every registered callback that it finished.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.WindowManager;

import com.paragon.Iservice.IRemoteService;
import com.paragon.Iservice.IRemoteServiceCallback;
import com.paragon.Iservice.IEvrivoService;
import com.evrivo.engine.sldTranslatorListener;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

public class RemoteEvriVoService extends Service {
	/**
	 * Shared by all instances: maps a translation URI to a two-element array with the HTML result
	 * at index 0 and the plain result at index 1.
	 */
	static private HashMap<Uri, CharSequence[]> cacheDictionary = new HashMap<Uri, CharSequence[]>();
	
	/**
	 * Clients registered through the IRemoteService binder; the handler notifies them when a cache
	 * request completes.
	 */
	final RemoteCallbackList<IRemoteServiceCallback> mCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
	
	/**
	 * doTranslate removes one entry whenever an insertion takes the size past 20, so after each
	 * insertion the cache holds at most 20 entries.
	 */
	private final static int COUNT_CACHE =20;
	/**
	 * Message codes for ServiceHandler: DO_CACHE translates translateUri, TRANSLATE_FINISH
	 * notifies callbacks, and DO_SOUND writes a sound file described by the message data.
	 */
	private final static int DO_CACHE =1;
	private final static int TRANSLATE_FINISH =2;
	private final static int DO_SOUND =3;
	/**
	 * Null until doInit opens a bundle, and null again if StartThread yields none; doInit closes
	 * the previous bundle when it replaces it, and onDestroy closes the current one.
	 */
	private static Bundle bundle;
	
	private TranslatorFlashCards instance;	  
	private sldTranslatorListener translations[];
	
	/**
	 * Handoff slot that the DO_CACHE handler reads when it runs, so it holds whichever URI
	 * translateCache stored last.
	 */
	private Uri translateUri;
	
	
	/**
	 * init assigns these, and binder threads read them, so volatile makes the assignments visible
	 * to those threads.
	 */
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	
	
	/**
	 * Static, so each constructor call replaces it with a newly started thread, and init takes the
	 * looper of the current one.
	 */
	private static HandlerThread thread;
	
	/**
	 * The thread is started before onCreate, so getLooper in init has a running thread to wait on.
	 */
	public RemoteEvriVoService() {
		thread = new HandlerThread("ServiceCacheWord");
		thread.start();
	}
	
	private final IEvrivoService.Stub mEvrivoBinder = new IEvrivoService.Stub() {

		// Writes sound number index of dictionary dictId to the file at mFile and returns the
		// dictionary's result.
		@Override
		public boolean getSound(String mFile, int index,int dictId) throws RemoteException {
			Dictionary dictionary = bundle.get(dictId);
			return dictionary.writeSoundFile(index, new File(mFile));
		}

		@Override
		public int getSoundFrequence(int id,int dictId) throws RemoteException {
			Dictionary dictionary = bundle.get(dictId);
			return dictionary.getSoundData(id).freq;
		}

		// Example: a URI whose last segment is 5 and whose fragment is test returns the sound id
		// of test in dictionary 5. It returns -1 when there is no fragment or when the lookup
		// throws IOException, and a non-numeric last segment throws NumberFormatException.
		@Override
		public int getSoundIndex(Uri wordUri) throws RemoteException {
			int dictId = Integer.parseInt(wordUri.getLastPathSegment());
			Dictionary dictionary = bundle.get(dictId);

			String word=wordUri.getFragment();
			int index=-1;
			if(word!=null){
				try {
					// The fragment arrives URL-encoded, so it is decoded before the lookup.
					index=dictionary.getSoundId(URLDecoder.decode(word));
				} catch (IOException e) {
					e.printStackTrace();

				}
			}
			return index;
		}

		@Override
		public boolean hasMoreDict() throws RemoteException {
			return false;
		}

		@Override
		public boolean isDictRegistred() throws RemoteException {
			return ClientState.isRegistered();
		}

		@Override
		public int getPairDictId() throws RemoteException {
			// Returns -1 when no bundle is open or the default dictionary has no pair.
			if(bundle != null && bundle.getDefault().hasPair()){
				return bundle.getDefault().getPair().getId();
			}
			return -1;
		}

		@Override
		public int getDictId() throws RemoteException {
			return bundle != null  ? bundle.getDefault().getId() : -1;
		}

		// A cached URI is answered from the map. Otherwise this translates synchronously on the
		// binder thread and reads the shared ClientState.translation that doTranslate has just
		// filled. doTranslate is synchronized on the same service monitor, so no other translation
		// can run between the two steps.
		@Override
		public String getText(Uri textUri, boolean toWeb) throws RemoteException {
			CharSequence result;
			synchronized (RemoteEvriVoService.this) {
			   if(cacheDictionary.containsKey(textUri))
			   {
				   result = cacheDictionary.get(textUri)[toWeb ? 0 : 1];
			   }
			   else
			   {
				   doTranslate(textUri);
				   // Also reached for unregistered dictionaries, whose results doTranslate never
				   // caches.
				   result = toWeb ? ClientState.translation.getHtmlResult(): ClientState.translation.getResult();
			   }
			}
			   return result.toString();
		}
		  /**
		    * 
		    * @param textUri ContentUri for several dictionary server
		    * example content://com.evrivo.collins.english_spanish.pro/translation/5?state=0&id=6&simple=0&compact=0&content=1#test
		    * @throws RemoteException
		    */
		  public  void translateCache(Uri textUri) throws RemoteException
		  {
			  // An uncached URI is translated on the handler thread, and callbacks are notified
			  // afterwards. A null or already cached URI skips the translation and queues the
			  // notification at once, so clients get onTranslateFinish in either case.
			  if(textUri!=null && !cacheDictionary.containsKey(textUri))
			  {
				  translateUri=textUri;
				  Message msg = mServiceHandler.obtainMessage(DO_CACHE);
		          mServiceHandler.sendMessage(msg);
			  }else
			  {
				     mServiceHandler.sendMessage(mServiceHandler.obtainMessage(TRANSLATE_FINISH));
			  }
			  
			 
		  }
	};
	
	private BroadcastReceiver mSDCardMountEventReceiver = null;

	/**
	 * Media broadcasts carry a file: data URI, so the filter names that scheme in order to match
	 * them. A mount runs doInit again and reopens the bundle, while an eject does nothing.
	 */
	private void registerExternalStorageListener() {
		if (mSDCardMountEventReceiver == null) {
			mSDCardMountEventReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
					
					} else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						doInit();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addDataScheme("file");
			registerReceiver(mSDCardMountEventReceiver, iFilter);
		}
	}
	
	 /**
	  * Translates the word a URI names and caches both forms of the result under that URI. It does
	  * nothing when the URI is already cached or no bundle is open. The result passes through the
	  * shared ClientState, so calls are synchronized on the service.
	  */
	 public  synchronized void doTranslate(Uri textUri)
	  {
		  if(!cacheDictionary.containsKey(textUri) && bundle!=null)
		   {			
			   
				ClientState.setTranslationTitleVisible(false);
		        // Example: last segment 5, id=6, state=0 and fragment test give dictionary 5,
		        // filter state 0 and a lookup by the word test. The id parameter must still be
		        // present, because it is parsed even when the fragment is used.
		        int dictId = Integer.parseInt(textUri.getLastPathSegment());
		        int wordId=Integer.parseInt(textUri.getQueryParameter("id"));
		        String filterState=textUri.getQueryParameter("state");
		        String word=textUri.getFragment();
		        
		        Dictionary dictionary = bundle.get(dictId);
		        if(filterState!=null) dictionary.setFilterState(Integer.parseInt(filterState));

		        WordItem item;
		        // Without a fragment the entry is found by its word id; with one, it is found by
		        // the decoded word, with -1 passed as the id.
		        if(word==null)
		        {
		        	item=dictionary.fillItem(null, wordId, false);
		        }else
		        {
		        	item=dictionary.fillItem(URLDecoder.decode(word), -1, false);
		        }


				// Set before translating so that TranslatorFlashCards.getCurrentDict can resolve
				// this item's dictionary and filter state.
				ClientState.setTranslatedItem(item);
				// A translation that fails leaves no text of the one before it.
				Start.clearTranslationResult();
				try
				{
					dictionary.translateWord(item.getWordId());
					// Only registered builds cache results, so unregistered requests are
					// translated again on every call.
					if(mEvrivoBinder.isDictRegistred())
					{
						cacheDictionary.put(textUri, new CharSequence[]{ClientState.translation.getHtmlResult(),ClientState.translation.getResult()});
					}
					
					if( cacheDictionary.size()>COUNT_CACHE)
					{
						// The entry removed is the first one the HashMap iterator yields, which
						// follows hash order rather than insertion order.
						cacheDictionary.remove(cacheDictionary.keySet().iterator().next());
					}
						
				}
				catch (Exception e)
				{
					// Any failure during translation leaves the cache unchanged and is only
					// printed.
					e.printStackTrace();
				}
			
			
			
		   }
	  }
	 
	 public  void clearCache()
	 {
		  cacheDictionary.clear();
	 }
	 
	 /**
	  * Looks up the item's dictionary in the static bundle and applies the item's filter state to
	  * it; a null item gives null.
	  */
	 public static Dictionary getDictionary(WordItem item)
		{
			 Dictionary d;
			 if (item == null)
				 d = null;
			 else
			 {
				 d = bundle.get(item.getDictId());
				 d.setFilterState(item);
			 }
			 return d;
		}
	 
	 /**
	  * Runs on the HandlerThread, so cache translations and sound writes happen one message at a
	  * time, off the binder and main threads.
	  */
	 private final class ServiceHandler extends Handler {
	        public ServiceHandler(Looper looper) {
	            super(looper);
	        }

	        @Override
	        public void handleMessage(Message msg) {
	        	switch (msg.what) {
				case DO_CACHE:
				{
					doTranslate(translateUri);
					// Queued after the translation, so callbacks are notified only once the result
					// is cached.
					sendMessage(obtainMessage(TRANSLATE_FINISH));
					 break;
				}
				case TRANSLATE_FINISH:
				{
					  // beginBroadcast takes a snapshot of the callbacks, and finishBroadcast must
					  // follow before the next broadcast. A RemoteException from a client is
					  // ignored, so the remaining clients are still notified.
					  final int N = mCallbacks.beginBroadcast();
				        for (int i=0; i<N; i++) {
				            try {
				                mCallbacks.getBroadcastItem(i).onTranslateFinish("dd",false);
				            } catch (RemoteException e) {
				                
				            }
				        }
				        mCallbacks.finishBroadcast();
					break;
				}
				case DO_SOUND:
				{
					// Reads dictId, soundId and fileStr from the message's data bundle.
					int dictId = msg.getData().getInt("dictId");
					int soundId = msg.getData().getInt("soundId");
					String file = msg.getData().getString("fileStr");
					 Dictionary dictionary = bundle.get(dictId);
					dictionary.writeSoundFile(soundId, new File(file));
					break;
				}
				default:
					break;

				}
	        	
	        	 
	        }
	    }
	 
	 
   /**
    * loads the client state and opens the dictionary bundle
    */
	private void doInit() {
		// Client state is loaded from preferences, and the display width and phonetic renderer set
		// up, only when ClientState.isLaunch() is false.
		instance = new TranslatorFlashCards(this);
		 this.translations = Start.createTranslationListeners(this, instance);
		 if (!ClientState.isLaunch())
		  {
			  ClientState.loadFromXml(Start.getPreferences(this));
			  ClientState.setWebWidth(getWidth());
			  PhoneticRenderer.createRenderer(this);
			  
		  }
		  // run is called directly, so the bundle opens on the calling thread before doInit
		  // returns; the old bundle is closed only after the new one is ready.
		  StartThread source = new StartThread(this, translations);
		  source.run();
		  if (RemoteEvriVoService.bundle != null)
			  RemoteEvriVoService.bundle.close();
		  RemoteEvriVoService.bundle = source.getBundle();
	}
	
	private void init() {
		  // doInit runs first so the bundle is set before the handler exists; getLooper blocks
		  // until the thread's looper is ready.
		  doInit();
		  
	       mServiceLooper = thread.getLooper();
	       mServiceHandler = new ServiceHandler(mServiceLooper);
	       
	       registerExternalStorageListener();
	       
	}
	
	/**
	 * Width in pixels of the default display, passed to ClientState as the web width.
	 */
	private int getWidth() {
	     WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
	     return manager.getDefaultDisplay().getWidth();
	 }
	
	 @Override
	 public void onConfigurationChanged(Configuration newConfig) {
	       // A configuration change can change the display width, so the width is pushed to
	       // ClientState again.
	       ClientState.setWebWidth(getWidth());
	 }
	    
	@Override
	public void onCreate() {
		super.onCreate();
		init();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any queued cache or sound messages before the bundle is
		// closed.
		cacheDictionary.clear();
		if(mServiceLooper!=null)
		{
			mServiceLooper.quit();
		}
		if(bundle!=null)
		{
			bundle.close();
		}
		if(mSDCardMountEventReceiver!=null)
		{
			unregisterReceiver(mSDCardMountEventReceiver);
			mSDCardMountEventReceiver=null;
		}
	}

	
	/**
	 * Translation whose current dictionary is resolved from the item that doTranslate last stored
	 * in ClientState.
	 */
	private class TranslatorFlashCards extends Translation {

		public TranslatorFlashCards(Context ctx) {
			super(ctx);
		}

		@Override
		protected Dictionary getCurrentDict() {
			return RemoteEvriVoService.getDictionary(ClientState.getTranslatedItem());
		}

	}
	
	/**
	 * Binder for IRemoteService clients; it only adds or removes callbacks and ignores null ones.
	 */
	private final IRemoteService.Stub mBinder = new IRemoteService.Stub() {

		public void registerCallback(IRemoteServiceCallback cb) {
			
	        if (cb != null) mCallbacks.register(cb);
	    }
	    public void unregisterCallback(IRemoteServiceCallback cb) {
	        
	        if (cb != null) mCallbacks.unregister(cb);
	    }

	};
	
	/**
	 * Example: for package p, action p.IRemoteService gets the callback binder and
	 * p.IEvrivoService gets the data binder. Any other action gets null, which refuses the bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		String remoteService = getPackageName() + ".IRemoteService";
		String evrivoService = getPackageName() + ".IEvrivoService";
		if (remoteService.equals(intent.getAction())) {
			return mBinder;
		} else if (evrivoService.equals(intent.getAction())) {
			return mEvrivoBinder;
		}
		return null;
	}
	

}
