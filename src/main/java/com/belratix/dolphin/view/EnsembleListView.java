/*
 * Shows the ensembles held in GameContext through an EnsembleListViewAdapter. init inflates the
 * layout, attaches the adapter and fills it once. refresh and didReceiveEnsembleInfo refetch the
 * list and notify the adapter, while reloadData only renotifies.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.model.Ensemble;

import java.util.ArrayList;

public class EnsembleListView extends FrameLayout implements Refreshable {
	protected ArrayList<Ensemble> ensembles;
	
	protected ListView ensemblesListTable;
	
	public EnsembleListView(Context context) {
		super(context);
		init();
	}

	public EnsembleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(ResourceHelper.getLayout("ensemble_list_view"), this, true);
		
        ensemblesListTable = (ListView) findViewById(R.id.ensemble_list_table);
        ensemblesListTable.setAdapter(new EnsembleListViewAdapter(getContext(), this));
		
		refresh();
	}
	
	public void fetchEnsembleData() {
		// Falls back to an empty list when GameContext has none, so the adapter never receives
		// null.
		ensembles = GameContext.instance().ensembles;
 		if(ensembles == null)
 			ensembles = new ArrayList<Ensemble>();
	}
	
	/**
	 * The data argument is not read; the list is refetched from GameContext instead.
	 */
	public void didReceiveEnsembleInfo(StormHashMap data){
		fetchEnsembleData();
        getAdapter().setData(ensembles);
        getAdapter().notifyDataSetChanged();
	}
	
	public void refresh() {
		fetchEnsembleData();

        getAdapter().setData(ensembles);
        getAdapter().notifyDataSetChanged();
	}
	
	/**
	 * Redraws without refetching, for when the existing ensemble objects have changed in place.
	 */
	public void reloadData() {
        getAdapter().notifyDataSetChanged();
	}

    /**
     * The cast relies on init having set an EnsembleListViewAdapter on the list.
     */
    public EnsembleListViewAdapter getAdapter () {
        return (EnsembleListViewAdapter)this.ensemblesListTable.getAdapter();
    }
}
