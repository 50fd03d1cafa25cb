/*
 * Static helpers shared by the app's screens: extension lookup tables, byte-size formatting,
 * scaled bitmap decoding, file copying and saving, MediaStore album and album-art queries and
 * updates, HTTP fetching with hand-followed redirects, and clickable links in text views. The only
 * static state is the two extension maps filled once in static blocks, the shared Random and the
 * format objects. updateAlbumArt and deleteAlbumArt build on copyFile and saveThumbnailCopy, and
 * fetchText builds on openConnection.
 */
package com.zennorel.coverart;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zennorel.coverart.trial.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.jaudiotagger.audio.SupportedFileFormat;

public final class CoverArtUtils {
	
	private static final Random random = new Random();
	
	/**
	 * Maps a lowercase extension with its leading dot, such as ".flac", to the audio icon.
	 * FileAdapter looks up extensions in this form, and any extension not listed has no entry.
	 */
	public static Map<String, Integer> mimeIcons = new HashMap<String, Integer>();
	public static Map<String, String> mimeTypes = new HashMap<String, String>();
	
	static {
		mimeIcons.put(".mp3", R.drawable.mime_audio);
		mimeIcons.put(".wav", R.drawable.mime_audio);
		mimeIcons.put(".ogg", R.drawable.mime_audio);
		mimeIcons.put(".wma", R.drawable.mime_audio);
		mimeIcons.put(".mp4", R.drawable.mime_audio);
		mimeIcons.put(".m4a", R.drawable.mime_audio);
		mimeIcons.put(".m4b", R.drawable.mime_audio);
		mimeIcons.put(".m4p", R.drawable.mime_audio);
		mimeIcons.put(".mpc", R.drawable.mime_audio);
		mimeIcons.put(".mp+", R.drawable.mime_audio);
		mimeIcons.put(".ape", R.drawable.mime_audio);
		mimeIcons.put(".flac", R.drawable.mime_audio);
		mimeIcons.put(".mid", R.drawable.mime_audio);
	}
	
	static {

		mimeTypes.put(".mp3", "audio/*");
		mimeTypes.put(".wav", "audio/*");
		mimeTypes.put(".ogg", "audio/*");
		mimeTypes.put(".wma", "audio/*");
		mimeTypes.put(".mp4", "audio/*");
		mimeTypes.put(".m4a", "audio/*");
		mimeTypes.put(".m4b", "audio/*");
		mimeTypes.put(".m4p", "audio/*");
		mimeTypes.put(".mpc", "audio/*");
		mimeTypes.put(".mp+", "audio/*");
		mimeTypes.put(".ape", "audio/*");
		mimeTypes.put(".flac", "audio/*");
		mimeTypes.put(".mid", "audio/*");
		mimeTypes.put(".txt", "text/*");
		mimeTypes.put(".csv", "text/*");
		mimeTypes.put(".htm", "text/*");
		mimeTypes.put(".html", "text/*");
		mimeTypes.put(".java", "text/*");
		mimeTypes.put(".log", "text/*");
		mimeTypes.put(".xml", "text/*");
		mimeTypes.put(".mpg", "video/*");
		mimeTypes.put(".mpeg", "video/*");
		mimeTypes.put(".divx", "video/*");
		mimeTypes.put(".wmv", "video/*");
		mimeTypes.put(".png", "image/*");
		mimeTypes.put(".jpg", "image/*");
		mimeTypes.put(".jpeg", "image/*");
		mimeTypes.put(".gif", "image/*");
		mimeTypes.put(".bmp", "image/*");
		mimeTypes.put(".jar", "application/*");
		mimeTypes.put(".zip", "application/*");
		mimeTypes.put(".rar", "application/*");
		mimeTypes.put(".tar", "application/*");
		mimeTypes.put(".gz", "application/*");
		mimeTypes.put(".apk", "application/vnd.android.package-archive");
	}
	
	/**
	 * Turns on the action bar's home button and up arrow through reflection. getDeclaredMethod on
	 * the bar's class finds only methods that this class itself declares. If any lookup or call
	 * fails, the Throwable is swallowed and the steps after it are skipped.
	 */
	public static void enableHomeButton(Activity activity) {
		try {
			
			// Calling getActionBar() of Activity
		    Method method = Activity.class.getDeclaredMethod("getActionBar");
		    Object bar = method.invoke(activity);
		    // getActionBar returns null when the activity has no action bar, and then nothing is
		    // changed.
		    if(bar != null) {
		        // public void setHomeButtonEnabled (boolean enabled)
		        Method enableHomeButton = bar.getClass().getDeclaredMethod("setHomeButtonEnabled", 
		        	new Class[] {boolean.class});
		        // If there wasn't an error up to this point, it should also work here
		        enableHomeButton.invoke(bar, true);
		        
		        Method showUpAsHome = bar.getClass().getDeclaredMethod("setDisplayHomeAsUpEnabled",
		            new Class[] {boolean.class});
		        showUpAsHome.invoke(bar, true);
		    }
		} catch(Throwable ignored) {
		}
	}
	
	/**
	 * Divides by 1024 at most three times, and only while the value is strictly above 1024, so
	 * exactly 1024 stays "1024.00 B". E.g. 1536 becomes 1.5 and prints "1.50 KB". 3221225472
	 * passes all three steps and prints "3.00 GB". Larger values keep the GB suffix with a bigger
	 * number, and the decimal separator follows the default locale.
	 */
	public static String formatSize(long val) {
		double size = val;
		String suffix = " B";
		
		if(size > 1024) {
			size /= 1024.0;
			suffix = " KB";
		}
		
		if(size > 1024) {
			size /= 1024.0;
			suffix = " MB";
		}
		
		if(size > 1024) {
			size /= 1024.0;
			suffix = " GB";
		}
	
		return sizeFormat.format(size) + suffix;
	}
	
	/**
	 * The first pass reads only the bounds. Each halving that keeps both sides at or above reqSize
	 * adds 1 to the sample size. E.g. 2000x1500 with 400: 1000/750 passes, giving 2; 500/375
	 * fails, so 2 is used. The decoder rounds non-powers of two down, so 3 acts as 2. Unreadable
	 * data gives -1 bounds and a sample size of 1.
	 */
	public static Bitmap decodeSampledBytes(byte[] data, int reqSize) {
	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeByteArray(data, 0, data.length, options);
	    int width = options.outWidth;
	    int height = options.outHeight;
	    
	    // Calculate inSampleSize
	    int inSampleSize = 1;
	    while((width /= 2) >= reqSize && (height /= 2) >= reqSize) {
	        inSampleSize++;
	    }
	    
	    // Decode bitmap with inSampleSize set
	    final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
	    decodeOptions.inSampleSize = inSampleSize;
	    // The second pass uses fresh options, so inJustDecodeBounds is false and pixels are
	    // decoded. The result is null if the data cannot be decoded.
	    return BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
	}
	
	/**
	 * Uses the same sample-size rule as decodeSampledBytes, but reads from a file. The bounds pass
	 * consumes a FileInputStream that cannot be rewound, so the file is opened a second time for
	 * the real decode. Throws IOException if the file cannot be opened, and each stream is closed
	 * even when decoding throws.
	 */
	public static Bitmap decodeSampledFile(File f, int reqSize) throws IOException {
		int width, height, inSampleSize;
		InputStream stream;
		BitmapFactory.Options options;

		options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    stream = new FileInputStream(f);
	    try {
	        BitmapFactory.decodeStream(stream, null, options);
	    } finally {
	        stream.close();
	    }
	    width = options.outWidth;
	    height = options.outHeight;
	    
	    // Calculate inSampleSize
	    inSampleSize = 1;
	    while((width /= 2) >= reqSize && (height /= 2) >= reqSize) {
	        inSampleSize++;
	    }
	    
	    // Decode bitmap with inSampleSize set
	    options = new BitmapFactory.Options();
	    options.inSampleSize = inSampleSize;
	    
	    stream = new FileInputStream(f); // Yes, again...
	    try {
	        return BitmapFactory.decodeStream(stream, null, options);
	    } finally {
	        stream.close();
	    }
	}
	
	
	
	/**
	 * Skips the bounds pass, so the stream is read only once, and the caller must supply the
	 * image's real height and width. Height is halved and tested before width. E.g. height 1200,
	 * width 800 and reqSize 300 pass at 600/400; next, height 300 passes but width 200 fails,
	 * giving 2. The stream is left open.
	 */
	public static Bitmap decodeSampledStream(InputStream stream, int reqSize, int height, int width) {
		// Calculate inSampleSize
		int inSampleSize = 1;
		
		while((height /= 2) >= reqSize&& (width /= 2) >= reqSize) {
			inSampleSize++;
		}
		
		// Decode bitmap with inSampleSize set
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		
		return BitmapFactory.decodeStream(stream, null, options);
	}
	
	
	
	/**
	 * Writes the bitmap as JPEG at quality 100 into the app's private files directory and returns
	 * that file. The name is key followed by the current time plus a random fraction. These are
	 * added as a double, whose text form for such values uses exponent notation.
	 */
	public static File saveBitmap(Bitmap image, Context context, String key) throws IOException {
		String filename = key + (System.currentTimeMillis() + Math.random());
		FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
		image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		fos.flush();
		fos.close();
		
		return context.getFileStreamPath(filename);
	}
	
	public static void linkifyText(final Activity activity, TextView textView, String linkText, final String url) {
		CharSequence viewText = textView.getText();
		String text = viewText.toString(); 
		URLSpan span = new URLSpan(url) {
			@Override
			public void onClick(View textView) {
				FirebaseAnalytics fa = ((AndroidApp)activity.getApplicationContext()).getFirebaseAnalytics();
				fa.setUserProperty("clickedLink", url);
				if(url.startsWith("method://") && url.endsWith("processConsent")) {
					((AndroidApp)activity.getApplicationContext()).showConsentForm(activity, true);
				} else {
					super.onClick(textView);
				}
			}
		};

		int start = text.indexOf(linkText, 0);
		int end = start + linkText.length();
		// If linkText is absent, nothing is linked; end is computed beforehand but then unused.
		if(start == -1) return;
		
		// A text that is already Spannable gets the span in place. Otherwise a SpannableString
		// copy is made and set back on the view, so the span is on the shown text.
		if(viewText instanceof Spannable) {
			((Spannable)viewText).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			SpannableString sp = SpannableString.valueOf(viewText);
			sp.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textView.setText(sp);
		}
		
		// Without a LinkMovementMethod, taps on the span do not reach onClick, so one is installed
		// unless the view already has it.
		MovementMethod m = textView.getMovementMethod();
		if((m == null) || !(m instanceof LinkMovementMethod)) {
			textView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}
	
	/**
	 * Takes the text after the last dot, so "Track.FLAC" gives "flac", while "track." or "track"
	 * give an empty string. This is compared case-insensitively with each suffix in jaudiotagger's
	 * SupportedFileFormat.
	 */
	public static boolean isSupportedAudioFile(File file) {
		String filename = file.getName();
		String ext = "";  
		int i = filename.lastIndexOf('.');		
		int len = filename.length();
		if (i >= 0 && i < len - 1) {
			ext = filename.substring(i + 1);
		}
		ext = ext.toLowerCase();
		SupportedFileFormat[] formats = SupportedFileFormat.values();
		for(SupportedFileFormat f : formats) {
			if(f.getFilesuffix().equalsIgnoreCase(ext)) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Only the parent is canonicalized, so links in the directories above are resolved away and
	 * only the last name part is tested. The result is true when that part resolves to a different
	 * canonical file, as a symbolic link does. A file with no parent is compared as given, and any
	 * exception gives false.
	 */
	public static boolean isSymbolicPath(File file) {
		try {
	        File canon;
	        if (file.getParent() == null) {
	            canon = file;
	        } else {
	            File parentCanon = file.getParentFile().getCanonicalFile();
	            canon = new File(parentCanon, file.getName());
	        }
	
	        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
		} catch(Throwable t) {
			return false;
		}
	}
	
	/**
	 * Returns the ALBUM_ID of the first MediaStore audio row whose DATA column equals filePath
	 * exactly, or null if no row matches. A null cursor or a failed query is caught and also gives
	 * null. The cursor is closed whenever one was returned.
	 */
	public static String getAlbumIdForPath(Activity activity, String filePath) {
		Cursor c = null;
		String albumId = null;
		final String[] cursor_cols = {MediaStore.Audio.Media.ALBUM_ID};
		final String where = MediaStore.Audio.Media.DATA + "=?";
		final String whereVal[] = {filePath};
		
		try {
			c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor_cols, where, whereVal, null);
			if(c.moveToFirst()) {
				albumId = c.getString(0);
			}
		} catch(Exception ignored) {
			
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return albumId;
	}
	
	/**
	 * Built once at class load with the default locale; it gives at least one integer digit and
	 * exactly two decimals.
	 */
	public static final DecimalFormat sizeFormat = new DecimalFormat("#0.00");
	/**
	 * Both date-time formats follow the default locale at class load, with medium and short styles
	 * respectively.
	 */
	public static final DateFormat dateTimeFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
	public static final DateFormat shortDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

	/**
	 * Copies albumThumb into an albumthumbs directory at the top of external storage, named by the
	 * current time in milliseconds plus ".jpg". Returns the copy's absolute path; any failure is
	 * logged and gives null.
	 */
	private static String saveThumbnailCopy(File albumThumb) {
		try {
			File save = new File(Environment.getExternalStorageDirectory(), "albumthumbs");
			save.mkdirs();
			File saveAs = new File(save, System.currentTimeMillis() + ".jpg");
			
			copyFile(albumThumb, saveAs);
			
			return saveAs.getAbsolutePath();
		} catch(Throwable t) {
			Log.e("foo", t.getMessage());
			return null;
		}
	}


	/**
	 * The order matters. The old file at album.artPath is overwritten with the new image first,
	 * while the field still holds the old path, and then artPath is replaced by the path of a
	 * fresh copy. Errors in the first step, including a null artPath, are ignored. The new path,
	 * which may be null, is inserted with the album id as an albumart row. Returns the inserted
	 * Uri, or null on failure; the album object is changed either way.
	 */
	public static Uri updateAlbumArt(Context context, File file, Album album) {
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		
		try { copyFile(file, new File(album.artPath)); } catch(Throwable ignored) {}
		album.artPath = saveThumbnailCopy(file);
		
		try {
			ContentResolver res = context.getContentResolver();
			ContentValues values = new ContentValues();
			values.put("album_id", album.albumId);
			values.put("_data", album.artPath);
			return res.insert(sArtworkUri, values);
		} catch(Throwable t) {
			Log.e("foo", t.getMessage(), t);
			return null;
		}
	}
	
	
	/**
	 * Removes the image file at album.artPath, ignoring failures, then deletes the albumart row
	 * addressed by appending albumId to the albumart Uri. Returns the resolver's deleted-row
	 * count, or 0 if the delete throws.
	 */
	public static int deleteAlbumArt(Context context, Album album) {
		Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
		
		try { new File(album.artPath).delete(); } catch(Throwable ignored) {}
		
		try {
			return context.getContentResolver().delete(Uri.withAppendedPath(sArtworkUri, album.albumId), null, null);
		} catch(Throwable ignored) {
			return 0;
		}
	}
	
	/**
	 * Reads artist, album name and art path for one album id from MediaStore's albums table into a
	 * new Album. Returns null when no row matches or the query throws.
	 */
	public static Album findAlbum(final Activity activity, final String albumId) {
		Cursor c = null;
		final String[] cursor_cols = {MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ALBUM_ART};
		final String where = MediaStore.Audio.Albums._ID + "=?";
		final String whereVal[] = {albumId};
		final String orderBy = MediaStore.Audio.Media.ALBUM + " ASC";
		
		try {
			c = activity.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, cursor_cols, where, whereVal, orderBy);
			if(c != null && c.moveToFirst()) {
				Album a = new Album();
				a.albumId = albumId;
				a.artist = c.getString(0);
				a.albumName = c.getString(1);
				a.artPath = c.getString(2);
				
				return a;
			}
		} catch(Exception ignored) {
			
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return null;
	}
	
	/**
	 * Creates dest when it is absent, then copies all of source into it from position 0. Opening
	 * the FileOutputStream truncates any existing content, so a longer old file leaves no trailing
	 * bytes. Both channels are closed even if the copy throws.
	 */
	public static void copyFile(File source, File dest) throws IOException {
	    if(!dest.exists()) {
	       dest.createNewFile();
	    }
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;

	    try {
	        inChannel = new FileInputStream(source).getChannel();
	        outChannel = new FileOutputStream(dest).getChannel();
	        outChannel.transferFrom(inChannel, 0, inChannel.size());
	    } finally {
	        if(inChannel != null)
	            inChannel.close();
	        if(outChannel != null)
	            outChannel.close();
	    }
	}
	
	/**
	 * Opens a connection that accepts gzip and deflate and sends the app's User-Agent and an
	 * optional Accept header. Reading the response code sends the request. Redirect statuses 301,
	 * 302, 303 and 307 are followed by hand through the Location header. Each follow uses a new
	 * connection with fixed 2000 ms timeouts instead of the timeout argument.
	 */
	public static HttpURLConnection openConnection(String url, int timeout, String contentType) throws IOException {
		URL requestUrl = new URL(url);
		HttpURLConnection connection;
		connection = (HttpURLConnection)requestUrl.openConnection();
		connection.setInstanceFollowRedirects(true);
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
		connection.setRequestProperty("User-Agent", "AlbumCoverFinder/" + Start.appVersion + " +http://www.vendor.example");
		if(contentType != null) {
			connection.setRequestProperty("Accept", contentType);
		}
		
		// Handle redirection
		int response = connection.getResponseCode();
		boolean redirect;
		int redirectCount = 0;
		do {
			redirect = false;
			if(response == HttpURLConnection.HTTP_MOVED_TEMP || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER || response == 307) {
				redirect = true;
				// At the sixth redirect response the loop breaks before reconnecting, so the
				// caller gets a connection whose status is still a redirect.
				if(++redirectCount > 5) {
					break;
				}
			}
			
			if(redirect) {
				// get redirect url from "location" header field
				String newUrl = connection.getHeaderField("Location");
				connection.disconnect();
				
				// open the new connection again
				connection = (HttpURLConnection) new URL(newUrl).openConnection();
				connection.setInstanceFollowRedirects(true);
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(2000);
				connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
				connection.setRequestProperty("User-Agent", "AlbumCoverFinder/" + Start.appVersion + " +http://www.developer.example");
				if(contentType != null) {
					connection.setRequestProperty("Accept", contentType);
				}
			}
			
	        response = connection.getResponseCode();
		} while (redirect);
		
		return connection;
	}
	
	
	/**
	 * Calls openConnection with a 2000 ms timeout and wraps the body in a GZIP or Inflater stream
	 * according to Content-Encoding. The text is then decoded as UTF-8.
	 */
	public static String fetchText(String url, String contentType) throws IOException {
		HttpURLConnection connection = openConnection(url, 2000, contentType);
		
		try {
			InputStream inStream = connection.getInputStream();
			
			String encoding = connection.getContentEncoding();
			if (encoding != null) {
				if (encoding.equalsIgnoreCase("gzip")) {
					inStream = new GZIPInputStream(inStream);
				} else if (encoding.equalsIgnoreCase("deflate")) {
					inStream = new InflaterInputStream(inStream);
				}
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
		    String line;
		    StringBuilder data = new StringBuilder();
		    try {
			    while((line = reader.readLine()) != null) {
			    	// readLine drops each line ending and "\n" is added back. CRLF therefore
			    	// becomes LF, and a non-empty body always ends with a newline.
			    	data.append(line).append("\n");
			    }
		    } finally {
		    	reader.close();
		    }
		    
		    return data.toString();
		} finally {
			// Runs after the reader is closed or after any failure, so the connection is released
			// in every case.
			connection.disconnect();
		}
	}
	
	/**
	 * Copies readFrom into writeTo in 24576-byte chunks and closes both streams; readFrom is
	 * closed even if the file cannot be opened. The loop also stops on a read that returns 0
	 * bytes.
	 */
	public static void writeStream(InputStream readFrom, File writeTo) throws IOException {
		try {
			OutputStream os = new FileOutputStream(writeTo);
			byte[] buffer = new byte[8192*3];
			int bytesRead;
			
			try {
				while((bytesRead = readFrom.read(buffer)) > 0) {
					os.write(buffer, 0, bytesRead);
				}
			} finally {
				os.close();
			}
		} finally {
			readFrom.close();
		}
	}

	/**
	 * nextInt(100) yields 0 to 99, so the result is true for percentTrue of those 100 values. Zero
	 * or less is never true, 100 or more is always true, and 30 is true with probability 0.3.
	 */
	public static boolean randomChance(int percentTrue) {
		return random.nextInt(100) < percentTrue;
	}
	
}
