/*
 * Lets the user search for an album by artist and title, pick one of the releases found, and page
 * through its cover images before accepting one. A background thread runs the search through a
 * SearchClient and posts the outcome to a Handler on the main thread, which fills the list or
 * shows an alert. Clicking a row fetches the full release on a second thread and downloads up to
 * eleven cover images into the static coverBitmaps list. It then opens dialog 1, where back and
 * forward buttons move pageIndex through those images. Dialog 0 is the shared progress dialog, and
 * its cancel listener and the two flags decide whether a late result is dropped.
 */
package com.zennorel.coverart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennorel.coverart.search.CoverArt;
import com.zennorel.coverart.search.Release;
import com.zennorel.coverart.search.ReleaseSummary;
import com.zennorel.coverart.search.SearchClient;
import com.zennorel.coverart.search.client.ArchiveSearchClient;
import com.zennorel.coverart.trial.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * Dialogs use the managed showDialog, onCreateDialog and onPrepareDialog calls, so the widget
 * fields below exist only after dialog 1 has been created once.
 */
public class AlbumNet extends ListActivity {
	
	private TextView titleText;
    private TextView artistText;
    private TextView labelText;
    private TextView releasedText;
    private TextView formatText;
    private ImageView coverImage;

    /**
     * Static, so it outlives this activity. It is cleared in onCreate, before each release
     * download and when the content dialog is cancelled, but left filled when the user presses OK.
     */
    public static List<Bitmap> coverBitmaps = new ArrayList<Bitmap>();
    /**
     * Index into coverBitmaps of the image shown in coverImage; reset to 0 each time dialog 1 is
     * prepared.
     */
    public static int pageIndex;

    private Bitmap placeholderBitmap;
    /**
     * Assigned in onCreateDialog(1); updateNavButtons must not run before that dialog exists.
     */
    private Button backButton;
    private Button forwardButton;
    private Button okButton;
    private Button cancelButton;
    /**
     * Created on the main thread in onCreate, so runnables posted from the worker threads run
     * there and may touch views and dialogs.
     */
    Handler handler;
    private ProgressDialog progressDialog;
    private Dialog contentDialog;
    /**
     * Written by the release thread and read on the main thread when dialog 1 is prepared; null
     * when the last fetch returned nothing.
     */
    Release release;
    ResultAdapter resultAdapter;
    // set once the search has returned
    boolean searchRunning;
    // set when the user cancels, so that a late result is dropped
    boolean searchAborted;

    SearchClient searchClient;
    
    SharedPreferences prefs;
    
    public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		CoverArtUtils.enableHomeButton(this);

        final Intent intent = getIntent();
        final String artist = intent.getStringExtra("artist");
        final String album = intent.getStringExtra("album");
        // Without extras the limit defaults to 10 and the site to the archive radio id; the limit
        // is fixed into the client for the life of this activity.
        final int limit = intent.getIntExtra("limit", 10);
        final int searchSite = intent.getIntExtra("searchSite", R.id.radio_coverartarchive);
        
        searchClient = new ArchiveSearchClient(limit);
        
        setContentView(R.layout.album_results);
        setTitle(getString(R.string.label_album_net_title, (searchSite == R.id.radio_coverartarchive) ? "" : "CoverArtArchive.org"));

        handler = new Handler();

        // The list is static, so without this line bitmaps from an earlier run of this activity
        // would still be present.
        coverBitmaps.clear();
        
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);
		resultAdapter = new ResultAdapter(this, new ArrayList<ReleaseSummary>());
		setListAdapter(resultAdapter);

        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.image_big);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // On first use showDialog creates dialog 0 through onCreateDialog, which assigns
        // progressDialog; the next line depends on that.
        showDialog(0);

        progressDialog.setMessage(getString(R.string.message_fetching_results));
        final Thread thread = new Thread("search thread") {
            public final void run() {
                // Both flags are reset here, so a cancel from an earlier search does not carry
                // over.
                searchAborted = false;
                searchRunning = false;
                Exception searchError;
                List<ReleaseSummary> releaseSummaries = null;

                try {
                    // The search may block on the network, hence the separate thread; any
                    // exception is kept and reported later on the main thread.
                    releaseSummaries = searchClient.search(artist, album);
                    searchError = null;
                } catch (Exception exception) {
                    Log.e("foo", "" + exception.getMessage(), exception);
                    searchError = exception;
                }

                // From here on, the progress dialog's cancel listener no longer asks for
                // confirmation; it only sets searchAborted.
                searchRunning = true;
                if (searchAborted) {
                    return;
                }

                // Copied into finals so the posted runnable can capture them.
                final Exception exception = searchError;
                final List<ReleaseSummary> summaries = releaseSummaries;

                // All view and dialog work for the outcome happens in this posted runnable on the
                // main thread.
                handler.post(new Runnable() {
                    public final void run() {
                        try {
                            if (exception != null) {
                                String s = exception.getMessage();
                                AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                        .setTitle(R.string.message_error_fetching_album_data_title)
                                        .setMessage((s == null ? "Error" : s)
                                                .replaceAll("http://[^\\s]+", "[url]"));

                                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                dismissDialog(0);
                                builder.show();
                            } else if (summaries == null || summaries.isEmpty()) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                        .setTitle(R.string.message_empty_album_data_title)
                                        .setMessage(R.string.message_empty_album_data);

                                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    public final void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });

                                dismissDialog(0);
                                builder.show();
                            } else {
                                // Rows are replaced rather than appended, then the progress dialog
                                // closes and the list stays for the user to pick from.
                                resultAdapter.clear();
                            	for (ReleaseSummary summary : summaries) {
                            		resultAdapter.add(summary);
								}
                                resultAdapter.notifyDataSetChanged();
                                dismissDialog(0);
                            }
                        } catch (Exception exception) {}
                    }
                });
            }
        };

        thread.start();
	}
	
	@Override
	protected void onListItemClick(ListView list, View v, int position, long id) {
		// The row's summary is held as a final so the worker thread and the later alerts can use
		// it.
		final ReleaseSummary itemAtPosition = (ReleaseSummary) list.getItemAtPosition(position);		      
        final Thread releaseThread = new Thread("search thread") {
        	public final void run() {
                // Only searchAborted is reset here. searchRunning stays true after the first
                // search, so a cancel during this fetch sets the flag directly without a
                // confirmation alert.
                searchAborted = false;
                Exception exception;
                Release fetchedRelease = null;

                try {
                    fetchedRelease = searchClient.fetchRelease(itemAtPosition);
                    exception = null;
                } catch (Exception e) {
                    exception = e;
                }

                // This is the only abort check. Once it passes, the covers are downloaded and the
                // result posted even if the user cancels meanwhile.
                if (searchAborted) {
                    return;
                }

                // The release and the cover list are both replaced before the downloads, so
                // coverBitmaps ends up holding only this release's images.
                release = fetchedRelease;
                coverBitmaps.clear();

                if (release != null) {
                    // i counts processed entries. Because the check sits at the bottom, the loop
                    // breaks when i reaches 11, so at most eleven cover arts are handled.
                    int i = 0;
                    Iterator<CoverArt> iter = release.getCoverArts().iterator();
                    while (true) {
                        if (iter.hasNext()) {
                            CoverArt coverArt = iter.next();
                            // Each image is fetched in its own try, so a failed download, a bad
                            // size string or a decode error skips that image without stopping the
                            // rest.
                            try {
                                // With downloadSmallerArt set, the small URL is used and the
                                // declared size is ignored below.
                                boolean smaller = prefs.getBoolean("downloadSmallerArt", false);
                                final String url = smaller ? coverArt.getSmallUrl() : coverArt.getUrl();
                                if (url != null) {
                                    final HttpURLConnection uc = CoverArtUtils.openConnection(url, 3000, null);
                                    InputStream in = null;
                                    try {
                                        in = uc.getInputStream();
                                        // The body is unwrapped by hand for gzip and deflate
                                        // encodings, compared case-insensitively; any other value
                                        // is read as it is.
                                        String contentEncoding = uc.getContentEncoding();
                                        if (contentEncoding != null) {
                                            if (contentEncoding.equalsIgnoreCase("gzip")) {
                                                in = new GZIPInputStream(in);
                                            } else if (contentEncoding.equalsIgnoreCase("deflate")) {
                                                in = new InflaterInputStream(in);
                                            }
                                        }
                                        Bitmap bitmap;
                                        // Declared dimensions are used only for full-size art.
                                        // Both must be present and parse as integers, otherwise
                                        // the stream is decoded without sampling.
                                        String height = !smaller ? coverArt.getHeight() : null;
                                        String width = !smaller ? coverArt.getWidth() : null;
                                        if (height != null && width != null) {
                                            // decodeSampledStream receives Start.maxImageSize
                                            // together with the declared height and width.
                                            bitmap = CoverArtUtils.decodeSampledStream(
                                                    in,
                                                    Start.maxImageSize, Integer.parseInt(height), Integer.parseInt(width));
                                        } else {
                                            bitmap = BitmapFactory.decodeStream(in);
                                        }
                                        // A stream that does not decode adds no entry, so indexes
                                        // in coverBitmaps need not match positions in the
                                        // release's cover list.
                                        if (bitmap != null) {
                                            coverBitmaps.add(bitmap);
                                        }
                                    } finally {
                                        // Runs whether or not decoding succeeded, closing the
                                        // stream and releasing the connection.
                                        if (in != null) {
                                            in.close();
                                        }
                                        uc.disconnect();
                                    }
                                }
                            } catch (Throwable ignored) {

                            }
                        } else {
                            break;
                        }
                        if (++i > 10) {
                            break;
                        }
                    }
                }

                final Exception error = exception;

                handler.post(new Runnable() {
                    public final void run() {
                        try {
                            // Unlike the search alerts, OK here only closes the alert and leaves
                            // the result list open for another choice.
                            if (error != null) {
                                String s = error.getMessage();
                                AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                        .setTitle(R.string.message_error_fetching_release_data_title)
                                        .setMessage((s != null ? s : "Error")
                                                .replaceAll("http://[^\\s]+", "[url]"));

                                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }

                                });

                                dismissDialog(0);
                                builder.show();
                            } else if (release == null) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                        .setTitle(R.string.message_empty_release_data_title)
                                        .setMessage(getString(R.string.message_empty_release_data, itemAtPosition.getArtist()));

                                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                        public final void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    }

                                });

                                dismissDialog(0);
                                builder.show();
                            } else {
                                // The progress dialog closes before dialog 1 opens, and opening
                                // dialog 1 runs onPrepareDialog to fill in the release.
                                dismissDialog(0);
                                showDialog(1);
                            }
                        } catch (Exception exception) {}
                    }
                });
            }
        };

        // Dialog 0 already exists from onCreate, so it is reused. It is shown before the thread
        // starts so that the posted dismissDialog(0) finds it showing.
        showDialog(0);
        progressDialog.setMessage(getString(R.string.message_fetching_release));
        releaseThread.start();
    }

	/**
	 * Enables each button only when a neighbouring image exists. With three images, index 0
	 * enables only forward and index 2 only back; with none, size minus one is -1 and both stay
	 * off.
	 */
	private void updateNavButtons() {
        backButton.setEnabled(false);
        forwardButton.setEnabled(false);
        if (pageIndex > 0) {
            backButton.setEnabled(true);
        }
        if (pageIndex < coverBitmaps.size() - 1) {
            forwardButton.setEnabled(true);
        }
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only the content dialog needs filling; callers set the progress dialog's message
        // themselves.
        if (id != 1) {
            return;
        }

        if (release == null) {
            return;
        }

        String releaseTitle = release.getTitle();
        String releaseArtist = release.getArtist();
        // Each line is blank when its main field is null. A release dated 1999 from GB reads the
        // released label plus " 1999, GB", and with no country the text ends in ", ". Format
        // details follow a comma only when present.
        String label = release.getLabel() == null ? "" : getString(R.string.label_label) + " " + release.getLabel();
        String released = release.getReleaseDate() == null ? "" :
        	getString(R.string.label_released) + " " +
        	release.getReleaseDate() + ", " +
        	(release.getCountry() == null ? "" : release.getCountry());
        String format = release.getFormat() == null ? "" :
        	getString(R.string.label_format) + " " + 
			release.getFormat() + 
			(release.getFormatDetails() == null ? "" : ", " + release.getFormatDetails());

        titleText.setText(releaseTitle);
        artistText.setText(releaseArtist);
        labelText.setText(label);
        releasedText.setText(released);
        formatText.setText(format);
        
        // The placeholder is shown when no image was downloaded.
        if (coverBitmaps.isEmpty()) {
            coverImage.setImageBitmap(placeholderBitmap);
        } else {
            coverImage.setImageBitmap(coverBitmaps.get(0));
        }

        // Paging restarts from the first image each time the dialog is shown.
        pageIndex = 0;

        updateNavButtons();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 0) {
            // The same progress dialog serves both the search and the release fetch.
            progressDialog = new ProgressDialog(this);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    // searchRunning is false only while the first search is in flight. Then the
                    // user must confirm: confirming drops the result and closes the activity,
                    // while the alert's cancel button leaves the search running.
                    if (!searchRunning) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AlbumNet.this)
                                .setTitle(R.string.message_search_aborted_title)
                                .setMessage(R.string.message_search_aborted);

                        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                searchAborted = true;
                                dialog.dismiss();
                                finish();
                            }
                        });

                        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                        return;
                    } else {
                        // After the first search has returned, cancelling only marks the current
                        // fetch so that its result is dropped.
                        searchAborted = true;
                        return;
                    }
                }
            });

            return progressDialog;
        }

        if (id == 1) {
            contentDialog = new Dialog(this);
            // The feature has to be requested before setContentView.
            contentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            contentDialog.setContentView(R.layout.album_content);
            // The dialog fills the screen in both directions.
            contentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // The widgets found here are kept in fields because onPrepareDialog refills them each
            // time the dialog is shown.
            Button back = contentDialog.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    try {
                        // The index moves first and then the image changes; updateNavButtons
                        // disables the button at either end.
                        coverImage.setImageBitmap(coverBitmaps.get(--pageIndex));
                    } catch (IndexOutOfBoundsException exception) {
                    }
                    updateNavButtons();
                }
            });

            backButton = back;
            forwardButton = contentDialog.findViewById(R.id.forward);
            forwardButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    try {
                        coverImage.setImageBitmap(coverBitmaps.get(++pageIndex));
                    } catch (IndexOutOfBoundsException exception) {
                    }
                    updateNavButtons();
                }
            });
            okButton = contentDialog.findViewById(R.id.ok);
            okButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    // OK leaves coverBitmaps and pageIndex as they are when the activity finishes,
                    // whereas the cancel paths below empty the list.
                    dismissDialog(1);
                    finish();
                }
            });
            cancelButton = contentDialog.findViewById(R.id.cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    // Cancel returns to the result list and drops the downloaded covers.
                    dismissDialog(1);
                    coverBitmaps.clear();
                }
            });
            titleText = contentDialog.findViewById(R.id.text0);
            artistText = contentDialog.findViewById(R.id.text1);
            labelText = contentDialog.findViewById(R.id.text2);
            releasedText = contentDialog.findViewById(R.id.text3);
            formatText = contentDialog.findViewById(R.id.text4);
            coverImage = contentDialog.findViewById(R.id.image);
            // Dismissing the dialog with the back key clears the list the same way the cancel
            // button does.
            contentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public final void onCancel(DialogInterface dialog) {
                    coverBitmaps.clear();
                }
            });

            return contentDialog;
        } else {
            // Any other id produces no dialog.
            return null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code onOptionsItemSelected uses to open Preferences.
        if (requestCode == 1001) {
        	// back from the preferences: show the interstitial if it is loaded and the chance check passes
        	if (((AndroidApp)getApplication()).getInterstitialAd().isLoaded()
        			&& CoverArtUtils.randomChance(90)
        			) {
        		((AndroidApp)getApplication()).getInterstitialAd().show();
        	}
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids 0 and 1 are the cases handled in onOptionsItemSelected.
        menu.add(0, 0, 0, R.string.pref_preferences).setIcon(
                android.R.drawable.ic_menu_preferences);
        menu.add(0, 1, 0, R.string.menu_about).setIcon(
                android.R.drawable.ic_menu_info_details);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home button enabled in onCreate simply closes this screen.
        case android.R.id.home:
        	finish();
            break;

        case 0:
            startActivityForResult(new Intent(this, Preferences.class), 1001);
            break;

        case 1:
            Start.showAbout(this);
            break;	
        }
        return true;
    }

    /**
     * Static, so any activity can collect the query and start this screen; the result comes back
     * to that activity under reqCode.
     */
    public static void showSearchDialog(final Activity activity, String defaultArtist, String defaultAlbum, final int reqCode) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity)
            .setTitle(R.string.label_search_initial_dialog_title);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ScrollView layout = (ScrollView) inflater.inflate(R.layout.search_alert, null);

        builderSingle.setView(layout);

        final TextView artistText = layout.findViewById(R.id.artist);
        // A default of "<unknown>", in any letter case, leaves the field empty.
        artistText.setText("<unknown>".equalsIgnoreCase(defaultArtist) ? "" : defaultArtist);
        final TextView albumText = layout.findViewById(R.id.album);
        albumText.setText("<unknown>".equalsIgnoreCase(defaultAlbum) ? "" : defaultAlbum);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        final Spinner limitSpinner = layout.findViewById(R.id.limit_search_spinner);
        // The spinner position, not its value, is stored under searchLimitIndex and written back
        // on every selection.
        limitSpinner.setSelection(prefs.getInt("searchLimitIndex", 0));
        limitSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
					int position, long id) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("searchLimitIndex", position);
		        editor.commit();
			}
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});
        
        builderSingle.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	
                Intent intent = new Intent(activity, AlbumNet.class);
                intent.putExtra("artist", artistText.getText().toString());
                intent.putExtra("album", albumText.getText().toString());
                // The selected entry's text is parsed as the result limit, so every spinner entry
                // must be a numeric string.
                intent.putExtra("limit", Integer.parseInt(limitSpinner.getSelectedItem().toString()));
                intent.putExtra("searchSite", 0);
                dialog.dismiss();
                activity.startActivityForResult(intent, reqCode);
            }
        });
        builderSingle.setNegativeButton(R.string.button_cancel, null);
        builderSingle.show();
    }
    
    @Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy();
	}
}
