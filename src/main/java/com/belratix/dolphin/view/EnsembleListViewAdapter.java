/*
 * List adapter that shows one EnsembleRowView per ensemble given through setData.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belratix.dolphin.model.Ensemble;

import java.util.List;

public class EnsembleListViewAdapter extends BaseAdapter {
	private Context context;
	private EnsembleListView ensembleListView;
	private List<Ensemble> ensembles;

	public EnsembleListViewAdapter(Context context, EnsembleListView ensembleListView) {
		this.context = context;
		this.ensembleListView = ensembleListView;
	}

	public void setData(List<Ensemble> ensembles) {
		this.ensembles = ensembles;
	}

	public int getCount() {
		// Null data gives an empty list.
		return ensembles == null ? 0 : ensembles.size();
	}

	public Object getItem(int position) {
		return ensembles.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the data changes.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused only if it is already an EnsembleRowView; either way it is set
		// up again for this position.
		EnsembleRowView rowView = convertView instanceof EnsembleRowView ? (EnsembleRowView) convertView : new EnsembleRowView(context);
		rowView.setup(ensembles.get(position));
		return rowView;
	}
}
