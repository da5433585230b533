/*
 * List adapter over a History: the row count and items come straight from it, the id is the
 * position, and each row shows the word plus its dictionary's direction label. Rows reuse recycled
 * views through a tag that holds their two TextViews.
 */
package com.evrivo.collins.english_russian.gem;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class HistoryAdp extends BaseAdapter{
    private LayoutInflater mInflater;
    private History history;
    
    public HistoryAdp(Context context, History history){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.history = history;
    }
    
    @Override
    public int getCount() {
        return history.getSize();
    }

    @Override
    public Object getItem(int position) {
        return history.getWord(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class HystoryItem{
        TextView text;
        TextView textDir;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HystoryItem holder;
        WordItem item = (WordItem)getItem(position);
        // Inflates only when no recycled view is offered; a recycled view already carries its
        // holder as its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_hystory, null);

            holder = new HystoryItem();
            holder.text  = (TextView)convertView.findViewById(R.id.text);
            holder.textDir  = (TextView)convertView.findViewById(R.id.text_dir);

            convertView.setTag(holder);
            
        } else {
            holder = (HystoryItem)convertView.getTag();
        }

        final Start app = ResourseApp.getApp();    
        // Each entry is rendered with the dictionary looked up for that item.
        Dictionary dict = app.getDictionary(item);
        String _text = item.getWord();
        // Entries stored without text are looked up by word id. If that throws, the trace is
        // printed and the empty or null text still goes through filterInput.
        if (TextUtils.isEmpty(_text)) {
            try {
                _text = dict.getWord(item.getWordId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The second line shows the dictionary's direction in the form used on the enter-word
        // screen.
        String _textDir = dict.getDirection().getFormForEnterWordScreen();

        String text = dict.filterInput(_text);
    
        holder.text.setText(text);
        holder.textDir.setText(_textDir);
        
        return convertView;
    }

}
