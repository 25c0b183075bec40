/*
 * Shows the karma list kept in the shared game context in an inflated list view. refresh() asks
 * the context whether the "karmaList" key is still valid. If not, it requests the list through the
 * API and clears the local copy; otherwise it reads the cached list. Both paths, and the API
 * callback, hand the list to the adapter and notify it.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;

import java.util.ArrayList;

public class KarmaBoardView extends FrameLayout implements Refreshable {
	ListView listView;
	ArrayList<Object> karmaList;

	public KarmaBoardView(Context context) {
		super(context);
		init();
	}

	public KarmaBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Both constructors run this, so the adapter that getAdapter() casts is always set before
	 * refresh.
	 */
	void init() {
        // free memory before inflating the layout
		System.gc();
		LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
		inflater.inflate(R.layout.karma_board_view, this, true);

		listView = (ListView)findViewById(R.id.list_view);
		listView.setAdapter(new KarmaBoardViewAdapter(getContext()));
	}

	/**
	 * Falls back to an empty list, so this method never hands the adapter null.
	 */
	void fetchKarmaList() {
		karmaList = GameContext.instance().karmaList;
		if (karmaList == null) {
			karmaList = new ArrayList<Object>();
		}
	}

	KarmaBoardViewAdapter getAdapter() {
		return (KarmaBoardViewAdapter)listView.getAdapter();
	}

	/**
	 * Re-reads the list from the game context instead of reading the call result.
	 */
	void didReceiveKarmaList (StormHashMap result) {
		fetchKarmaList();
		getAdapter().setKarmaList(karmaList);					
		getAdapter().notifyDataSetChanged();
	}

	public void refresh() {
		if (!GameContext.instance().isKeyValid("karmaList", 20)) {            
			StormApi.instance().getKarmaList(new StormApiRequestDelegate() {
				public void apiCalledWithResult(StormHashMap callResult) {
                    KarmaBoardView.this.didReceiveKarmaList(callResult);
				}
			});
			// Cleared after the request is issued, so the adapter is given null below; the
			// callback supplies the fetched list separately.
			karmaList = null;
		} else {
			fetchKarmaList();
		}
		getAdapter().setKarmaList(karmaList);
		getAdapter().notifyDataSetChanged();
	}
}
