/*
 * Holds one dictionary word with the ids used to find and translate it, optional morphology state,
 * a label anchor, and flags for filtering, merged entries and additional info. Most setters go
 * through checkSeal, so after setSealed(true) those fields throw instead of changing; setLabelTag
 * and setSealed are not guarded. equals and hashCode treat two items as the same entry by
 * dictionary, filter and word id, and compare word text only when needed. The morphology and the
 * seal flag are transient, so a serialized copy comes back with no morphology and unsealed.
 */
package com.evrivo.collins.english_russian.gem;

import java.io.Serializable;

public class WordItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private String word;
	private int id = -1; // Index of word in sldIndex
	private int wordId = -1; // Id of word in dention
	private int soundId = -1;
	private transient MorphoState morpho; // морфология на основе сгенерированной
	private int filterState; // состояние фильтра
	private int dictId; //id of the dictionary, in which word is to be translated
	private transient boolean sealed; // если true , то объект неизменяем
	private boolean additionalInfo = false;
	private boolean merged;
	private String labelTag = null;
	
	
	public WordItem(){
	}
	/**
	 * Copies every field except sealed, so the copy can be edited even when the source is sealed.
	 * Morphology goes through MorphoState's copy constructor.
	 */
	public WordItem(WordItem obj){
		this.word = obj.word;
		this.id = obj.id;
		this.wordId = obj.wordId;
		this.morpho = obj.morpho == null ? null : new MorphoState(obj.morpho);
		this.filterState = obj.filterState;
		this.dictId = obj.dictId;
		this.additionalInfo = obj.additionalInfo;
		this.merged = obj.merged;
		this.soundId = obj.soundId;
		this.labelTag = obj.labelTag;
	}
	
	public void setLabelTag(String tag){
		labelTag = tag;
	}
	
	public String getLabelTag() {
        return labelTag;
    }
	
	public boolean hasLabel() {
	    return labelTag != null;
	}
	
	public boolean hasMorpho(){
		return morpho != null;
	}
	
	/**
	 * True when morphology found neither an exact match nor a translation index, where -1 means
	 * none.
	 */
	public boolean isMorphoOnly()
    {
        return morpho != null && !morpho.exactMatch && morpho.translateIndex == -1;
    }
	
    public boolean hasMorphoTranslation()
    {
        return morpho != null && morpho.translateIndex != -1;
    }
	
	/**
	 * Morphology-only items have no sound and return -1. Items with inexact morphology and a
	 * translation index use the morphology's sound id, so exactMatch false with translateIndex 3
	 * returns morpho.soundId. Items without morphology, or with an exact match, use their own
	 * soundId.
	 */
	public int getSoundIdForArticle()
	{
	    if (isMorphoOnly())
	        return -1;
	    else if (morpho != null && !morpho.exactMatch)
	        return (!morpho.exactMatch && hasMorphoTranslation()) ? morpho.soundId : -1;
	    else
	        return soundId;
	}
	
	
	/**
	 * Uses the fields of equals; the word text only without a word id, since with one a word
	 * text difference can still make items equal (see equals).
	 */
	@Override
	public int hashCode(){
		final int prime = 31;
		int result = 1;
		result = prime * result + dictId;
		result = prime * result + filterState;
		result = prime * result + ((word == null || wordId != -1) ? 0 : word.hashCode());
		result = prime * result + wordId;
		return result;
		
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final WordItem other = (WordItem) obj;
		if (dictId != other.dictId)
			return false;
		if (filterState != other.filterState)
			return false;
		if (wordId != other.wordId)
			return false;
		// Reached when dictionary, filter and word id are equal. Different word text still counts
		// as equal when the word id is set and neither item has morphology.
		if (word == null) {
			if (other.word != null)
				return false;
		} else if (!word.equals(other.word)) {
			if (wordId != -1 && this.morpho == null && other.morpho == null)
				return true;
			else
				return false;
		}
		return true;
	}

	/**
	 * Each guarded setter calls this first, so a sealed item throws before any field changes.
	 */
	private void checkSeal() {
		if (sealed) {
			throw new IllegalArgumentException();
		}
	}

	public void setWord(String word) {
		checkSeal();
		this.word = word;
	}

	public String getWord() {
		return word;
	}

	public void setId(int id) {
		checkSeal();
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setWordId(int wordId) {
		checkSeal();
		this.wordId = wordId;
	}

	public int getWordId() {
		return wordId;
	}

    public void setSoundId(int soundId)
    {
        checkSeal();
        this.soundId = soundId;
    }

    public int getSoundId()
    {
        return soundId;
    }
	public void setMorpho(MorphoState morpho) {
		checkSeal();
		this.morpho = morpho;
	}

	public MorphoState getMorpho() {
		return morpho;
	}

	public void setFilterState(int filterState) {
		checkSeal();
		this.filterState = filterState;
	}

	public int getFilterState() {
		return filterState;
	}

	public void setDictId(int dictId) {
		checkSeal();
		this.dictId = dictId;
	}

	public int getDictId() {
		return dictId;
	}

	/**
	 * Not guarded itself, so a sealed item can be unsealed again.
	 */
	public void setSealed(boolean sealed) {
		this.sealed = sealed;
	}

	public boolean isSealed() {
		return sealed;
	}
	
	public void setAdditionalInfo(boolean additionalInfo) {
		checkSeal();
		this.additionalInfo = additionalInfo;
	}
	
	public boolean isAdditionalInfo() {
		return additionalInfo;
	}

    public boolean isMerged()
    {
        return merged;
    }

    public void setMerged(boolean merged)
    {
        checkSeal();
        this.merged = merged;
    }
}
