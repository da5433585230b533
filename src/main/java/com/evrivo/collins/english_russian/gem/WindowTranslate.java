/*
 * Shows dictionary articles in a WebView and keeps a browsing history that the back and forward
 * menu items walk through. Taps on the page's custom-scheme links become new translations, sound
 * requests or viewer screens. Article HTML arrives through append under the BASE URL.
 * MyWeb.onPageFinished then either jumps to a pending anchor or records the shown item in history.
 * A new link translation calls prepareHistory with the current index and resets the index to 0,
 * while backHistory and forwardHistory move the index and translate the stored item again.
 * ProgressHandler shows or hides a non-cancelable wait dialog in response to messages.
 */
package com.evrivo.collins.english_russian.gem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.net.URLDecoder;
import java.util.List;

public class WindowTranslate implements ITranslationTarget
{
    /**
     * Base URL for every page loaded through append. onPageFinished only acts on URLs that start
     * with it, and anchor jumps are loaded as BASE plus "#" plus the label.
     */
    public static final String BASE = "fake:/translation";
    public static final String ENCODING = "UTF-8";
    public static final String MIME_TYPE = "text/html";
    
    private WebView web;
    ProgressDialog myProgress;
    private LinearLayout webLayout;
    private Handler handler;
    /**
     * Position in history of the page on screen. New translations land at 0, backHistory raises it
     * and forwardHistory lowers it, and both keep it between 0 and the history size minus one.
     */
    private int currentHistoryIndex = 0;
    /**
     * Flipped by each MENU key press, so setMenu runs on every other press.
     */
    private boolean menuPress = false;


    /**
     * Message codes read by ProgressHandler.handleMessage.
     */
    public final static int TRANSLATION_FINISHED = 0;
    public final static int SIMPLE_TOUCH_FOCUS = 1;
    public final static int SHOW_TRANSLATION_PROGRESS = 13;
    public final static int HIDE_TRANSLATION_PROGRESS = 14;

    public static class ProgressHandler extends Handler
    {
        Activity app;
        WebView webView;
        ProgressDialog myProgress;
        
        public ProgressHandler(Activity app, WebView webView)
        {
            this.app = app;
            this.webView = webView;
            
            myProgress = new ProgressDialog(app);
            myProgress.setMessage(app.getString(R.string.shdd_direction_weit_title));
            myProgress.setIndeterminate(true);
            // The dialog starts non-cancelable, and setCancelListener is the only shown way to let
            // the user dismiss it.
            myProgress.setCancelable(false);
        }
        
        public void setCancelListener(DialogInterface.OnCancelListener listener)
        {
            myProgress.setCancelable(true);
            myProgress.setOnCancelListener(listener);
        }

        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case TRANSLATION_FINISHED:
                    // Finishing a translation queues a HIDE message 500 ms later, which closes the
                    // wait dialog if it is showing.
                    sendMessageDelayed(obtainMessage(HIDE_TRANSLATION_PROGRESS), 500);
                    break;
                case SHOW_TRANSLATION_PROGRESS:
                    // The isShowing checks make repeated SHOW or HIDE messages harmless.
                    if (myProgress != null && !myProgress.isShowing())
                        myProgress.show();
                    break;
                case HIDE_TRANSLATION_PROGRESS:
                    if (myProgress != null && myProgress.isShowing())
                        myProgress.dismiss();
                    break;
                default:
                    super.handleMessage(msg);
                break;
            }
        }
    }
    
    private History history = new History();
    private Start app;
    /**
     * Set once the current item's own label anchor has been jumped to, so onPageFinished does not
     * jump to it again. webinit and getTranslateHistory reset it.
     */
    private boolean labelGo = false;
    /**
     * Anchor asked for by the last "link" or "info" tap. MyWeb.setLabelTag sets it, and
     * onPageFinished clears it after loading the jump URL.
     */
    public String labelTag;
    
    /**
     * Looks up the layout and WebView through the activity, so the activity's content view must
     * already be set. The panel starts hidden and blank.
     */
    public WindowTranslate(Start app)
    {
        this.app = app;

        webLayout = (LinearLayout)app.findViewById(R.id.webLayout);
        web = (WebView)app.findViewById(R.id.uberset);
        
        handler = new ProgressHandler(app, web);
        
        webinit();
        wGone();
    }
    
    /**
     * Also resets the index, so the next page shown is recorded as the newest entry.
     */
    public void clearHistory()
    {
        history.clear();
        currentHistoryIndex = 0;
    }
    
    public WebView getWeb()
    {
        return web;
    }

    public void clear() {
           web.stopLoading();
           // This load does not use BASE, so onPageFinished skips the blank page and it never
           // reaches history.
           web.loadData("", MIME_TYPE, ENCODING);
    }

    public void close() {
    }

    public void wVisible()
    {
        webLayout.setVisibility(View.VISIBLE);
        web.requestFocus();
    }

    public void wGone()
    {
        web.stopLoading();
        clear();
        webLayout.setVisibility(View.GONE);
    }    

    
    public boolean isNeedScrollToLabel()
    {
        return labelTag != null;
    }
    
    public void append(String data)
    {
        // BASE as base URL is what lets onPageFinished recognise the page and lets "#label" URLs
        // resolve against it.
        web.loadDataWithBaseURL(BASE, data, MIME_TYPE, ENCODING, null);
    }
    
    @SuppressWarnings("static-access")
    private void webinit(){
        labelGo = false;
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setLightTouchEnabled(true);
        web.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        web.setWebViewClient(new MyWeb());
        web.setFocusable(true);

        // MENU toggles the translate menu, and BACK stores the history's first word as the current
        // word and returns to the start screen. Any non-system key not listed starts a new search
        // with its character. Returning false leaves every key to the WebView's normal handling as
        // well.
        web.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) 
                {
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_UNKNOWN:
                    case KeyEvent.KEYCODE_SOFT_LEFT:
                    case KeyEvent.KEYCODE_HOME:
                    case KeyEvent.KEYCODE_CALL:
                    case KeyEvent.KEYCODE_ENDCALL:
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        break;
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        break;
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                        break;
                    case KeyEvent.KEYCODE_VOLUME_UP:
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                    case KeyEvent.KEYCODE_CAMERA:
                    case KeyEvent.KEYCODE_COMMA:
                    case KeyEvent.KEYCODE_ALT_LEFT:
                    case KeyEvent.KEYCODE_ALT_RIGHT:
                    case KeyEvent.KEYCODE_SHIFT_LEFT:
                    case KeyEvent.KEYCODE_SHIFT_RIGHT:
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                        break;
                    case KeyEvent.KEYCODE_MENU:
                        if(!menuPress){
                            setMenu();
                            menuPress = true;
                        }else{
                            menuPress = false;
                        }
                        break;
                    case KeyEvent.KEYCODE_BACK:
                        // The history's first word is put back in ClientState so the home screen
                        // shows the word the user started from.
                        WordItem wi = getEntryPoint();
                        if (wi != null) {
                            ClientState.setTranslatedItem(wi);
                            ClientState.setWordForTranslation(wi.getWord());
                        }
                        app.goHome();
                        break;
                    case KeyEvent.KEYCODE_0:
                    case KeyEvent.KEYCODE_1:
                    case KeyEvent.KEYCODE_2:
                    case KeyEvent.KEYCODE_3:
                    case KeyEvent.KEYCODE_4:
                    case KeyEvent.KEYCODE_5:
                    case KeyEvent.KEYCODE_6:
                    case KeyEvent.KEYCODE_7:
                    case KeyEvent.KEYCODE_8:
                    case KeyEvent.KEYCODE_9:
                    case KeyEvent.KEYCODE_STAR:
                    case KeyEvent.KEYCODE_POUND:
                    default:
                        // System keys are skipped. For other keys getUnicodeChar gives the typed
                        // character; for example, the digit key 5 sets "5" as the word and opens
                        // the home screen.
                        if (event.isSystem()) break;
                        ClientState.setWordForTranslation(String.valueOf((char)event.getUnicodeChar()));
                        app.goHome();
                        break;
                    }
                    return false;
                }
            }
        );
    }
    
    /**
     * Picks the menu from where currentHistoryIndex sits: at 0 nothing is forward, and with a
     * single entry nothing is back either; at size minus one nothing is back; otherwise both work.
     * With 3 entries, index 0 gives the forward-disabled menu, 1 the full menu and 2 the
     * back-disabled menu.
     */
    public void setMenu()
    {
        int size = history.getSize();
        int idMenu;
        if(currentHistoryIndex < 1){//no forward
            if(size == 1){
                idMenu = R.menu.menu_trnsl_forward_back_disable;
            }else {
                idMenu = R.menu.menu_trnsl_forward_disable;
            }
        }else if(currentHistoryIndex == size-1){//no back
            idMenu = R.menu.menu_trnsl_back_disable;
        }else{
            idMenu = R.menu.menu_translate;
        }

        // Before the options menu exists, the id is stored as the default for when it is created;
        // afterwards it is applied directly.
        if(app.getMenu() == null){
            app.setIdMenuDefault(idMenu);
        }else{
            app.setMenu(idMenu);
        }
    }
    
    /**
     * Steps toward older entries. If that would pass the end, the index is put back and nothing
     * reloads: with 2 entries at index 1, the call leaves the index at 1.
     */
    public void backHistory(){
        currentHistoryIndex++;
        if(currentHistoryIndex < history.getSize()){
            getTranslateHistory();
        }else{
            currentHistoryIndex--;
        }
  
    }
    
    /**
     * Steps toward newer entries, and undoes the change when the index is already at 0.
     */
    public void forwardHistory(){
        currentHistoryIndex--;
        if(currentHistoryIndex >= 0){
            getTranslateHistory();
        }else{
            currentHistoryIndex++;
        }
    }
    
    /**
     * Translates the entry at currentHistoryIndex again. Items flagged as additional info go
     * through translateAddtitle with their dictionary and word ids, and the rest go through
     * translateItem.
     */
    private void getTranslateHistory()
    {
        clear();
        Start.clearTranslationResult();
        // Resetting labelGo lets the reloaded item jump to its own label again.
        labelGo = false;
        WordItem item = history.getWord(currentHistoryIndex);
        if(item.isAdditionalInfo()){
            app.translateAddtitle(item.getDictId(), item.getWordId());
        }else{
            app.translateItem(item);
        }
    }
    
    /**
     * Posts a synthetic ACTION_DOWN at the view's top-left corner 600 ms later, after the page has
     * finished, to give the WebView touch focus.
     */
    private void getSimpleTouchFocus(final WebView webView, Handler handler){
        handler.postDelayed(new Runnable() {
            
            public void run() {
                webView.dispatchTouchEvent(MotionEvent.obtain(1, 1, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0));
            }
        }, 600);
    }
    
    public Handler getHandler()
    {
        return handler;
    }
    
    final class MyWeb extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
            // The scheme picks the action. The first path segment, when it is numeric, is the
            // dictionary id; otherwise dict stays 0.
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            // Every action except opening a table clears the current translation result first.
            if (!scheme.equals("table"))
                Start.clearTranslationResult();
            List<String> segments = uri.getPathSegments();
            int dict = 0;
            try{
                dict = Integer.parseInt(segments.get(0));
            }catch(Exception e){
                
            }
            // "dict" links translate the URL-decoded fragment as a word. Only lang=1 sets
            // direction to true; a missing or different value leaves it false.
            if(scheme.equals("dict")){
                boolean direction = false;
                String dir = uri.getQueryParameter("lang");
                if(dir != null && Integer.valueOf(dir) == 1){
                    direction = dir.equals(String.valueOf(1));
                }
                runNewTranslation(URLDecoder.decode(uri.getFragment()), direction, dict);
                return true;
            }else if(scheme.equals("sound")){
                String sId = uri.getQueryParameter("id");
                // The sound id comes from the id query parameter and goes with the dictionary id
                // to the activity's handler.
                app.getHandler().sendMessage(app.createSoundMessage(dict, Integer.valueOf(sId)));
                return true;
            }else if(scheme.equals("link")){
                // A "link" remembers its label so the new article scrolls to it once loaded.
                setLabelTag(uri.getQueryParameter("label"));
                runNewTranslation(URLDecoder.decode(uri.getFragment()), false, dict);
                return true;
            }else if(scheme.equals("info")){
                setLabelTag(uri.getQueryParameter("label"));
                runNewTranslationAddTitle(uri, dict);
                return true;
            }else if(scheme.equals("image")){
                Intent i = new Intent(app,WebImage.class);
                i.putExtra("tag", "img");
                i.putExtra("url", new Uri.Builder().scheme("http").encodedAuthority(uri.getAuthority()).encodedPath(uri.getPath()).build().toString());
                app.startActivity(i);
                return true;
            } else if(scheme.equals("table")){
                Intent i = new Intent(app,WebImage.class);
                i.putExtra("tag", "table");
                // Drops the leading slash of the path.
                i.putExtra("url", uri.getPath().substring(1));
                app.startActivity(i);
                return true;
            } else if(scheme.equals("mailto")){
                Intent i =new Intent(Intent.ACTION_SENDTO, uri);
                app.startActivity(i);
                return true;
            } else if(scheme.equals("http")){
                // Links to the REG authority open the registration dialog. Any other http link
                // goes to WindowBuy with its decoded URL.
                if(uri.getAuthority().equals(FormattedTextData.REG)){
                    app.showDialog(HardcodedConstants.REGISTER_DIALOG);
                }else {
                    WindowBuy.getInetAdres(app, URLDecoder.decode(url));
                }
                return true;
            }
            // Returning false lets the WebView load the URL itself.
            return false;
        }
        
        private void runNewTranslation(Uri uri, boolean direction, int id)
        {
            history.prepareHistory(currentHistoryIndex);
            currentHistoryIndex = 0;
            app.translateWord(uri.getFragment(), id, direction);
        }

        /**
         * Each new translation from a link lets history prepare from the current index, then
         * resets the index to 0 so the finished page is recorded as the newest entry.
         */
        private void runNewTranslation(String url, boolean direction, int id)
        {
            history.prepareHistory(currentHistoryIndex);
            currentHistoryIndex = 0;
            app.translateWord(url, id, direction);
        }
        
        private void runNewTranslationAddTitle(Uri uri, int id)
        {
            history.prepareHistory(currentHistoryIndex);
            currentHistoryIndex = 0;
            app.translateAddtitle(id, uri.getFragment());
        }
        
        public void setLabelTag(String label)
        {
            labelTag = label;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // Only pages loaded under BASE count here; the branch either jumps to an anchor or
            // records the item.
            if (url.startsWith(BASE)) {
                WordItem item = ClientState.getTranslatedItem();
                // Jumps when a link asked for a label, or when the translated item carries a label
                // it has not yet jumped to.
                if (isNeedScrollToLabel() || (item != null && item.hasLabel() && !labelGo)) {
                    // A label from a link is stored on the item. Otherwise the item's own label is
                    // used, and labelGo marks it as visited.
                    if (labelTag != null) {
                        item.setLabelTag(labelTag);
                    } else {
                        labelTag = item.getLabelTag();
                        labelGo = true;
                    }
                    web.loadUrl(BASE + "#" + labelTag);
                    // Cleared so the next finished load is not treated as a pending jump.
                    labelTag = null;
                } else {
                    // Only pages shown at index 0 are added, so pages reloaded from deeper history
                    // positions are not added again.
                    if (item != null && currentHistoryIndex == 0) {
                        history.addWord(item);
                    }
                    getSimpleTouchFocus(web, getHandler());
                }
            }
        }
    }
    
    public WordItem getEntryPoint()
    {
        return history.getFirstWord();
    }

}
