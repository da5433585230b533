/*
 * Wraps a dictionary engine with optional sound and morphology bases and turns lookups by text or
 * by index into WordItem objects. Each WordItem carries the entry position, the exact-match id,
 * the sound id, the morphology state and the filter state. Text is normalized by filterWord
 * through the engine's string manager before any search, and wordFindCorrect then prefers an entry
 * that matches character for character. When the engine is an IDictionary2, its filter state is
 * shared mutable state, so lookups that change it save the previous value and put it back
 * afterward. The pair, fuzzy and pattern views are new Dictionary instances over a derived engine:
 * the pair view takes the sound and morphology pairs, and the others reuse this instance's sound
 * and morpho.
 */
package com.evrivo.collins.english_russian.gem;

import com.evrivo.engine.FuzzyFilter;
import com.evrivo.engine.IBrandDictionary;
import com.evrivo.engine.IDictionary;
import com.evrivo.engine.IDictionary2;
import com.evrivo.engine.IDictionaryInfo;
import com.evrivo.engine.IFilteredDictionary;
import com.evrivo.engine.IMultimediaDictionary;
import com.evrivo.engine.IPairDictionary;
import com.evrivo.engine.IRegex;
import com.evrivo.engine.RegexFilter;
import com.evrivo.engine.TopFuzzyFilter;
import com.evrivo.engine.sldException;
import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;
import com.evrivo.engine.sldHeader;
import com.evrivo.engine.sldStr;
import com.evrivo.sound.SoundData;
import com.evrivo.wrappers.sound.ISoundCore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Dictionary implements IDictionaryLookup {	
	IDictionary engine;
	Sound.SoundBase sound;
	Morphology.MorphoBase morpho;
	/**
	 * Cached from the engine info once, at construction.
	 */
	int id;

	public Dictionary(IDictionary engine, Sound.SoundBase sound, Morphology.MorphoBase morpho) {
		this.engine = engine;
		this.sound = sound;
		this.morpho = morpho;
		id = engine.getInfo().getDictID();
	}
	
	protected IPairDictionary getPair(IDictionary dictionary) {
		IPairDictionary result = null;
		if (dictionary instanceof IPairDictionary) {
			result = ((IPairDictionary)dictionary).getPair();
		}
		return result;
		
	}
	
	/**
	 * Returns null when the engine is not an IPairDictionary or reports no pair. Each call builds
	 * a new wrapper, so hasPair followed by getPair asks the engine twice; a missing sound or
	 * morpho base stays null on the pair side.
	 */
	public Dictionary getPair() {
		IPairDictionary pair = getPair(engine);
		if (pair == null)
			return null;
		
		return new Dictionary(pair,
				sound != null ? sound.getPair() : null, 
				morpho != null ? morpho.getPair() : null);
	}
	
	public boolean hasPair() {
		return (getPair(engine) != null);
	}
	
	public int getId() {
		return id;
	}

	public Direction getDirection() {
		return new Direction(engine.getInfo().getLanguageCode(), engine.getInfo().getPairLanguageCode());
	}
	
	/**
	 * The item id is the caller's list position. The word id is the exact entry when morphology
	 * found one, and the translation entry otherwise. The MorphoState is copied, so setting
	 * soundId on the item does not change the caller's object, and a sound failure is only printed
	 * while the item is still returned.
	 */
	WordItem fillMorphologyItem(int pos, MorphoState morpho) {
		WordItem item = new WordItem();
		item.setId(pos);
		item.setWord(morpho.word);
		item.setWordId(morpho.exactMatch ? morpho.wordIndex : morpho.translateIndex);
		fillEngineState(engine, item);
		item.setMorpho(new MorphoState(morpho));
		
		try {
			item.setSoundId(getSoundId(item.getWord()));
			if (morpho.exactMatch) 
				item.getMorpho().soundId = item.getSoundId();
			else if (morpho.translateIndex != -1) {
				// Only the first form flagged as a translation supplies the sound id.
				for (int i = 0; i < morpho.forms.length; i++) {
					if (morpho.forms[i].translate) {
						item.getMorpho().soundId = getSoundId(morpho.forms[i].word);
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return item;
	}
	
	/**
	 * Returns true only when the engine is an IDictionary2 and doFilter reports a change; callers
	 * use true to know they must restore the previous filter state.
	 */
	protected boolean updateFilterState(IDictionary dictionary, String word) {
		boolean result;
		
		if (dictionary instanceof IDictionary2) {
			int length = word.length();
			// The buffer is one element longer than the text, and Java leaves that last element
			// zero, so "cat" becomes four chars ending in 0, which serves as the terminator.
			char[] charWord = new char[length + 1];
			word.getChars(0, length, charWord, 0);
			result = ((IDictionary2)dictionary).doFilter(charWord);
		} else 
			result = false;
		
		return result;
	}

	protected boolean updateFilterState(IDictionary dictionary, char[] word) {
		return (dictionary instanceof IDictionary2) ? 
				((IDictionary2)dictionary).doFilter(word):
				false;
	}
	
	protected String getWordByIndex(IDictionary dictionary, int index, int translate) throws sldExceptionResource, sldExceptionInternal {		
		char[] word = dictionary.getWordCharsByIndex(index, translate);
		// The string is cut to the length sldStr.strWLen reports for the returned buffer.
		return new String(word, 0, sldStr.strWLen(word));
	}
	
	/**
	 * With id -1 the word is searched by text: id becomes the nearest position and wordId the
	 * exact entry, or -1 when there is none. With a null word and an id, the word is read from
	 * that index instead. A null word with id -1 yields null.
	 */
	protected WordItem fillItemImpl(String word, int id, boolean morphology) {
		WordItem item = new WordItem();
		int filter_state;
		boolean updateFilter = false;	//used for optional update of filter state when forming WordItem for pair dictionary
		
		item.setId(id);
		item.setWordId(id);
		fillEngineState(engine, item);
		// Captured before any search changes the engine's filter, so it can be put back on every
		// path.
		filter_state = item.getFilterState();
		if (word != null) {
			item.setWord(word);
			
			if (id == -1) {	//no word index specified, find in dictionary
				try {
					updateFilter = updateFilterState(engine, word);
					item.setId(getWordIndex(word));
					item.setWordId(getWordExactId(word));
				} catch (Exception e) {
					e.printStackTrace();
					if (updateFilter)
						((IDictionary2)engine).setFilterState(filter_state);
					return null;
				}
			}
		}
		
		// Runs when only an id was given; the id is treated as an exact-match index.
		if (item.getWord() == null && item.getWordId() != -1) {
			//word is requested by specifying id of exact match
			try {
				item.setWord(getWordByIndex(engine, item.getId(), 0));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		if (item.getWord() == null) {
			//couldn't set word with id specified
			item = null;
		} else {
			try {
				item.setSoundId(getSoundId(item.getWord()));
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			if (morphology) {
				try {
					item.setMorpho(getMorphoState(item.getWord()));
					// Morphology supplies a word id only when there was no exact entry. The
					// translation entry's headword then supplies a sound id if morphology had
					// none.
					if (item.getWordId() == -1 && item.getMorpho() != null) {
						//fill word using morphology if it wasn't translation and morphology is for translation
						item.setWordId(item.getMorpho().translateIndex);
						if (item.getMorpho().soundId == -1) {
							try {
								item.getMorpho().soundId = getSoundId(getWordByIndex(engine, item.getWordId(), 0));
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} catch (sldExceptionResource e) {
					e.printStackTrace();
				} catch (sldExceptionInternal e) {
					e.printStackTrace();
				}
			}
			// The item keeps the filter state the lookup produced, and the engine returns to its
			// earlier state. The item can re-apply its state later through
			// setFilterState(WordItem).
			if (updateFilter) {
				//restore filter_state for this dictionary
				IDictionary2 dictionary = (IDictionary2)engine;
				item.setFilterState(dictionary.getFilterState());
				dictionary.setFilterState(filter_state);
			}
		}
		
		return item;
	}
	
	public WordItem fillItem(String word, int id, boolean morphology) {
		return fillItemImpl(word, id, morphology);
	}
	
	public WordItem fillItemOrPair(String word, int id, boolean morphology) {
		WordItem result = fillItemImpl(word, id, morphology);
		// Falls back to the pair direction when this side failed, or found neither an exact entry
		// nor a morphology state. The pair result is used only if it found one of these; otherwise
		// the original result, possibly null, is returned.
		if ((result == null || (result.getWordId() == -1 && result.getMorpho() == null)) && hasPair()) {
			WordItem pair = getPair().fillItemImpl(result != null ? result.getWord() : word, -1, morphology);
			if (pair != null && (pair.getWordId() != -1 || pair.getMorpho() != null))
				return pair;
		}
		
		return result;
	}
	
	/**
	 * Info entries are flagged as additional info. The word is null when the name cannot be read
	 * or the engine is not a brand dictionary.
	 */
	WordItem fillInfoItem(int id) {
		WordItem item = new WordItem();
		CharSequence infoName = null;
		try {
			infoName = getInfoName(id);
		} catch (sldExceptionResource e) {
			e.printStackTrace();
		}
		item.setWord(infoName != null ? infoName.toString() : null);
		item.setWordId(id);
		item.setAdditionalInfo(true);
		fillEngineState(engine, item);

		return item;
	}
	
	protected void fillEngineState(final IDictionary engine, WordItem item) {
		item.setDictId(engine.getInfo().getDictID());
		if (engine instanceof IDictionary2)
			item.setFilterState(((IDictionary2)engine).getFilterState());
	}
	
	@Override
	public boolean isExactMatch(String word) {
		return (getWordExactId(word) != -1);
	}
	
	@Override
	public int getWordIndex(String word) throws sldExceptionResource, sldExceptionInternal {
		// toCharArray gives no trailing zero, so filterWord always splits a non-empty word before
		// the engine searches for its nearest position.
		return engine.getWordByText(filterWord(word.toCharArray()));
	}
	
	/**
	 * Uses the engine's comparison, which wordFindCorrect treats as coarser than the exact
	 * sldStr.strWCmp.
	 */
	protected int strWCMP(IDictionary dictionary, char[] str1, char[] str2) {
		if (dictionary instanceof IDictionary2)
			return ((IDictionary2)dictionary).strWCMP(str1, str2);
		
		return dictionary.getStringManager().strWCMP(str1, str2);
	}
	/**
	 * Starts at the engine's nearest position and returns -1 unless that entry compares equal
	 * under the engine's comparison. Otherwise it scans forward through the equal run for an exact
	 * match. Example: entries 10 and 11 both compare equal and only 11 matches exactly, so the
	 * result is 11; if neither matched exactly, the result would be 10.
	 */
	protected int wordFindCorrect(char[] word) {
        int curIndex = -1;
        char[] str = null;
		try {
			char[] dest = filterWord(word);

            curIndex = engine.getWordByText(dest);
            str = getWordChars(curIndex);
			if (strWCMP(engine, str, dest) == 0) {
				int savedIndex = curIndex;
				boolean foundExact = false;
				do {
					if (sldStr.strWCmp(str, dest) == 0) {
						foundExact = true;
						break;
					}
					// Stops at the end of the word list so the scan never reads past the last
					// index.
					if (++curIndex >= getNumberOfWords()) 
						break;
					str = getWordChars(curIndex);
				} while (strWCMP(engine, str, dest) == 0);
				if (!foundExact)
                    curIndex = savedIndex;
                return curIndex;
			} else 
                return -1;
		} catch (sldException e) {
			e.printStackTrace();
		}
		
		return -1;
	}
	
	@Override
	public int getWordExactId(String word) {
		// The extra zero element terminates the text for wordFindCorrect.
		char[] chars = new char[word.length() + 1];
		
		word.getChars(0, word.length(), chars, 0);
        return wordFindCorrect(chars);
	}
	
	protected char[] getWordChars(int index) throws sldExceptionResource, sldExceptionInternal {
		return filterWord(engine.getWordCharsByIndex(index, 0));
	}
	
	public String getWord(int pos) throws sldExceptionResource, sldExceptionInternal {
		return getWordByIndex(engine, pos, 0);
	}

	@Override
	public String filterInput(String word) {
		// Null, empty and one-character inputs are returned unchanged without splitting.
		if (word == null || word.length() < 2)
			return word;
		
		char[] filtered = filterWord(word.toCharArray());
		return new String(filtered, 0, sldStr.strWLen(filtered));
	}
	
	/**
	 * Splits into a new buffer one element longer when the engine has a search index, or when the
	 * input lacks a trailing zero. Otherwise the same array is returned. An empty array is always
	 * returned as is.
	 */
	protected char[] filterWord(char[] word) {
		char[] result = word;
		boolean filter = false;
		
		if (engine instanceof IDictionary2) {
			if (((IDictionary2)engine).hasSearchIndex())
				filter = true;
		}
		if (word != null && word.length > 0
				&& (filter  || word[word.length - 1] != 0)) {
			result = new char[word.length + 1];
			
			engine.getStringManager().split(word, result, null);
		}
		
		return result;
	}
	
	@Override
	public int getSoundId(String word) throws IOException {
		int result = -1;
		
		if (sound != null && sound.isActive()) {
			ISoundCore core = sound.getSoundCore();
			if (core != null) {
				// Stress marks are removed and the text is filtered before the sound index is
				// searched; -1 means no sound.
				result = core.findWord(filterInput(Utils.removeStress(word)));
			}
		}
		
		return result;
	}

	@Override
	public MorphoState getMorphoState(String word) throws sldExceptionResource,
			sldExceptionInternal {
		// The wrapper passes itself, so morphology can call back into its lookups.
		return (morpho != null && morpho.isActive()) ? morpho.getMorphoInfo(filterInput(word), this) : null;
	}

	public int getNumberOfWords() {
		return engine.getInfo().getNumberOfWords();
	}

	public String getTitle(int lang) {
		return engine.getInfo().getText(lang, 2);
	}

	public int getNumberOfInfo() {
		return engine instanceof IBrandDictionary ? ((IBrandDictionary)engine).getNumberOfInfo() : 0;
	}

	/**
	 * The filter-state setters do nothing for engines that are not IDictionary2.
	 */
	public void setFilterState(WordItem word_item) {
		if (engine instanceof IDictionary2) {
			((IDictionary2)engine).setFilterState(word_item.getFilterState());
		}
	}
	
	public void setFilterState(int filter_state) {
		if (engine instanceof IDictionary2) {
			((IDictionary2)engine).setFilterState(filter_state);
		}
	}

	/**
	 * Applies the filter for the text without saving or restoring the previous state; the caller
	 * owns the undo.
	 */
	public boolean setFilterState(String text) {
		return updateFilterState(engine, text);
	}

	/**
	 * Gives 0 when the engine has no filter state.
	 */
	public int getFilterState() {
		return (engine instanceof IDictionary2) ? ((IDictionary2) engine).getFilterState() : 0;
	}

	public CharSequence getInfoName(int nInfo) throws sldExceptionResource {
		return engine instanceof IBrandDictionary ? ((IBrandDictionary) engine).getInfoName(nInfo) : null;
	}

	public int getLanguage() {
		return engine.getInfo().getLanguageCode();
	}
	
	/**
	 * Writes the sound on a new background thread. Errors are only printed, and the caller gets no
	 * signal when writing finishes.
	 */
	public void prepareSound(final int soundId) {
		if (-1 != soundId && sound != null && sound.isActive()) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						sound.writeSound(soundId);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	/**
	 * Synchronous version of prepareSound; returns null when the id is -1 or sound is unavailable.
	 */
	public File getSoundFile(int soundId) throws Exception {
		File result = null;
		
		if (-1 != soundId && sound != null && sound.isActive())
			result = sound.writeSound(soundId);
		
		return result;
	}
	
	public byte[] getSoundStream(int soundId, File soundFile) {
		byte[] result = null;
		
		if (-1 != soundId && sound != null && sound.isActive()) {
			try {
				result = sound.getSoundStream(soundFile);
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	
	/**
	 * Also returns true when nothing was written because sound is unavailable; only an exception
	 * gives false.
	 */
	public boolean writeSoundFile(int soundId, File soundFile) {
		boolean result = true;
		
		if (-1 != soundId && sound != null && sound.isActive()) {
			try {
				sound.writeWord(soundId, soundFile);
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}
		}
		
		return result;
	}
	
	public boolean isSoundCached(int soundId) {
		boolean result = false;
		
		if (-1 != soundId && sound != null && sound.isActive())
			result = sound.isCached(soundId);
		
		return result;
	}
	
	/**
	 * Null both when sound is unavailable and when reading fails.
	 */
	public SoundData getSoundData(int soundId) {
		SoundData result = null;
		
		if (-1 != soundId && sound != null && sound.isActive()) {
			try {
				result = sound.getSoundData(soundId);
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public String translateWord(int nWord) throws sldExceptionResource, sldExceptionInternal {
		return getWordByIndex(engine, nWord, 1);
	}

	public IDictionaryInfo getInfo() {
		return engine.getInfo();
	}

	public String getVersion() {
		return ((sldHeader)engine.getInfo()).getFileVersion();
	}

	public IDictionaryInfo getSoundInfo() {
		return sound != null && sound.isActive() ? 
				sound.getSoundCore().getInfo() : 
				null;
	}

	public IDictionaryInfo getMorphoInfo() {
		return morpho != null && morpho.isActive() ?
				morpho.getMorhoData().getInfo() :
				null;
	}

	public void getInfoText(int nInfo) throws sldExceptionResource {
		if (engine instanceof IBrandDictionary) 
			((IBrandDictionary)engine).getInfoText(nInfo);
	}

	public int getInfoCount() {
		return getNumberOfInfo();
	}
	
	/**
	 * Counts consecutive entries after the item's word id whose text equals the word, starting
	 * from one for the item itself; a word id of -1 (no word) gives 0.
	 */
	public int countArticles(WordItem word_item) {
		if (word_item == null || word_item.getWordId() == -1)
			return 0;
		
		int result = 1;//at least one article found for this word
		String s = word_item.getWord();
		char[] wordChars = new char[s.length() + 1];
		s.getChars(0, s.length(), wordChars, 0);
		// The filter is set from the word for the scan and restored afterward, so the caller's
		// filter state is unchanged.
		boolean fixFilterState = engine instanceof IDictionary2;
		if (fixFilterState) {
			((IDictionary2)engine).saveFilterState();
			updateFilterState(engine, wordChars);
		}
		int wordsAmount = getInfo().getNumberOfWords();
		// Example: word id 5, entries 6 and 7 equal the word and 8 differs, so the result is 3. A
		// read error ends the scan with the count so far.
		for (int i = word_item.getWordId() + 1; i < wordsAmount; i++) {
			try {
				if (sldStr.strWCmp(wordChars, engine.getWordCharsByIndex(i, 0)) == 0) {
					result++;
				} else {
					break;
				}
			} catch (sldExceptionResource e) {
				e.printStackTrace();
				break;
			} catch (sldExceptionInternal e) {
				e.printStackTrace();
				break;
			}
		}
		if (fixFilterState)
			((IDictionary2)engine).restoreFilterState();
		
		return result;
	}
	
	/**
	 * Returns the first info index whose name matches the caption under the engine comparison.
	 * Null or empty captions, read errors and no match give -1.
	 */
	public int getInfoId(String caption) {
		int result = -1;
		
		if (caption == null || caption.length() == 0)
			return result;
		
		int count = getInfoCount();
		char[] wcaption = new char[caption.length() + 1];
		char[] wheader = new char[caption.length() + 1];
		
		caption.getChars(0, caption.length(), wcaption, 0);
		
		for (int i = 0; i < count; i++) {
			String s = null;
			try {
				s = getInfoName(i).toString();
			} catch (sldExceptionResource e) {
				e.printStackTrace();
				return -1;
			}
			
			// Names are truncated to the caption's length, so caption "Abo" is compared against
			// "Abo" taken from "About" and that entry matches.
			int size = Math.min(s.length(), wheader.length - 1);
			s.getChars(0, size, wheader, 0);
			wheader[size] = 0;
			if (strWCMP(engine, wcaption, wheader) == 0) {
				result = i;
				break;
			}
		}
		
		return result;
	}
    /**
     * A limit of zero or less gives an unbounded FuzzyFilter; a positive limit gives a
     * TopFuzzyFilter capped at that many results.
     */
    public Dictionary getFuzzyFilter(String s, int precision, int limit) throws sldExceptionResource, sldExceptionInternal {
        IDictionary engine;
        
        if (limit <= 0) {
        	engine = new FuzzyFilter(this.engine, s.toCharArray(), precision);
        } else {
        	engine = new TopFuzzyFilter(this.engine, s.toCharArray(), precision, limit);
        }
        
        return new Dictionary(engine, sound, morpho);
    }

    public Dictionary getPatternFilter(String s) throws sldExceptionResource, sldExceptionInternal {
    	// The lone "*" pattern is treated as matching everything, and this wrapper is returned
    	// unfiltered.
    	if (s.equals("*"))
    		return this;
    	
        IDictionary engine = new RegexFilter(this.engine, s.toCharArray(), 
        		new IRegex() {

        			// Accepts every word the RegexFilter passes to it.
        			@Override
        			public boolean wordFound(char[] word, int length) {
        				return true;
        			}            
        		});
        
        return new Dictionary(engine, sound, morpho);
    }

	public InputStream getResourceInputStream(String resId, int fileId) {
		if (engine instanceof IMultimediaDictionary) {
			try {
				return ((IMultimediaDictionary)engine).getResourceInputStream(resId, fileId);
			} catch (sldExceptionResource e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Created lazily, and only for multimedia engines; otherwise getImageProvider returns null.
	 */
	private IResourceProvider images;
	
	public IResourceProvider getImageProvider() {
		if (engine instanceof IMultimediaDictionary) {
			if (images == null)
				images = new ImageProvider();
		}
		
		return images;
	}
	
	private class ImageProvider implements IResourceProvider {
		@Override
		public String getMimeType() {
			return "image/jpg";
		}
		
		@Override
		public InputStream getResourceAsStream(String url) {
			InputStream result = null;
			
			// url: 4-character resource type followed by a hexadecimal index
			if (engine instanceof IMultimediaDictionary) {
				try {
					// Example: "ABCD00ff" asks for type "ABCD" at index 255. A url shorter than
					// four chars, or a non-hex tail, throws an unchecked exception here.
					result = ((IMultimediaDictionary)engine).getResourceInputStream(url.substring(0, 4), Integer.parseInt(url.substring(4), 16));
				} catch (sldExceptionResource e) {
					e.printStackTrace();
				}
			}
			
			return result;
		}
	
		@Override
		public boolean isThreadSafe() {
			return false;
		}
	}

	/**
	 * Falls back to the direction's full form when the engine has no text for this language.
	 */
	public String getDirectionName(int lang) {
        String result = engine.getInfo().getText(lang, 5);
        
        if (result == null) {
        	result = getDirection().getFullForm();
        }
        
        return result;
	}

	/**
	 * Returns original word id for filtered dictionary. For non-filtered dictionaries returns the same id as passed.
	 * */
	public int getOriginalWordId(int word_id) {
		return engine instanceof IFilteredDictionary ? 
				((IFilteredDictionary)engine).getOriginalWordId(word_id) :
				word_id;
	}

	/**
	 * Gives -1 for null or blank text, or when the engine is not an IDictionary2.
	 */
	public int testStringForLanguage(String s, int index) {
		return (s != null && !s.trim().equals("")) ? (
				engine instanceof IDictionary2 ?
						((IDictionary2)engine).testStringForLanguage(s.toCharArray(), index) :
						-1) :
						-1;
	}
}
