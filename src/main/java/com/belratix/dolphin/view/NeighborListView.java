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
import com.belratix.dolphin.model.QuestManager;

import java.util.ArrayList;

public class NeighborListView extends FrameLayout implements Refreshable
{
    ListView   neighborsListTable;
    boolean    editing;
    ArrayList<StormHashMap>  groupMembers;
    ArrayList<Object>  groupInvites;

    public NeighborListView(Context context) {
        super(context);
        init();
    }

    public NeighborListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    void init() {
        System.gc();

        LayoutInflater inflater = S8LayoutInflater.getInflater(getContext());
        inflater.inflate(R.layout.neighbor_list_view, this, true);

        neighborsListTable = (ListView)findViewById(R.id.neighbors_list_table);
        neighborsListTable.setAdapter(new NeighborListViewAdapter(getContext(), this));
    }

    NeighborListViewAdapter getAdapter() {
        return (NeighborListViewAdapter)neighborsListTable.getAdapter();
    }

    /**
     * A missing list becomes an empty one, so the adapter shows the no-neighbors message rather
     * than "Loading...".
     */
    void fetchGroupData() {
        groupMembers = GameContext.instance().groupMembers;
        if (groupMembers == null)
            groupMembers = new ArrayList();

        groupInvites = GameContext.instance().groupInvites;
        if (groupInvites == null)
            groupInvites = new ArrayList();
    }

    /**
     * The call result itself is not read; the lists are re-read from GameContext.
     */
    void didReceiveNeighborInfo(final StormHashMap callResult) {
        fetchGroupData();
        getAdapter().setData(groupMembers, groupInvites);
        
        // update achievements after friend list changes
        GameContext.instance().userAchievements().checkForServerUpdate(true);

        getAdapter().notifyDataSetChanged();
    }

    public void refresh() {
        // The group lists are fetched from the server only when the "groupMarker" key is no longer
        // valid; otherwise the lists already held in GameContext are shown.
        if (!GameContext.instance().isKeyValid("groupMarker", 30)) {
            StormApi.instance().getGroupData(new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap callResult) {
                    didReceiveNeighborInfo(callResult);
                }
            });

            // Nulling the lists after issuing the request makes the adapter show its single
            // "Loading..." row until didReceiveNeighborInfo fills them in.
            groupMembers = null;
            groupInvites = null;
        }
        else {
            fetchGroupData();
        }

        getAdapter().setData(groupMembers, groupInvites);
        getAdapter().setEditing(editing);
        getAdapter().notifyDataSetChanged();

        QuestManager.instance().haveNeighbors();
    }

    public boolean getEditing() {
        return editing;
    }

    /**
     * This does not redraw; call reloadData for existing rows to switch mode.
     */
    public void setEditing(boolean editing) {
        this.editing = editing;
        getAdapter().setEditing(editing);
    }

    public void reloadData() {
        getAdapter().notifyDataSetChanged();
    }
}
