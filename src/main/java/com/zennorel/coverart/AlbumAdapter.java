/*
 * Binds Album items to list rows that show the artist, the album name and a cover decoded from
 * album.artPath, or a stock image when no file exists there. Each row is built once with an
 * AlbumViewHolder stored as its tag and is then rebound on reuse. Tapping a cover opens a
 * cancelable dialog, titled with the album name, that shows the same drawable.
 */
package com.zennorel.coverart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennorel.coverart.trial.R;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.util.List;

public final class AlbumAdapter extends ArrayAdapter<Album> {
	
	List<Album> albums;
	/**
	 * Display width in pixels, read once at construction and passed as the target size when
	 * decoding covers.
	 */
	private int screenWidth;
	
	public AlbumAdapter(Context context, List<Album> albums) {
        super(context, R.layout.album_db_listrow, albums);
        this.albums = albums;
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Album album = getItem(position);
        final LinearLayout layout;
        // A null convertView means there is no row to recycle, so a new one is inflated and given
        // its holder and click listener. A recycled row keeps both from when it was made.
        if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (LinearLayout) inflater.inflate(R.layout.album_db_listrow, null);
            // Config cell
            final AlbumViewHolder holder = new AlbumViewHolder();
            holder.titleView = layout.findViewById(R.id.text1);
            holder.subtitleView = layout.findViewById(R.id.text2);
            holder.coverView = layout.findViewById(R.id.image);
            // The listener is attached once per row view. It reads holder.subtitleView and the
            // clicked view's drawable at click time, so after reuse it shows whichever album the
            // row holds now.
            holder.coverView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ImageView sourceView = (ImageView) v;
					AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
					alert.setTitle(holder.subtitleView.getText());
					alert.setCancelable(true);
					
					alert.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						    dialog.cancel();								
						}
					});
					ImageView view = new ImageView(getContext());
					// The dialog reuses the row's Drawable object rather than decoding the file
					// again.
					view.setImageDrawable(sourceView.getDrawable());
					alert.setView(view);
						
					alert.show();
				}});
				layout.setTag(holder);
        } else {
                layout = (LinearLayout) convertView;
        }

        // Both branches leave a holder in the tag, so this cast finds one for both inflated and
        // recycled rows.
        AlbumViewHolder holder = (AlbumViewHolder) layout.getTag();
        // The title line carries the artist and the subtitle carries the album name; the dialog
        // title uses the subtitle.
        holder.titleView.setText(album.artist);
        holder.subtitleView.setText(album.albumName);
		
        // Any failure is reported and the row is still returned. This includes OutOfMemoryError
        // from decoding. On failure the image view is cleared, so a recycled row drops the cover
        // of the album that it showed before.
        try {
            // Existence is checked first, so a missing file falls to the stock image instead of
            // making decodeSampledFile throw.
            if (album.artPath != null && new File(album.artPath).exists()) {
		        // screenWidth is the lower bound for both halved sides in the sample-size loop.
		        // E.g. a 4000x3000 cover on a 1080 px screen passes at 2000/1500, then 1000 fails,
		        // so the sample size is 2.
		        Bitmap bmp = CoverArtUtils.decodeSampledFile(new File(album.artPath), screenWidth);
                holder.coverView.setImageBitmap(bmp);
            } else {
                holder.coverView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_big));
            }
	        
	    } catch(Throwable e) {
	        holder.coverView.setImageDrawable(null);
	        // Asks the VM to run garbage collection before the error is reported.
	        System.gc();
	        FirebaseCrash.report(e);
	    } 
	    
        
        return layout;
	}
	
	/**
	 * Caches the three views of a row so that rebinding does not call findViewById again.
	 */
	static final class AlbumViewHolder {
		TextView titleView;
		TextView subtitleView;
		ImageView coverView;
	}
	
	
}
