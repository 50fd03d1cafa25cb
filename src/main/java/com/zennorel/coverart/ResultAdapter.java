/*
 * Draws each ReleaseSummary into the platform's two-line list row and reuses a recycled row when
 * the list offers one.
 */
package com.zennorel.coverart;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zennorel.coverart.search.ReleaseSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for search results. Each row shows the release title, and under it the artist, date and
 * country that the site gives.
 */
public final class ResultAdapter extends ArrayAdapter<ReleaseSummary> {

	public ResultAdapter(Context context, List<ReleaseSummary> results) {
		super(context, android.R.layout.simple_list_item_2, results);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ReleaseSummary summary = getItem(position);
		View layout = convertView;
		if (layout == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; the list supplies layout params when it adds the row.
			layout = inflater.inflate(android.R.layout.simple_list_item_2, null);
		}
		List<String> details = new ArrayList<String>();
		// Null parts are dropped before joining. Artist "Mira Sol" with no date and country "GB"
		// gives "Mira Sol, GB", and all three null give an empty second line.
		for (String detail : new String[] {summary.getArtist(), summary.getDate(), summary.getCountry()}) {
			if (detail != null) {
				details.add(detail);
			}
		}
		((TextView) layout.findViewById(android.R.id.text1)).setText(summary.getTitle());
		((TextView) layout.findViewById(android.R.id.text2)).setText(TextUtils.join(", ", details));
		return layout;
	}
}
