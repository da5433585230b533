/*
 * Adapter for the dictionary's word list that can splice one extra morphology row into it, placed
 * at the word index stored in the current MorphoState. Subclasses supply the Dictionary, the input
 * EditText and the sound player. getCount and getItem both allow for the extra row, so positions
 * stay consistent between them. getView binds each row through getItem. addMorphoItem and
 * removeMorphoItem change the extra row and then call notifyDataSetChanged, so the list asks again
 * for counts and items.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TabStopSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.evrivo.engine.sldExceptionInternal;
import com.evrivo.engine.sldExceptionResource;

public abstract class Adp extends BaseAdapter {

    private LayoutInflater mInflater; 
    /**
     * The single optional extra row. While it is null the list holds exactly the dictionary's
     * words.
     */
    private MorphoState morphoItem;
    
	public Adp(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    protected abstract Dictionary getDictionary(); 
    protected abstract EditText getInputWindow();
    protected abstract IPlaySound getPlayer();

	@Override
	public int getCount() { return getDictionary().getNumberOfWords() + (morphoItem != null ? 1 : 0); }

	@Override
	public Object getItem(int position) { 
		int pos = position;
		// Positions after the morphology row are moved back by one so they map onto dictionary
		// indices. For example, with the row at index 3, position 3 returns the morphology item,
		// position 5 reads dictionary word 4, and position 2 reads word 2.
		if (hasMorphoItem()) { int index 
	= getMorphoIndex(); 
			if (pos == index) { 
				return getDictionary().fillMorphologyItem(pos, morphoItem); 
			} else if (pos > index) { 
				pos--; 
			} 
		} 
		return getDictionary().fillItem(null, pos, false); 
	}

	@Override
	public long getItemId(int position) { return position; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolderList holder;
        // A new row is inflated only when no recycled view is offered. Its ViewHolderList is kept
        // in the view's tag so later calls can reuse it.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_text_icon, null);
	          holder = new ViewHolderList(convertView);
            convertView.setTag(holder);
        } else {
              holder = (ViewHolderList) convertView.getTag();
        }
      	WordItem item = (WordItem) getItem(position);
      	SpannableString mString = new SpannableString(item.getWord());
      	// A paragraph tab stop at two thirds of the input field's width lines up any tab-separated
      	// parts of the word.
      	mString.setSpan(new TabStopSpan.Standard(getInputWindow().getWidth() * 2 / 3), 0, mString.length(), Spannable.SPAN_PARAGRAPH);
        holder.text.setText(mString);
        holder.soundId = item.getSoundId();
        // A sound ID of -1 marks a word without audio, so the play icon is taken out of the
        // layout.
        holder.icon.setVisibility(item.getSoundId() == -1 ? View.GONE : View.VISIBLE);
        holder.mWait.setVisibility(View.GONE);
        // The listener is bound again on every call because a recycled holder may have served a
        // different row.
        holder.initListener(getDictionary().getId(), getPlayer());
      	holder.morpho.setVisibility(item.getMorpho() != null ? View.VISIBLE : View.GONE);
        holder.listId = position;
        return convertView;
  	}

    public boolean hasMorphoItem() { 
        return morphoItem != null; 
    }

    public int getMorphoIndex() { 
        return morphoItem != null ? morphoItem.wordIndex : -1; 
    }

    public String getMorphoWord() { 
        return morphoItem != null ? morphoItem.word : null; 
    }

    /**
     * The morphology row is replaced only when the dictionary returns a state that reports it
     * invalidates the list. Otherwise any current row is kept and the method returns false. Engine
     * exceptions are printed and also return false.
     */
    public boolean addMorphoItem(String word) { 
        boolean refreshNeeded = false; 
        try { 
            MorphoState item = getDictionary().getMorphoState(word); 
            if (item != null && item.invalidatesList()) { 
                refreshNeeded = true; 
                morphoItem = item; 
            } 
            if (refreshNeeded) { 
                notifyDataSetChanged(); 
                return true; 
            } 
        } catch (sldExceptionResource e) { 
            e.printStackTrace(); 
        } catch (sldExceptionInternal e) { 
            e.printStackTrace(); 
        } 
        return false; 
    } 

    public void removeMorphoItem() { 
        if (hasMorphoItem()) { 
            morphoItem = null; 
            notifyDataSetChanged(); 
        } 
    }
     }
