/*
 * Recent-lookup list of WordItems, newest at index 0, held in a synchronized list that most
 * methods also lock explicitly. addWord moves a word to the front as a sealed copy, trims to the
 * capacity and notifies the listener; clear also notifies. toXml and fromXml save and load the
 * whole list as a Base64-encoded serialized string under the key "History".
 */
package com.evrivo.collins.english_russian.gem;

import android.content.SharedPreferences;

import net.iharder.Base64;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class History implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<WordItem> words;
    private int historyCapacity;

    public History() {
        // Capacity stays 0 here, which disables trimming in addWord.
        words = Collections.synchronizedList(new ArrayList<WordItem>());
    }

    public History(int capacity) {
        words = Collections.synchronizedList(new ArrayList<WordItem>());
        historyCapacity = capacity;
    }

    public interface ChangeListener {
        public void onHistoryChange(List<WordItem> words);
    }

    /**
     * Transient, so serializing this object skips the listener.
     */
    transient private ChangeListener listener;
    
    public void setChangeListener(ChangeListener l) {
        listener = l;
    }
    
    /**
     * @return previous change listener
     */
    public ChangeListener removeChangeListener() {
        // Returns the listener that was set, possibly null, so the caller can reinstate it later.
        ChangeListener l = listener;
        if (listener != null)
            listener = null;
        return l;
    }

    public int getSize() {
        synchronized (words) {
            return words.size();
        }
    }
    
    public List<WordItem> getWords() {
        synchronized (words) {
            // A read-only view backed by the live list, not a copy, so it shows later changes.
            return Collections.unmodifiableList(words);
        }
    }
    
    public void clear() {
        synchronized (words) {
            words.clear();
        }
        notifyHistoryChanged();
    }

    private void notifyHistoryChanged() {
        if (listener != null)
            listener.onHistoryChange(getWords());
    }

    public void toXml(final SharedPreferences prefs) throws IOException {
        synchronized (words) {
            SharedPreferences.Editor ed = prefs.edit();
            String ser = Base64.encodeObject((Serializable)words);
            ed.putString("History", ser);
            ed.commit();
        }
    }

    @SuppressWarnings("unchecked")
    public void fromXml(final SharedPreferences prefs) throws IOException {
        synchronized (words) {
            // Loads only into an empty list, so repeated calls do not duplicate entries.
            if (words.size() <= 0) {
                String ser = prefs.getString("History", null);
                if (ser != null) {
                    try {
                        List<WordItem> loaded = (List<WordItem>) Base64.decodeToObject(ser);
                        if (loaded != null)
                            words.addAll(loaded);
                    } catch (ClassNotFoundException e) {
                        // A class missing during deserialization is reported as an IOException, so
                        // callers handle one failure type.
                        throw new IOException(e.getMessage());
                    }
                }
            }
        }
    }

    public void prepareHistory(int indexHistory) {
        // Drops the newest min(indexHistory, size) entries. With size 5 and index 3, the two
        // oldest remain; with index 10, the list is emptied. Does not notify the listener.
        int count = Math.min(indexHistory, words.size());
        for (int i = 0; i < count; i++)
            words.remove(0);
    }

    public void addWord(WordItem item) {
        synchronized (words) {
            // Removes an entry equal to item, if any, so a repeated word moves to the front
            // instead of appearing twice. A sealed copy is stored rather than the caller's object.
            words.remove(item);
            WordItem element = new WordItem(item);
            element.setSealed(true);
            words.add(0, element);
            // With capacity 20 and size 21, subList(20, 21) is cleared, dropping the oldest entry.
            if (historyCapacity > 0 && words.size() > historyCapacity)
                words.subList(historyCapacity, words.size()).clear();
            notifyHistoryChanged();
        }
    }

    public WordItem getWord(int position) {
        synchronized (words) {
            return words.get(position);
        }
    }

    public WordItem getFirstWord() {
        synchronized (words) {
            // for history with additional info
            for (int i = words.size() - 1; i >= 0; i--) {
                WordItem item = words.get(i);
                if (!item.isAdditionalInfo())
                    return item;
            }
            return null;
        }
    }
}
