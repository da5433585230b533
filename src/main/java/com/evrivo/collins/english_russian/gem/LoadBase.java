/*
 * Guides the user through getting the missing dictionary, sound and morphology bases, either by an
 * online download through StreamingBase or by copying files to the memory card by hand. init reads
 * ids, URLs and sizes from string resources into six-slot arrays and builds the texts for both
 * paths. The online path runs setlens, downloadOtaView, setChekedButton and setChekedText, then
 * checkedLoadOnline, the LOAD_BASE_ONLINE dialog and download; the offline path runs
 * downloadPcView, the offline steps and CheckedFile. modeView records the current screen and
 * drives the Back key and the offline buttons. Download results come back through the static
 * UpdateHandler, which reaches the activity through the static loadBase field, and goActivityStart
 * records the outcome in ClientState and finishes.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * The four screens are LinearLayouts inside load_base_main and are switched by setting their
 * visibility; modeView says which step is current.
 */
public class LoadBase extends Activity {

    private TitleWindow                                 title;
    /**
     * Set in init to the newest instance so that the static UpdateHandler, which has no instance
     * of its own, can call back into the activity.
     */
    private static  LoadBase                            loadBase;

    private LinearLayout                                layoutMainLoadBase;
    private LinearLayout                                layoutOtaLoadBase;
    private LinearLayout                                layoutBaseOnline;
    private LinearLayout                                layoutBaseOffline;

    private RadioButton                                 mSpaceExternal;
    private RadioButton                                 mSpaceInternal;
    private RadioGroup                                  radioGroupMain;
    private RadioGroup                                  radioGroupOnline;
    private CheckBox                                    mCheckSound;
    private CheckBox                                    mCheckDict;
    private CheckBox                                    mCheckMorph;

    private TextView                                    mProgressTextTop;
    private TextView                                    mTitleBase;
    private TextView                                    mOfflineText;
    private TextView                                    mTextOtaBottom;
    private TextView                                    textOkLoad;

    private ProgressBar                                 mProgressBar;
    private Button                                      mOkLoad;
    private Button                                      mStopLoad;
    private Button                                      mOnlineBack;
    private Button                                      mOnlineForward;
    private Button                                      mOfflineBack;
    private Button                                      mOfflineForward;

    private View                                        mDialogLoadBase;
    private LayoutInflater                              factory;
    private AlertDialog                                 mLoadDialog;

    private ConnectivityManager                         mConnectivityManager;
    private NetworkInfo                                 mNetworkInfo;
    /**
     * Replaced with a new StreamingBase on each setlens call; onStop and the Back key in
     * MODE_ONLINE_END stop it only when it is not null.
     */
    private static  StreamingBase                       stream;

    private String                                      topText;
    /**
     * The text for the first offline step: an intro string followed by one block per missing kind,
     * each listing that kind's URLs and sizes.
     */
    private String                                      adressVisitAll;
    private String                                      adressVisitBase;
    private String                                      adressVisitSound;
    private String                                      errorMessage;
    private String                                      brandName;
    private String                                      adressVisitMorph;
    /**
     * The message for LOAD_BASE_FILE_ON_CDCARD_NO, built in init from every /sdcard path collected
     * for the missing kinds.
     */
    private String                                      fileNotFound;
    /**
     * hasSound and hasMorph say whether sound and morphology are part of the current download;
     * downloadOtaView presets them and the checkbox listeners change them.
     */
    private boolean                                     hasSound                      =  false;
    private boolean                                     hasMorph                      =  false;
    /**
     * True while downloadOtaView checks boxes in code, so the checkbox listeners skip those
     * changes and do not add a base's size to sizeTotal a second time.
     */
    private boolean                                     initSetup;

    private String[]                                    dictId                        =  new String[2];
    private String[]                                    soundDictId                   =  new String[2];
    private String[]                                    morphId 		  			  =  new String[2];
    /**
     * allId and urlAllBase are filled in init in matching slot order, so one index picks both the
     * id and the URL of the same part.
     */
    private String[]                                    allId                         =  new String[COUNT_BASE];
    /**
     * Part sizes parsed from string resources in init; setlens passes them to stream.getLenBase
     * together with the part ids.
     */
    private int[]                                       lenDictPart       			  =  new int[2];
    private int[]                                       lenSoundPart      			  =  new int[2];
    private int[]                                       lenMorphPart      			  =  new int[2];
    private ArrayList<Integer>                          skipBases                     =  new ArrayList<Integer>();
    private String[]                                    urlAllBase                    =  new String[COUNT_BASE];
    /**
     * Starts at MODE_START, the only mode in which Back finishes the activity.
     */
    private int	                                        modeView                      =  MODE_START;
    /**
     * The storage last passed to setChekedText, reused when a checkbox changes so the text is
     * recomputed for the same storage.
     */
    private int	                                        mCheckedSpace;
    private int	                                        storageType;

    /**
     * Filled by stream.getAviableSpace in downloadOtaView; index 0 is compared with the bytes
     * still to fetch, and indexes 0 and 1 are both shown in the radio texts.
     */
    private long[]                                      aviableExternalSpace;
    private long[]                                      aviableInternalSpace;
    /**
     * The three getLen arrays start as zeros and are replaced in setlens only for bases still
     * missing, so an installed base adds 0 to every sum below.
     */
    private long[]                                      getLenDict                    =  new long [3];
    private long[]                                      getLenSound    			      =  new long [3];
    private long[]                                      getLenMorph    			      =  new long [3];
    /**
     * sizeTotal is the byte total of the chosen bases and sizeLoad the part of it already present
     * on a storage; both are also shown in the texts and passed to startDownload.
     */
    private long                                        sizeTotal                     =  0;
    private long                                        sizeLoad                      =  0;

    private static final String                         PREF =                    "LoadBase";
    /**
     * The steps of the screen flow: MODE_START is the main choice, the three OFFLINE_INFO modes
     * are the copy-by-hand steps, and ONLINE_START and ONLINE_END are the storage choice and the
     * running download.
     */
    private static final int	                        MODE_START =                   1;
    private static final int	                        MODE_OFFLINE_INFO1 =           2;
    private static final int	                        MODE_OFFLINE_INFO2 =           3;
    private static final int	                        MODE_OFFLINE_INFO3 =           4;
    private static final int	                        MODE_ONLINE_START =            5;
    private static final int	                        MODE_ONLINE_END =              6;

    public  static final int	                        COUNT_BASE =                   6;

    /**
     * Part counts passed to stream.getLenBase for each kind; each matches the two slots of its id
     * and size arrays.
     */
    private static final int	                        SUMMARY_PART_BASE =            2;
    private static final int	                        SUMMARY_PART_SOUND =           2;
    private static final int	                        SUMMARY_PART_MORPH =           2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds the content,
        // so this order must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.load_base_main);
        // init needs the content view set above, because it looks up all views by id.
        init();
    }

    private void init() {
    // loadBase must be assigned before any download starts, since UpdateHandler dereferences it
    // for every message.
    loadBase = this;
        title = new TitleWindow(loadBase, R.id.TitleWindowLoad);
        title.setTitleText(R.string.app_name);
    layoutMainLoadBase = (LinearLayout)findViewById(R.id.load_base_main);
    layoutOtaLoadBase = (LinearLayout)findViewById(R.id.load_base_online_ota);
    layoutBaseOnline  = (LinearLayout)findViewById(R.id.load_base_download);
    layoutBaseOffline = (LinearLayout)findViewById(R.id.load_base_offline);
    mOkLoad = (Button)findViewById(R.id.Ok_Load);
    mOfflineBack = (Button)findViewById(R.id.load_base_offline_back);
    mOfflineForward = (Button)findViewById(R.id.load_base_offline_forward);
    mOnlineBack = (Button)findViewById(R.id.load_base_online_back);
    mOnlineForward = (Button)findViewById(R.id.load_base_online_forward);
    mTitleBase = (TextView)findViewById(R.id.load_base_text);
    mOfflineText = (TextView)findViewById(R.id.load_base_text_offline);
    mTextOtaBottom = (TextView)findViewById(R.id.load_base_online_text_ota_bottom);

    mSpaceExternal = (RadioButton)findViewById(R.id.onlineButtonExternal);
    mSpaceInternal = (RadioButton)findViewById(R.id.onlineButtonInternal);

    // Selecting a storage enables Forward and recomputes the size text for it; the uncheck event
    // of the other button is ignored.
    mSpaceInternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mOnlineForward.setEnabled(true);
                setChekedText(HardcodedConstants.USE_INTERNAL_STORAGE);
            }
        }
    });
    mSpaceExternal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mOnlineForward.setEnabled(true);
                setChekedText(HardcodedConstants.USE_EXTERNAL_STORAGE);
            }
        }
    });
                                                         
    // Each size resource must hold a decimal integer, otherwise Integer.parseInt throws and
    // onCreate fails.
    lenDictPart[0] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size1));
    lenDictPart[1] = Integer.parseInt(getString(R.string.shdd_id_dictonary_size2));

    lenSoundPart[0] = Integer.parseInt(getString(R.string.shdd_id_sound_size1));
    lenSoundPart[1] = Integer.parseInt(getString(R.string.shdd_id_sound_size2));

    lenMorphPart[0] = Integer.parseInt(getString(R.string.shdd_morph_size1));
    lenMorphPart[1] = Integer.parseInt(getString(R.string.shdd_morph_size2));

    mProgressBar = (ProgressBar)findViewById(R.id.progress_bar);
    mProgressTextTop = (TextView)findViewById(R.id.load_base_progress_text_top);
    mStopLoad = (Button)findViewById(R.id.Stop_Load);
    radioGroupMain = ((RadioGroup)findViewById(R.id.RadioGroupMain));
    radioGroupOnline = ((RadioGroup)findViewById(R.id.RadioGroupOnline));
    mCheckSound = (CheckBox)findViewById(R.id.CheckSound);
    mCheckDict = (CheckBox)findViewById(R.id.CheckDict);
    mCheckMorph = (CheckBox)findViewById(R.id.CheckMorph);
    mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    layoutOtaLoadBase.setVisibility(View.GONE);
    layoutBaseOnline.setVisibility(View.GONE);
    layoutBaseOffline.setVisibility(View.GONE);
    // Used as the folder name under /sdcard for the offline copy paths and in checkSdCard,
    // CheckedFile and askToCopyFiles.
    brandName = getString(R.string.shdd_bernd_dictonary);          /***здесь определение папки*****/

    urlAllBase[0] = getString(R.string.shdd_url_dictonary1);
    urlAllBase[1] = getString(R.string.shdd_url_dictonary2);
    dictId[0] = getString(R.string.shdd_id_dictonary_part1);
    dictId[1] = getString(R.string.shdd_id_dictonary_part2);
    // Collects one "/sdcard/<brand>/<id>.prc" line per missing part of each kind; it ends up in
    // fileNotFound.
    String tempFileNotFound = "";
    adressVisitMorph = "";
    adressVisitSound = "";
    adressVisitBase  = "";
    // baseLen is reused for each kind in turn: dictionary sizes first, then overwritten with sound
    // and then morphology sizes before each loop.
    int[] baseLen = {Integer.parseInt(getString(R.string.shdd_id_dictonary_size1)), Integer.parseInt(getString(R.string.shdd_id_dictonary_size2))};
    // A part is listed only when its id is not empty, so a kind with a single part gets one line.
    // For example, a size of 2097152 is shown as "2.0 Mb" by getSizeName.
    if (!ClientState.isDictionaryEnabled()) {
        for (int i = 0; i < 2; i++) {
            if (dictId[i].compareTo("") != 0) {
          	    adressVisitBase += urlAllBase[i] + " (" + getSizeName(baseLen[i]) + ")" + "\n\n";
          	    tempFileNotFound += "\n/sdcard/" +brandName + "/" + dictId[i] + ".prc";
            }
        }
        // Without a dictionary the top text also gets the no-base sentence in front; otherwise
        // only the continuation text is shown.
        topText = getString(R.string.shdd_not_base) + getString(R.string.shdd_not_base_next);
    } else {
        topText = getString(R.string.shdd_not_base_next);
    }
    mTitleBase.setText(topText);
    // Sound is listed only when it is enabled but its base is not active yet; its URLs go into
    // slots 2 and 3 of urlAllBase.
    urlAllBase[2] = getString(R.string.shdd_url_sound1);
    urlAllBase[3] = getString(R.string.shdd_url_sound2);
    soundDictId[0] = getString(R.string.shdd_id_sound_part1);
    soundDictId[1] = getString(R.string.shdd_id_sound_part2);
    baseLen[0] = Integer.parseInt(getString(R.string.shdd_id_sound_size1));
    baseLen[1] = Integer.parseInt(getString(R.string.shdd_id_sound_size2));
    if (ClientState.isSoundEnabled() &&!ClientState.isSoundBaseActive()) {
        for (int i = 0; i < 2 ; i++) {
            if (soundDictId[i].compareTo("") != 0) {
          	    adressVisitSound +=  urlAllBase[2 + i] + " (" + getSizeName(baseLen[i]) + ")" + "\n\n";
          	    tempFileNotFound += "\n/sdcard/" +brandName + "/" + soundDictId[i] + ".prc";
            }
        }
    }
    // Morphology follows the same rule as sound and uses slots 4 and 5 of urlAllBase.
    urlAllBase[4] = getString(R.string.shdd_morph_url1);
    urlAllBase[5] = getString(R.string.shdd_morph_url2);
    morphId[0] = getString(R.string.shdd_morph_id1);
    morphId[1] = getString(R.string.shdd_morph_id2);
    baseLen[0] = Integer.parseInt(getString(R.string.shdd_morph_size1));
    baseLen[1] = Integer.parseInt(getString(R.string.shdd_morph_size2));
    if (ClientState.isMorphologyEnabled() && !ClientState.isMorphologyActive()) {
        for (int i = 0; i < 2; i++) {
            if (morphId[i].compareTo("") != 0) {
              	adressVisitMorph +=  urlAllBase[4 + i] + " (" + getSizeName(baseLen[i]) + ")" + "\n\n";
          	    tempFileNotFound += "\n/sdcard/" +brandName + "/" + morphId[i] + ".prc";
            }
        }
    }
    // Each block is appended only when its list is not empty, so kinds that need nothing never
    // appear in the offline text.
    adressVisitAll = getString(R.string.shdd_not_base_offline_info1);
    if (adressVisitBase.compareTo("") != 0) {
        adressVisitAll += getString(R.string.shdd_not_base_check_dict, "\n" + adressVisitBase);
    }
    if (adressVisitSound.compareTo("") != 0) {
        adressVisitAll += getString(R.string.shdd_not_base_check_sound, "\n" + adressVisitSound);
    }
    if (adressVisitMorph.compareTo("") != 0) {
        adressVisitAll += getString(R.string.shdd_not_base_check_morph, "\n" + adressVisitMorph);
    }

    // Copies the three id pairs into the combined array handed to startDownload, in the same order
    // as urlAllBase.
    allId[0] = dictId[0];
    allId[1] = dictId[1];
    allId[2] = soundDictId[0];
    allId[3] = soundDictId[1];
    allId[4] = morphId[0];
    allId[5] = morphId[1];

    fileNotFound = getString(R.string.shdd_not_base_file_on_sdcard_not_found, tempFileNotFound);

    // With the dictionary already enabled there is nothing to choose, so its checkbox is hidden;
    // otherwise it stays visible without a listener.
    if (ClientState.isDictionaryEnabled()) {
        mCheckDict.setVisibility(View.GONE);
    }
    if (ClientState.isSoundEnabled() && !ClientState.isSoundBaseActive()) {
        // Ticking or unticking adds or subtracts the sound total. For example, with sizeTotal 80
        // MB and a sound base of 50 MB, unticking gives 30 MB; the storage buttons and size text
        // are then recomputed for that new total.
        mCheckSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!initSetup) {
                    hasSound = isChecked;
                    int sign = isChecked ? 1: -1;
                    sizeTotal += sign * getLenSound[0];
                    setChekedButton();
                    setChekedText(mCheckedSpace);
                }
            }
        });
    } else {
        // When sound needs no download its checkbox is hidden, and hasSound stays false after
        // downloadOtaView resets it.
        mCheckSound.setVisibility(View.GONE);
    }
    if (ClientState.isMorphologyEnabled() && !ClientState.isMorphologyActive()) {
        // Works like the sound listener but with getLenMorph[0] and hasMorph.
        mCheckMorph.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!initSetup) {
                    hasMorph = isChecked;
                    int sign = isChecked ? 1 : -1;
                    sizeTotal += sign * getLenMorph[0];
                    setChekedButton();
                    setChekedText(mCheckedSpace);
                }
            }
        });
    } else {
        mCheckMorph.setVisibility(View.GONE);
    }
    // OK acts on the main radio group: the online option or the card option; with nothing selected
    // it does nothing.
    mOkLoad.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            checkedLoadMain();
        }
    });
    // Back in the offline steps moves one step back: INFO1 returns to the main screen, INFO2 shows
    // the URL list again, and INFO3 shows the copy instructions again, which sets INFO2.
    mOfflineBack.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            switch(modeView) {
                case MODE_OFFLINE_INFO1:
                    backInMain();
                    modeView = MODE_START;
                    break;

                case MODE_OFFLINE_INFO2:
                    refreshOfflineLayout();
                    mOfflineText.setText(adressVisitAll);
                    modeView = MODE_OFFLINE_INFO1;
                    break;

                case MODE_OFFLINE_INFO3:
                    refreshOfflineLayout();
                    askToCopyFiles();
                    break;
            }
        }
    });
    // Forward moves INFO1 to the copy instructions (askToCopyFiles sets INFO2), INFO2 to the third
    // info text, and INFO3 to the file check.
    mOfflineForward.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
            switch(modeView) {
                case MODE_OFFLINE_INFO1:
                    refreshOfflineLayout();
                    askToCopyFiles();
                    break;
                case MODE_OFFLINE_INFO2:
                    refreshOfflineLayout();
                    mOfflineText.setText(getString(R.string.shdd_not_base_offline_info3));
                    modeView = MODE_OFFLINE_INFO3;
                    break;
                case MODE_OFFLINE_INFO3:
                    // Before finishing, the dictionary files are checked on the mounted card.
                    // LOAD_BASE_FILE_ON_CDCARD_NO lists the expected paths, and LOAD_BASE_CDCARD_NO
                    // reports that no card is present.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        if (CheckedFile()) {
                            goActivityStart(4);
                        } else {
                            showDialog(HardcodedConstants.LOAD_BASE_FILE_ON_CDCARD_NO);
                        }
                    } else {
                        showDialog(HardcodedConstants.LOAD_BASE_CDCARD_NO);
                    }
                    break;
            }
        }
    });
    // Leaves the storage choice for the main screen without touching sizes or the stream.
    mOnlineBack.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            layoutOtaLoadBase.setVisibility(View.GONE);
            layoutMainLoadBase.setVisibility(View.VISIBLE);
            modeView = MODE_START;
        }
    });
    // Forward on the storage screen reads the selected storage and opens the confirmation dialog.
    mOnlineForward.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            checkedLoadOnline();
        }
    });
    }

    private void refreshOfflineLayout() {
    	layoutBaseOffline.setVisibility(View.GONE);
    	layoutBaseOffline.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true only when external storage is mounted and the brand folder already exists or
     * mkdirs creates it; every other storage state returns false. The call may create the folder
     * as a side effect.
     */
    private boolean checkSdCard() {
        boolean ready;
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            File fileDirBase = new File("/sdcard/" + getString(R.string.shdd_bernd_dictonary));
      	    ready = !fileDirBase.exists() ? fileDirBase.mkdirs() : true;
        } else {
        	ready = status.equals(Environment.MEDIA_SHARED) ? false: false;
        }
        return  ready;
    }

    private void setSettings() {
        layoutMainLoadBase.setBackgroundColor(Color.GRAY);
    }

    /**
     * The Intent carries no extras; the caller only gets the result code.
     */
    public void goActivityStart(int CodeResult) {
        final Intent data = new Intent();
        // RETURN_CODE_OK means the download finished. Only then are the chosen storage and the
        // active flags saved in ClientState. Other codes finish without changing any state.
        if (CodeResult == HardcodedConstants.RETURN_CODE_OK) {
            if (hasSound) {
      	        ClientState.setSoundStorageType(storageType);
      	        ClientState.setSoundActive(hasSound);
            }
            if (hasMorph) {
                ClientState.setMorphologyStorageType(storageType);
                ClientState.setMorphologyActive(hasMorph);
            }
            if (!ClientState.isDictionaryEnabled()) {
                ClientState.setDictionaryStorageType(storageType);
                ClientState.setDictionaryEnabled(true);
            }
        }

        // setResult must run before finish so the code is set when the activity closes.
        setResult(CodeResult, data);
        finish();
    }

    /**
     * Shows both sizes and sets the secondary progress as a percentage of loaded to total. For
     * example, 10 MB of 40 MB gives 0.25 and a value of 25. Both sizes arrive as int, so the
     * caller keeps them within int range.
     */
    private void setStartValues(int sizeTotal, int sizeLoad) {
        mProgressTextTop.setText(getString(R.string.shdd_not_base_text_progress_top1) + " " + getSizeName(sizeTotal) + " " + getString(R.string.shdd_not_base_text_progress_top2) + " " + getSizeName( sizeLoad));
        float loadProgress = (float) sizeLoad / sizeTotal;
        mProgressBar.setSecondaryProgress((int)(100 * loadProgress));
    }

    /**
     * Switches to the progress screen, builds the list of parts to skip and starts the transfer;
     * UpdateHandler reacts to StreamingBase's LOAD_STOP, LOAD_OK and LOAD_ERROR codes.
     */
    private void download() {
	    // Focus goes to Stop so a key press can stop the transfer at once.
	    mStopLoad.requestFocus();
	    layoutOtaLoadBase.setVisibility(View.GONE);
	    layoutBaseOnline.setVisibility(View.VISIBLE);
	    modeView = MODE_ONLINE_END;

	    // Cleared first because a download can start again after a stop, and old indexes would
	    // otherwise stay in the list.
	    skipBases.clear();
	    if (ClientState.isDictionaryEnabled()) {
      	    // skipBases lists the urlAllBase and allId indexes to leave out. Index pairs follow
      	    // the layout 0-1 dictionary, 2-3 sound and 4-5 morphology. A pair is skipped when that
      	    // base is already installed or was not chosen.
      	    skipBases.add(0);
      	    skipBases.add(1);
        }
        if (ClientState.isSoundBaseActive() || !hasSound) {
      	    skipBases.add(2);
      	    skipBases.add(3);
        }
        if (ClientState.isMorphologyActive() || !hasMorph) {
            skipBases.add(4);
            skipBases.add(5);
        }
        // The start values are shown before the transfer begins, so the screen has sizes before
        // any progress arrives.
        setStartValues((int)sizeTotal, (int)sizeLoad);
        stream.startDownload(storageType, sizeTotal, sizeLoad, allId, urlAllBase, skipBases);
    }

    /**
     * Returns to the main layout, then setlens(true) builds a new stream, re-reads sizes and at
     * once shows the storage choice screen again with modeView at MODE_ONLINE_START.
     */
    private void stopLoad() {
        layoutBaseOnline.setVisibility(View.GONE);
        layoutMainLoadBase.setVisibility(View.VISIBLE);
        setlens(true);
    }

    private void backInMain() {
    	layoutBaseOffline.setVisibility(View.GONE);
    	layoutMainLoadBase.setVisibility(View.VISIBLE);
    }

    /**
     * The online option goes straight to the storage choice; the card option first needs
     * checkSdCard, which also creates the brand folder, and shows the no-card dialog when it
     * fails.
     */
    private void checkedLoadMain() {
        int id = radioGroupMain.getCheckedRadioButtonId();
        switch(id) {
	        case R.id.ButtonOTA:
                setlens(true);
	            break;
	        case R.id.ButtonPC:
	            if (!checkSdCard()) {
                    showDialog(HardcodedConstants.LOAD_BASE_CDCARD_NO);
	            } else {
	                downloadPcView();
	            }
            break;
        }
    }

    /**
     * Enables both storage buttons again, since setChekedButton may have disabled them on an
     * earlier pass. A new StreamingBase replaces the static one, and sizes are queried only for
     * bases still missing, so installed ones keep their zero arrays. show decides whether
     * downloadOtaView swaps the layouts.
     */
    private void setlens(boolean show) {
	    mSpaceExternal.setEnabled(true);
        mSpaceInternal.setEnabled(true);
        stream = new StreamingBase (this, mProgressTextTop, mProgressBar, mStopLoad);
        if (!ClientState.isDictionaryEnabled()) {
        	getLenDict = stream.getLenBase(dictId, SUMMARY_PART_BASE, lenDictPart);
        }
        if (!ClientState.isSoundBaseActive()) {
            getLenSound = stream.getLenBase(soundDictId, SUMMARY_PART_SOUND, lenSoundPart);
        }
        if (!ClientState.isMorphologyActive()) {
        	getLenMorph = stream.getLenBase(morphId, SUMMARY_PART_MORPH, lenMorphPart);
        }
    	downloadOtaView(show);
    }

    /**
     * Sets storageType from the selected radio button; with none selected it returns and no dialog
     * opens.
     */
    private void checkedLoadOnline() {
        int id = radioGroupOnline.getCheckedRadioButtonId();
        switch(id) {
            case R.id.onlineButtonExternal:
                storageType = HardcodedConstants.USE_EXTERNAL_STORAGE;
                break;
            case R.id.onlineButtonInternal:
            	// storageType uses 1 for external and 2 for internal, the same indexes used
            	// into the getLen and available-space arrays.
            	storageType = HardcodedConstants.USE_INTERNAL_STORAGE;
            	break;
            case View.NO_ID:
            	return;
        }
        // showDialog reuses a dialog built earlier for the same id until removeDialog drops it,
        // which is why every button on these dialogs removes its id.
        showDialog(HardcodedConstants.LOAD_BASE_ONLINE);
    }

    /**
     * Builds an alert with the given message and one OK button; used for download errors and for a
     * missing network while confirming.
     */
    private  Dialog getErrDialog(String message) {
        mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
	    textOkLoad = (TextView)mDialogLoadBase.findViewById(R.id.LoadBase_Message);
	    textOkLoad.setText(message);
	    mLoadDialog = new AlertDialog.Builder(LoadBase.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.shdd_not_base_error_dialog_title)
            .setView(mDialogLoadBase)
            .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // This dialog can come from LOAD_BASE_ERROR or from LOAD_BASE_ONLINE when there is no network, so
                    // both ids are removed. Removing them makes the next showDialog rebuild the
                    // dialog with the new message.
                    LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_ERROR);
                    LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_ONLINE);
                }
            })
            .create();
        return mLoadDialog;
    }

    /**
     * The managed dialog API calls this once per id until that id is removed. factory is set first
     * because getErrDialog and every case below inflate through it.
     */
    protected Dialog onCreateDialog(int id) {
        factory = LayoutInflater.from(this);
    	switch(id) {
            // download error
            case HardcodedConstants.LOAD_BASE_ERROR:
                return getErrDialog(errorMessage);

            // download confirmation
            case HardcodedConstants.LOAD_BASE_ONLINE:
                mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
                textOkLoad = (TextView)mDialogLoadBase.findViewById(R.id.LoadBase_Message);
    	        // The network is checked when the dialog is built; with no active network the
    	        // error dialog is returned under the LOAD_BASE_ONLINE id instead of the
    	        // confirmation.
    	        mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
                if (mNetworkInfo == null) {
                    return getErrDialog(getString(R.string.shdd_not_base_error_connection));
                }
                // Mobile and Wi-Fi each get their own lead-in before the same size sentence; for
                // any other network type no message text is set here.
                switch(mNetworkInfo.getType()) {
    	            case ConnectivityManager.TYPE_MOBILE:
    		            textOkLoad.setText(getString(R.string.shdd_not_base_using_mobile) + getString(R.string.shdd_not_base_text_ota_bottom, getSizeName(sizeTotal), getSizeName(sizeLoad)));
        		        break;
        	        case ConnectivityManager.TYPE_WIFI:
        		        textOkLoad.setText(getString(R.string.shdd_not_base_using_wifi) + getString(R.string.shdd_not_base_text_ota_bottom, getSizeName(sizeTotal), getSizeName(sizeLoad)));
                        break;
                }
                // OK starts the download, Cancel only drops the dialog so the user stays on the
                // storage choice screen.
                mLoadDialog = new AlertDialog.Builder(LoadBase.this)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setTitle(R.string.shdd_not_base_dialog_title)
                    .setView(mDialogLoadBase)
                    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // LOAD_BASE_ONLINE is removed instead of dismissed, so the next showDialog
                            // rebuilds it with the current network type and sizes.
                            LoadBase.this.download();
                            LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_ONLINE);
                        }
                    })
                    .setNegativeButton(R.string.shdd_not_base_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_ONLINE);
                        }
                    })
                    .create();
                return mLoadDialog;

            // no sd card
            case HardcodedConstants.LOAD_BASE_CDCARD_NO:
                // Shown when checkSdCard fails or the card is not mounted during the offline file
                // check.
                mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
                textOkLoad = (TextView)mDialogLoadBase.findViewById(R.id.LoadBase_Message);
                textOkLoad.setText(R.string.shdd_not_base_sdcard_not_found);
                mLoadDialog = new AlertDialog.Builder(LoadBase.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.shdd_not_base_error_dialog_title)
                    .setView(mDialogLoadBase)
                    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_CDCARD_NO);
                        }
                    })
                    .create();
                return mLoadDialog;

            // base files missing on sd card
            case HardcodedConstants.LOAD_BASE_FILE_ON_CDCARD_NO:
                // OK returns the user from the offline steps to the main screen and resets
                // modeView to MODE_START.
                mDialogLoadBase = factory.inflate(R.layout.load_base_dialog, null);
                textOkLoad = (TextView) mDialogLoadBase.findViewById(R.id.LoadBase_Message);
                textOkLoad.setText(fileNotFound);
                mLoadDialog = new AlertDialog.Builder(LoadBase.this)
                    .setTitle(R.string.shdd_not_base_error_dialog_title)
                    .setView(mDialogLoadBase)
                    .setPositiveButton(R.string.shdd_not_base_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            LoadBase.this.removeDialog(HardcodedConstants.LOAD_BASE_FILE_ON_CDCARD_NO);
                            modeView = MODE_START;
                            backInMain();
                        }
                    })
                    .create();
                return mLoadDialog;
        }
        // Ids not handled above get no dialog.
        return null;
    }

    /**
     * The offline path always targets external storage, so storageType is fixed before the first
     * offline step is shown.
     */
    private void downloadPcView() {
        storageType = HardcodedConstants.USE_EXTERNAL_STORAGE;
    	mOfflineBack.requestFocus();
    	layoutMainLoadBase.setVisibility(View.GONE);
    	layoutBaseOffline.setVisibility(View.VISIBLE);
    	mOfflineText.setText(adressVisitAll);
        modeView = MODE_OFFLINE_INFO1;
    }

    /**
     * Enables or disables each storage button depending on whether the remaining bytes fit, and
     * keeps a valid selection when it can. For example, with 15 MB free inside, sizeTotal 30 MB
     * and 10 MB present, 20 MB must fit, so internal is disabled and external is checked when it
     * is enabled.
     */
    private void setChekedButton() {
        mOnlineForward.setEnabled(true);

        // i: 1 - external storage, 2 - internal storage
        for (int i=1; i < 3; i++) {
            // Index 0 of each getLen array holds the total size of that base and indexes 1 and 2
            // hold the part already present on external and internal storage. The amount still to
            // fetch for a storage is sizeTotal minus this sum over the chosen bases. For example, a
            // total of 30 MB with 10 MB present leaves 20 MB that must fit.
            sizeLoad = getLenDict[i] + (hasSound ? getLenSound[i] : 0) + (hasMorph ? getLenMorph[i] : 0);
            if (i == 1) {
                // External also needs checkSdCard to succeed, so a missing card disables it even
                // when enough space is reported.
                if (aviableExternalSpace[0] >= sizeTotal - sizeLoad && checkSdCard()) {
                    mSpaceExternal.setEnabled(true);
                } else {
                    // The low-memory toast is shown only when the storage being disabled was the
                    // selected one.
                    if (mSpaceExternal.isChecked()) {
                    	Start.getStart().showToast(getString(R.string.shdd_not_base_toast_memmory_low), HardcodedConstants.TOAST_MEMMORY_LOW);
                    }
                    mSpaceExternal.setChecked(false);
                    mSpaceExternal.setEnabled(false);
                }
            }
            if (i == 2) {
                if (aviableInternalSpace[0] < sizeTotal - sizeLoad)  {
                    if (mSpaceInternal.isChecked()) {
                    	Start.getStart().showToast(getString(R.string.shdd_not_base_toast_memmory_low), HardcodedConstants.TOAST_MEMMORY_LOW);
                    }
                    mSpaceInternal.setChecked(false);
                    mSpaceInternal.setEnabled(false);
                    // When neither storage can take the download, Forward is disabled so the
                    // confirmation cannot open.
                    if (!mSpaceExternal.isEnabled()) {
                        mOnlineForward.setEnabled(false);
                    } else {
                    	mSpaceExternal.setChecked(true);
                	}
                } else {
                	mSpaceInternal.setEnabled(true);
                    if (mSpaceExternal.isEnabled()) {
                        if (!mSpaceInternal.isChecked()) {
                			mSpaceInternal.setChecked(true);
                			mSpaceExternal.setChecked(true);
                        }
                	} else {
                		mSpaceInternal.setChecked(true);
                    }
                }
            }
        }
    }

    /**
     * Remembers the storage, sums the bytes already present there for each chosen base and shows
     * them with the total. If everything is already present, for example 30 MB of 30 MB, Forward
     * is disabled because there is nothing left to fetch.
     */
    private void setChekedText(int chekedSpace) {
        mCheckedSpace = chekedSpace;
        sizeLoad = 0L;

        if (!ClientState.isDictionaryEnabled()){
        	sizeLoad = getLenDict[mCheckedSpace];
        }
        if (hasSound) {
        	sizeLoad += getLenSound[chekedSpace];
        }
        if (hasMorph) {
        	sizeLoad += getLenMorph[chekedSpace];
        }
        if (sizeTotal == sizeLoad) {
        	mOnlineForward.setEnabled(false);
        }
        mTextOtaBottom.setText("\n"
                + getString(R.string.shdd_not_base_text_ota_bottom, getSizeName(sizeTotal), getSizeName(sizeLoad))
                + getString(R.string.shdd_not_base_text_choose));
    }

    /**
     * Reads the free space of both storages and rebuilds all choices from scratch: sound and
     * morphology are preselected when missing and sizeTotal becomes the sum of each missing base's
     * total. For example, 20 MB dictionary, 50 MB sound and 5 MB morphology give 75 MB.
     */
    private void downloadOtaView(boolean show) {
        aviableExternalSpace = stream.getAviableSpace(HardcodedConstants.USE_EXTERNAL_STORAGE);
        aviableInternalSpace = stream.getAviableSpace(HardcodedConstants.USE_INTERNAL_STORAGE);
        // Set before the checkboxes are checked in code, so their listeners do not add sizes on
        // top of the sums built here.
        initSetup = true;
        hasSound = false;
        hasMorph = false;
    	sizeTotal = 0L;
        if (ClientState.isSoundEnabled() &&!ClientState.isSoundBaseActive()) {
      	    mCheckSound.setChecked(true);
      	    hasSound = true;
      	    sizeTotal += getLenSound[0];
      	    mCheckSound.setText(getString(R.string.shdd_not_base_check_sound, " (" + getSizeName(getLenSound[0]) + ")"));
        }
        if (ClientState.isMorphologyEnabled() && !ClientState.isMorphologyActive()) {
       	    mCheckMorph.setChecked(true);
       	    hasMorph = true;
            sizeTotal += getLenMorph[0];
            mCheckMorph.setText(getString(R.string.shdd_not_base_check_morph, " (" + getSizeName(getLenMorph[0]) + ")"));
        }
        if (!ClientState.isDictionaryEnabled()) {
        	sizeTotal += getLenDict[0];
        	mCheckDict.setText(getString(R.string.shdd_not_base_check_dict, " (" + getSizeName(getLenDict[0]) + ")"));
        }
        mSpaceExternal.setText(getString(R.string.shdd_not_base_online_external, getSizeName(aviableExternalSpace[0]), getSizeName(aviableExternalSpace[1])));
        mSpaceInternal.setText(getString(R.string.shdd_not_base_online_internal, getSizeName(aviableInternalSpace[0]), getSizeName(aviableInternalSpace[1])));
        // External is preselected first; setChekedButton may then move the selection, so
        // setChekedText follows whichever button ends up checked.
        mSpaceExternal.setChecked(true);
        setChekedButton();
        setChekedText(mSpaceInternal.isChecked() ? HardcodedConstants.USE_INTERNAL_STORAGE : HardcodedConstants.USE_EXTERNAL_STORAGE);
        mSpaceExternal.requestFocus();
        // With show false only the values are refreshed and the layouts stay as they are.
        if (show) {
            layoutMainLoadBase.setVisibility(View.GONE);
            layoutOtaLoadBase.setVisibility(View.VISIBLE);
        }
        modeView = MODE_ONLINE_START;
        // Cleared at the end so later taps on the checkboxes update sizeTotal again.
        initSetup = false;
    }

    /**
     * Checks only the dictionary parts under the brand folder; empty ids are skipped, and the
     * first missing file ends the loop with false.
     */
    private boolean CheckedFile() {
        boolean result = true;
    	String dictPath = "/sdcard/" + getString(R.string.shdd_bernd_dictonary);
        File[] prcFile = {new File(dictPath + '/' + dictId[0] + ".prc"), new File(dictPath + '/' + dictId[1] + ".prc")};

    	for (int i = 0; i < 2; i++) {
            if (dictId[i].compareTo("") != 0) {
                if (!prcFile[i].exists()) {
                    result = false;
                    break;
                }
            }
    	}
    	return result;
    }

    /**
     * Picks megabytes or kilobytes by whether the value reaches 1024*1024 or 1024, then truncates
     * to one decimal. For example, 1536 gives "1.5 Kb" and 3500000 gives "3.3 Mb"; values below
     * 1024 are returned as the double itself, such as "500.0 b".
     */
    static public String getSizeName(double bytes) {

        String szDimension;
        double val;

        if (Math.floor(bytes / (1024 * 1024)) > 0) {      //Megabytes
      	    szDimension =" Mb";
      	    val = bytes / 1024 / 1024;
        }
        else {
      	    if (Math.floor(bytes / 1024) > 0) {               //Kilobytes
        	    szDimension =" Kb";
        	    val = bytes / 1024;
            }
            else {
          	    return bytes + " b";
            }
        }

        // floor(val*10)/10 cuts instead of rounding, so 1.99 Mb is shown as 1.9 Mb.
        String sVal = Double.toString(Math.floor(val * 10) / 10);
        return sVal + szDimension;
    }

    /**
     * Back walks the same steps as the on-screen back buttons; in MODE_ONLINE_END it stops the
     * transfer and resets the mode without switching the layout itself.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            switch(modeView) {
                case MODE_START:
                    goActivityStart(HardcodedConstants.RETURN_CODE_CANCEL);
                    break;
                case MODE_OFFLINE_INFO1:
                    backInMain();
                    modeView = MODE_START;
                    break;
                case MODE_OFFLINE_INFO2:
                    mOfflineText.setText(adressVisitAll);
                    modeView = MODE_OFFLINE_INFO1;
                    break;
                case MODE_OFFLINE_INFO3:
                    askToCopyFiles();
                    break;
                case MODE_ONLINE_START:
                    layoutOtaLoadBase.setVisibility(View.GONE);
                    layoutMainLoadBase.setVisibility(View.VISIBLE);
                    modeView = MODE_START;
                    break;
                case MODE_ONLINE_END:
                    if (stream != null) {
                        stream.stopDownload();
                    }
                    modeView = MODE_START;
                    break;
            }
            // Back is always consumed here. Only MODE_START finishes the activity, with result
            // code RETURN_CODE_CANCEL.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
         }
    }

    /**
     * Shows the copy instructions with the brand folder name; a separate text is used when
     * external storage is in MEDIA_SHARED state, which Android reports while the card is shared
     * over USB.
     */
    private void askToCopyFiles() {
    	if (Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
    		mOfflineText.setText(getString(R.string.shdd_not_base_offline_info2_1, getString(R.string.shdd_bernd_dictonary)));
        } else {
            mOfflineText.setText(getString(R.string.shdd_not_base_offline_info2, getString(R.string.shdd_bernd_dictonary)));
        }
        modeView = MODE_OFFLINE_INFO2;
    }

    /**
     * Stops any running transfer whenever the activity leaves the screen, so a download never
     * continues after onStop.
     */
    protected void onStop() {
        super.onStop();
        if (stream != null) {
            stream.stopDownload();
        }
    }

    /**
     * Static and holding no instance, so every action goes through loadBase; that field must point
     * at the live activity before any message arrives.
     */
    static Handler UpdateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what){
                // download cancelled
                case StreamingBase.LOAD_STOP:
                    loadBase.stopLoad();
                    break;
                // download finished
                case StreamingBase.LOAD_OK:
                    loadBase.goActivityStart(HardcodedConstants.RETURN_CODE_OK);
                    break;
                // download error
                case StreamingBase.LOAD_ERROR:
                    // stopLoad runs first so the user is back on the storage choice screen when
                    // the error dialog appears over it.
                    loadBase.stopLoad();
                    // errorMessage must be set before showDialog(LOAD_BASE_ERROR), because onCreateDialog reads
                    // it when it builds the dialog.
                    loadBase.errorMessage = msg.getData().getString("Error");
                    loadBase.showDialog(HardcodedConstants.LOAD_BASE_ERROR);
                    break;
                // Code 3 reopens the storage choice screen with fresh free-space values through
                // downloadOtaView(true).
                case 3:
                    loadBase.downloadOtaView(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
