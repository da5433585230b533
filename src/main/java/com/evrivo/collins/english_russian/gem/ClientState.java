/*
 * Static, app-wide store for the client's runtime flags, current lookup word, translation views,
 * title and interface language, along with persistence helpers. Most accessors are synchronized on
 * the class. A few are not, such as those for the web width, the registered flag and the
 * translated item. Settings are read from SharedPreferences in loadFromXml. Registration data is
 * saved to and restored from the private file save.cfg. History is stored either as a serialized
 * object in History.cfg or through preferences. setTranslations must run before any method that
 * forwards to both translation views.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.TextView;

import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.sldTranslatorListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 *This class define current state (configuration, settings)  
 */

public final class ClientState {
    private static int modeView;
    private static String wordForTranslation;
    private static String serial;
    
    public static Translation translation;
    /**
     * translation1 and translation2 are the two views that setTranslationTitleVisible and
     * setTranslationProgress forward to.
     */
    public static Translation translation1;
    public static Translation translation2;
    private static WordItem translatedItem;
    /**
     * Rows of ints written to and read from save.cfg. The field stays null until loadFromFile
     * reads a positive row count.
     */
    private static int[][]registrationData;
    
    private static boolean morphologyEnabled;//Use morphology settings
    private static boolean morphologyActive;//Morphology dict activated 
    private static boolean dictionaryEnabled;
    /**
     * Storage types are HardcodedConstants values. loadFromXml defaults each one to external
     * storage when its key is missing.
     */
    private static int morphologyStorageType;
    private static int dictionaryStorageType;
  
    private static boolean soundEnabled;
    private static boolean soundActive;
    private static boolean soundJNILoaded;
    private static boolean morphologyJNILoaded;
    private static int soundStorageType;
    private static int translationType;
    private static int indexForTranslation;
    
    private static boolean enterPressed = false;
    private static boolean menuVisible = false;
    
    private static String messageTitle;
    private static String message;
    
    private static boolean firstScreenPassed = false;
    private static boolean autoUILanguage;
    private static boolean registered = false;
    
    /**
     * The virtual keyboard counts as visible until setVirtualKeyboardVisible changes it.
     */
    private static boolean showVirtKb = true;
    private static int messagesShown;
    private static int counterProtectionDict;
    private static int webWidth;
    private static String title;
    private static boolean showTitle;
    private static boolean launch = false;
    private static boolean flagCurrentDirecton = true;  
    private static boolean measureFlag = false;
    private static boolean listSelected = false;
	private static boolean showLoadKeyBoard = true;
    
    private static SpannableStringBuilder phonetic;
    private static boolean skipAutoChange;
    /**
     * The interface language, English until setCurrentLanguage is called. The field is
     * package-private, so classes in this package can read it directly without taking the lock.
     */
    static Language curLang = Language.English;

    /**
     * The class is used only through its static members, so it cannot be instantiated.
     */
    private ClientState() {}
    
    /**
     * Both listeners are cast to Translation, so passing any other sldTranslatorListener throws
     * ClassCastException.
     */
    public static synchronized void setTranslations(sldTranslatorListener tr1,sldTranslatorListener tr2) {
    	translation1 = (Translation)tr1;
    	translation2 = (Translation)tr2;
    }

    public synchronized static void setPhoneticStr(SpannableStringBuilder sp){
    	phonetic = sp;
    }

    public synchronized static SpannableStringBuilder getPhoneticStr(){
    	return phonetic;
   	}
    
    public synchronized static void setshowLoadKeyBoard(boolean flag) {
		showLoadKeyBoard = flag;
	}

	public synchronized static boolean getShowLoadKeyBoard() {
		return showLoadKeyBoard;
	}
	
	public synchronized static void setListSelected(boolean flag){
		listSelected = flag;
	}
	
    public synchronized static boolean isListSelected(){
    	return listSelected;
    }
    
    

    public synchronized static void setMeasure(boolean flag) {
    	measureFlag = flag;    	
    }
    

    public synchronized static boolean getMeasure() {
    	return measureFlag;    	
    }

	public static synchronized void setCounterProtectionDict(int counterProtectionDict) {
		ClientState.counterProtectionDict = counterProtectionDict;
	}


	/**
	 * The int counter is returned widened to long.
	 */
	public static synchronized long getCounterProtectionDict() {
		return counterProtectionDict;
	}

    public static synchronized void setLaunch(boolean flag) {
		launch = flag;
	}

	public synchronized static boolean isLaunch() {
		return launch;
	}
 
    public synchronized static void setFlagCurrentDirection(boolean flag){
    	flagCurrentDirecton = flag;
    }

    public synchronized static boolean isFlagCurrentDirection(){
    	return flagCurrentDirecton;
    }
    

    public synchronized static void setMorphologyEnabled(boolean bool) {
        morphologyEnabled = bool;
    }

    public synchronized static boolean isMorphologyEnabled() {
        return morphologyEnabled;
    }

    public synchronized static void setMorphologyActive(boolean bool) {
        morphologyActive = bool;
    }
    
    public synchronized static boolean isMorphologyActive() {
        return morphologyActive;
    }
    

    public synchronized static void setDictionaryEnabled(boolean bool) {
        dictionaryEnabled = bool;
    }
    
    public synchronized static boolean isDictionaryEnabled() {
        return dictionaryEnabled;
    }
    
    public synchronized static void setSoundEnabled(boolean bool) {
        soundEnabled = bool;
    }

    public synchronized static boolean isSoundEnabled() {
        return soundEnabled;
    }
    
    public synchronized static void setSoundActive(boolean bool) {
        soundActive = bool;
    }
   
    public synchronized static boolean isSoundBaseActive() {
        return soundActive;
    }
    
    public synchronized static boolean isSoundJNILoaded() {
        return soundJNILoaded;
    }
    
    public synchronized static void setSoundJNILoaded(boolean bool) {
        soundJNILoaded = bool;
    }

    public synchronized static boolean isMorphologyJNILoaded() {
        return morphologyJNILoaded;
    }
    
    public synchronized static void setMorphologyJNILoaded(boolean bool) {
        morphologyJNILoaded = bool;
    }
    
    public synchronized static void setMorphologyStorageType(int storageType) {
        morphologyStorageType = storageType;
    }

    public synchronized static int getMorphologyStorageType() {
        return morphologyStorageType;
    }
    
    public synchronized static void setSoundStorageType(int storageType) {
        soundStorageType = storageType;
    }

    public synchronized static int getSoundStorageType() {
        return soundStorageType;
    }
    
    public synchronized static void setDictionaryStorageType(int storageType) {
        dictionaryStorageType = storageType;
    }

    public synchronized static int getDictionaryStorageType() {
        return dictionaryStorageType;
    }
    
    public static synchronized void setTitle(Start start, String pTitle){ 
    	// The title is fitted to the title window's TextView and formatted for the current
    	// interface language by getEnterToText.
    	title = getEnterToText(start, pTitle, ResourseApp.getTitleWindow().getId(), start.getDictionary().getInfo(), getCurrentLanguage().getCode());
    }
    
    /**
     * Returns the text unchanged unless the app's dictionary string resource equals
     * HardcodedConstants.VAN_DALE. In that case it lays out pText at a text size of 18 pixels in
     * the view's width to count the lines the text would need.
     */
    public static synchronized String getEnterToText(Activity activity, String pText, TextView mText, IDictionaryInfo mInfo, int languageCode){

    	if(activity.getString(R.string.shdd_bernd_dictonary).equals(HardcodedConstants.VAN_DALE)){
    		final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        	
        	tp.setTextSize(18.0f);
        	int width = mText.getWidth();
        	
        	// A view that has not been laid out yet reports a width of 0, so the display width is
        	// used instead.
        	if(width==0){
        		width = activity.getWindowManager().getDefaultDisplay().getWidth();
        	}
        	StaticLayout sl = new StaticLayout(pText, tp, width, Layout.Alignment.ALIGN_NORMAL, (float) 1.0, (float) 0.0, false);
        	
        	// When the text wraps, break the line before the pair language name
        	if(sl.getLineCount()>1){

        		// The name comes from the dictionary info for the given language code and has its
        		// spaces removed before matching. If the name does not occur in the text, replace
        		// returns the text as it was.
        		String directionName = mInfo.getText(languageCode,5).replace(" ", "");
        		return pText.replace(directionName,"\n"+directionName);

        	}
    	}
    	return pText;
    }
    
    public synchronized static String getTitle(){
    	return title;
    }
 
    public synchronized static void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }
    
    public synchronized static boolean isMenuVisible() {
        return menuVisible;
    }

    public synchronized static void setEnterPressed(boolean pressed) {
        enterPressed = pressed;
    }
    
    public synchronized static boolean isEnterPressed() {
        return enterPressed;
    }
    
    public synchronized static int getMode() {
        return modeView;
    }

    public synchronized static void setMode(int id) {
        modeView = id;
    }
    
    public synchronized static String getWordForTranslation() {
        return wordForTranslation;
    }

    public synchronized static void setWordForTranslation(String word) {
        wordForTranslation = word;
    }

    public synchronized static String getSerial() {
        return serial;
    }

    public synchronized static void setSerial(String serial) {
        ClientState.serial = serial;
    }
    
    public synchronized static void setMessagesShown(int pMSG){
    	messagesShown = pMSG;
    }
    
    public synchronized static int getMessagesShown(){
    	return messagesShown;
    }
    
    public synchronized static boolean isAutoUILanguage() {
        return autoUILanguage;
    }
    
    public synchronized static void setAutoUILanguage(boolean autoUILanguage) {
        ClientState.autoUILanguage = autoUILanguage;
    }
    
    public synchronized static void setFirstScreenPassed(boolean passed) { 
        firstScreenPassed = passed; 
    } 

    public synchronized static boolean isFirstScreenPassed() { 
        return firstScreenPassed; 
    }  
    
    public synchronized static int getIndexForTranslation() { 
        return indexForTranslation; 
    }
    
    public synchronized static void setIndexForTranslation(int index) { 
    	indexForTranslation = index; 
    }
    
    public synchronized static boolean isVirtualKeyboardVisible() { 
    	return showVirtKb; 
    }
    
    public synchronized static void setVirtualKeyboardVisible(boolean flag) { 
    	showVirtKb = flag; 
    }
    
    public synchronized static String getMessageTitle() { 
    	return messageTitle; 
    }
    
    public synchronized static void setMessageTitle(String title) { 
    	messageTitle = title; 
    }
    
    public synchronized static String getMessage() { 
    	return message; 
    }
    
    public synchronized static void setMessage(String pMesage) { 
    	message = pMesage; 
    }
    
    public synchronized static int getTranslationType() { 
    	return translationType; 
    }
    
    public synchronized static void setTranslationType(int type) { 
    	translationType = type; 
    }
    
    /**
     * Reads a Java-serialized History from the private file History.cfg and installs it on the
     * Start activity. A missing file, an I/O error or an unknown class is printed, and the current
     * history is kept.
     */
    public synchronized static void loadHistoryFromFile() {
    	FileInputStream fis = null;
    	try {
    		final Start app = ResourseApp.getApp();
    		fis = app.openFileInput("History.cfg");
    		ObjectInputStream ois = new ObjectInputStream(fis);
    		final History h = (History) ois.readObject();
    		if(h != null) app.setHistory(h);
    		ois.close();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	} catch (ClassNotFoundException e) {
    		e.printStackTrace();
    	} finally {
    		if (fis != null) { 
    			try {
    				fis.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		} 
    	}
    }
    
    /**
     * Refills the activity's existing History from the activity's private preferences instead of
     * replacing the object.
     */
    public synchronized static void loadHistoryFromXml() {
    	History h = ResourseApp.getApp().getHistory();
    	try {
    		h.fromXml(ResourseApp.getApp().getPreferences(Context.MODE_PRIVATE));
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads save.cfg as an int row count followed, for each row, by its length and that many ints,
     * the same layout saveToFile writes. For example, the ints 2,3,7,8,9,0 give the rows {7,8,9}
     * and {}. A count of 0 allocates nothing, so registrationData keeps its previous value.
     */
    public static synchronized void loadFromFile(){
    	try {
    		FileInputStream fis = ResourseApp.getApp().openFileInput("save.cfg");
    		DataInputStream dis = new DataInputStream(fis);
    		int regDatasLen = dis.readInt();
    		
    		if(regDatasLen > 0) registrationData = new int[regDatasLen][];
    		for (int i = 0; i < regDatasLen; i++) {
    			int regDataLen = dis.readInt();
    			registrationData[i] = new int[regDataLen];
    			for (int j = 0; j < regDataLen; j++) {
    				registrationData[i][j] = dis.readInt();
    			}
    		}
    		dis.close();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    
    /**
     * Registration data is loaded through RegistrationService before the flags are read. Missing
     * keys fall back to the defaults shown, so fresh preferences leave the sound, word and
     * morphology bases disabled on external storage and the load keyboard shown.
     */
    public static synchronized void loadFromXml(SharedPreferences pref) {
        RegistrationService regService = RegistrationService.getRegService(pref);
        regService.loadFromXml();
        registered = pref.getBoolean("r", false);
        dictionaryStorageType = pref.getInt("StorageBase", HardcodedConstants.USE_EXTERNAL_STORAGE);
        soundStorageType = pref.getInt("StorageSound", HardcodedConstants.USE_EXTERNAL_STORAGE); 
        morphologyStorageType = pref.getInt("StorageMorph", HardcodedConstants.USE_EXTERNAL_STORAGE);
        soundEnabled = pref.getBoolean("SoundBase", false); 
        dictionaryEnabled = pref.getBoolean("WordBase", false);
        morphologyEnabled = pref.getBoolean("MorphBase", false);
        showLoadKeyBoard = pref.getBoolean("ShowLoadKeyboard", true);
    }
    
    /**
     * Serializes the whole History with ObjectOutputStream, overwriting History.cfg. Failures are
     * only printed.
     */
    public static synchronized void saveHistoryToFile() {
   		FileOutputStream fos = null;
   		try {
       		fos = ResourseApp.getApp().openFileOutput("History.cfg", Context.MODE_PRIVATE);
       		ObjectOutputStream oos = new ObjectOutputStream(fos);
       		oos.writeObject(ResourseApp.getApp().getHistory());
       		oos.close();
       	} catch (FileNotFoundException e) {
       		e.printStackTrace();
       	} catch (IOException e) {
       		e.printStackTrace();
       	} finally {
       		if (fos != null) { 
       			try {
       				fos.close();
       			} catch (IOException e) {
       				e.printStackTrace();
       			}
       		} 
       	}
    }

    public static synchronized void saveHistoryToXml() {
    	History h = ResourseApp.getApp().getHistory();
    	try {
    		h.toXml(ResourseApp.getApp().getPreferences(Context.MODE_PRIVATE));
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }

    /**
     * A null array is written as count 0 and a null row as length 0, so loadFromFile reads those
     * rows back as empty arrays, not null.
     */
    public static synchronized void saveToFile() {
    	try {
    		FileOutputStream fos = ResourseApp.getApp().openFileOutput("save.cfg", Context.MODE_PRIVATE);
    		DataOutputStream dos = new DataOutputStream(fos);
    		if(registrationData == null) dos.writeInt(0); 
    		else {
    			dos.writeInt(registrationData.length);
    			for (int i = 0; i < registrationData.length; i++) {
    				if(registrationData[i] == null) dos.writeInt(0); 
    				else {
    					dos.writeInt(registrationData[i].length);
    					for (int j = 0; j < registrationData[i].length; j++)
    						dos.writeInt(registrationData[i][j]);
    				}
    			}
    		}
    		dos.close();
    	} catch (FileNotFoundException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    }
    
    public static void setWebWidth(int width){
    	webWidth = width;
    }
    
    public static int getWebWidth(){
    	return webWidth;
    }
    
    public static boolean isRegistered() {
        return registered;
    }

    public static void setRegistered(boolean registered) {
        ClientState.registered = registered;
    }
   
    public static boolean isTranslationTitleVisible(){
      return showTitle;
    }

    /**
     * Stores the flag and passes it to both translation views. setTranslations must have set
     * translation1 and translation2 first.
     */
    public static void setTranslationTitleVisible(boolean flag){
      showTitle = flag;
      translation1.setTitleVisible(flag);
      translation2.setTitleVisible(flag);
    }
    
    public static WordItem getTranslatedItem(){
    	return translatedItem;
    }
    
    public static void setTranslatedItem(WordItem item){
    	translatedItem = item;
    }
    
    /**
     * Both translation views report progress to the same handler.
     */
    public static void setTranslationProgress(ITranslationProgress trTranslationProgress){
      translation1.setProgressHandler(trTranslationProgress);
      translation2.setProgressHandler(trTranslationProgress);
    }

	public static synchronized Language getCurrentLanguage() {
		return curLang;
	}


	public static synchronized void setCurrentLanguage(Language curLang) {
		ClientState.curLang = curLang;
	}

	public synchronized static boolean isSkipAutoChange() {
		return skipAutoChange;
	}

	public synchronized static void setSkipAutoChange(boolean skipAutoChange) {
		ClientState.skipAutoChange = skipAutoChange;
	}
}
