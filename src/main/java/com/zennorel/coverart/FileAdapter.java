/*
 * Binds files to list rows that show an icon, the file name and a size; directories get the folder
 * icon, an extra label and no size. Tapping the size view, a CheckedTextView, toggles that
 * position in the parent ListView and asks the hosting FileChooser to refresh its buttons. The
 * adapter therefore needs a ListView parent and a FileChooser context. The name's truncation mode
 * comes from the default preference "ellipsize", MIDDLE when unset, and a listener keeps it
 * current.
 */
package com.zennorel.coverart;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zennorel.coverart.trial.R;

import java.io.File;
import java.util.List;

public final class FileAdapter extends ArrayAdapter<File> {
	private TruncateAt ellipsize;
	
	public FileAdapter(Context context, List<File> files) {
        super(context, R.layout.listrow, files);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored string must be a TruncateAt constant name such as "END"; valueOf throws
        // IllegalArgumentException for anything else.
        this.ellipsize = TextUtils.TruncateAt.valueOf(prefs.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
        // preferenceListener is already set here, because field initializers run after super() and
        // before the rest of the constructor body.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
	}
	
	/**
	 * Updates ellipsize only; rows already shown keep their old mode until they are bound again.
	 */
	private OnSharedPreferenceChangeListener preferenceListener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			if(key.equals("ellipsize")) {
				FileAdapter.this.ellipsize = TextUtils.TruncateAt.valueOf(prefs.getString("ellipsize", TextUtils.TruncateAt.MIDDLE.name()));
			}				
		}
	};
	
	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		final File file = getItem(position);
        final LinearLayout layout;
        if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.listrow, null);
            // Config cell
            final FileViewHolder holder = new FileViewHolder();
            holder.nameView = layout.findViewById(R.id.listrow_text1);
            holder.sizeView = layout.findViewById(R.id.listrow_text2);         
            holder.folderLabel = layout.findViewById(R.id.dummy_text);
            
            holder.sizeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ListView listview = (ListView) parent;
			        boolean isChecked = !((CheckedTextView) v).isChecked();
			        // holder.position is rewritten on each bind, so this listener, made once per
			        // row view, toggles the item the row shows now.
			        listview.setItemChecked(holder.position, isChecked);
			        FileChooser fc = (FileChooser)getContext();
			        fc.updateButtons();										
				}
			});
			
			layout.setTag(holder);
        } else {
                layout = (LinearLayout) convertView;
        }

        FileViewHolder holder = (FileViewHolder) layout.getTag();
        TextView nameView = holder.nameView;
        CheckedTextView sizeView = holder.sizeView;
        TextView folderLabel = holder.folderLabel; 
        // Hidden first because a recycled row may still show the label from a directory it held
        // before.
        folderLabel.setVisibility(View.GONE);	
		holder.position = position;
        
		Drawable icon = layout.getResources().getDrawable(R.drawable.unknown);
			
		String extension = "";
		// The extension keeps its dot and is lowercased, e.g. "Song.MP3" gives ".mp3", the key
		// form used in CoverArtUtils.mimeIcons. A name without a dot keeps "" and gets the unknown
		// icon.
		if(file.getName().lastIndexOf(".") >= 0) {
			extension = file.getName().substring(file.getName().lastIndexOf(".")).toLowerCase();
		} 
			
		
		// Directories are tested first, so a folder named "x.mp3" still gets the folder icon.
		if(file.isDirectory()) {
			icon = layout.getResources().getDrawable(R.drawable.folder);
			folderLabel.setVisibility(View.VISIBLE); 
		} else if(CoverArtUtils.mimeIcons.containsKey(extension)) {
			icon = layout.getResources().getDrawable(CoverArtUtils.mimeIcons.get(extension));
		}
			
		// The bounds come from the left drawable that the row layout already sets on the name
		// view, so the layout must provide one. setCompoundDrawables does not size drawables
		// itself.
		icon.setBounds(nameView.getCompoundDrawables()[0].getBounds());
		nameView.setCompoundDrawables(icon, null, null, null);
		nameView.setEllipsize(ellipsize);
		nameView.setText(file.getName());
		if(file.isDirectory()) {
			sizeView.setText("");
		} else {
			sizeView.setText(CoverArtUtils.formatSize(file.length()));
		}
			
		ListView listView = (ListView) parent;
        // The checked mark is read from the ListView on every bind, so it follows the list's state
        // rather than the recycled view's.
        sizeView.setChecked(listView.isItemChecked(position));         
        return layout;
	}
	
	static final class FileViewHolder {
		TextView nameView;
		CheckedTextView sizeView;
		TextView folderLabel;
		int position;
	}
	
}
