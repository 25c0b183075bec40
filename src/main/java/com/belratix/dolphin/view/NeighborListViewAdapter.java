package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.view.NeighborRequestRowView;
import com.belratix.app.view.NeighborRowView;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.view.TableViewAdapter;

import java.util.ArrayList;

class NeighborListViewAdapter extends TableViewAdapter
{
    private NeighborListView      neighborListView;
    private Context               context;
    private ArrayList<StormHashMap>  groupMembers;
    private ArrayList<Object>     groupInvites;
    private boolean               editing;

    public NeighborListViewAdapter(Context context, NeighborListView neighborListView) {
        this.context = context;
        this.neighborListView = neighborListView;
    }

    public void setData(ArrayList<StormHashMap> groupMembers, ArrayList<Object> groupInvites) {
        this.groupMembers = groupMembers;
        this.groupInvites = groupInvites;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /**
     * Section 0 is the requests header with no rows, 1 holds invite rows, 2 holds one placeholder
     * row, and 3 holds member rows.
     */
    protected int getSections () {
        return 4;
    }

    protected int getRows (int section) {
        int rows = 0;
        switch (section) {
            case 0: rows = 0;                                                       break;
            case 1: rows = groupInvites != null ? groupInvites.size() : 0;          break;
            // Exactly one row when members are null or empty, else none. For example, 3 members
            // give 0 here and 3 rows in section 3.
            case 2: rows = (groupMembers == null || groupMembers.isEmpty()) ? 1:0;  break;
            // Any section past 2 counts members. Only section 3 is ever asked for, given
            // getSections.
            default:rows = groupMembers == null ? 0 : groupMembers.size();          break;
        }

        return rows;
    }

    /**
     * Section 0 never has rows, so its header image is shown only when there is at least one
     * invite.
     */
    protected boolean showHeaderForEmptySection (int section) {
        return (section == 0 && groupInvites != null && !groupInvites.isEmpty());
    }

    /**
     * Headers are built once and reused as passed in. Nothing in them is refreshed on reuse.
     */
    protected View getHeader (int section, View view, ViewGroup viewGroup) {
        switch (section) {
            case 0:
                if (view == null) {
                    ImageView imageView = new ImageView(context);
                    imageView.setClickable(true);
                    S8Bitmap.setImageResource(imageView, R.drawable.section_header_neighbor_requests);
                    view = imageView;
                }
                break;

            case 1:
                if (view == null) {
                    view = new NeighborRequestHeader(context);
                }
                break;

            case 2:
                if (view == null) {
                    ImageView imageView = new ImageView(context);
                    imageView.setClickable(true);
                    S8Bitmap.setImageResource(imageView, R.drawable.section_header_neighbors);
                    view = imageView;
                }
                break;

            default:
                if (view == null) {
                    view = new NeighborListHeader(context, neighborListView);
                }
                break;
        }

        return view;
    }

    protected View getView (int section, int row, View view, ViewGroup viewGroup) {
        NeighborRowView neighborRowView;
        NeighborRequestRowView neighborRequestRowView;
        EmptyRowView emptyRowView;

        switch (section) {
            case 1:
                if (view == null) {
                    neighborRequestRowView = new NeighborRequestRowView(context);
                    view = neighborRequestRowView;
                }
                else {
                    neighborRequestRowView = (NeighborRequestRowView)view;
                }
                // Invites are stored as Object, but each must be a StormHashMap or this cast
                // throws.
                neighborRequestRowView.setWithRequestItem((StormHashMap)groupInvites.get(row));
                break;

            case 2:
                if (view == null)
                    view = emptyRowView = new EmptyRowView (context);
                else
                    emptyRowView = (EmptyRowView)view;
                // Null means a server fetch is still pending. An empty list means the user has no
                // neighbors.
                if (groupMembers == null)
                    emptyRowView.setMessage("Loading...");
                else
                    emptyRowView.setMessage(R.string.no_neighbor_message);
                break;

            case 3:
                if (view == null) {
                    neighborRowView = new NeighborRowView(context);
                }
                else {
                    neighborRowView = (NeighborRowView)view;
                }
                StormHashMap neighborItem = groupMembers.get(row);
                neighborRowView.setUp(neighborItem);
                // The editing state is applied on every bind because recycled rows keep the mode
                // they were last given.
                if (editing)
                    neighborRowView.setEditing(true);
                else
                    neighborRowView.setEditing(false);
                view = neighborRowView;
                break;

            default:
                // Section 0 has zero rows, so this branch is not reached through getRows.
                view = null;
                break;
        }

        return view;
    }
}
