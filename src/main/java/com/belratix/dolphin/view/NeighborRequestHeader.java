/*
 * Header view that, on construction, inflates the neighbor request header layout into itself and
 * makes itself clickable.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.base.util.S8LayoutInflater;

public class NeighborRequestHeader extends RelativeLayout
{
    public NeighborRequestHeader(Context context) {
        super(context);
        init();
        setClickable(true);
    }
    
    void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(getContext());            
        // Passing true attaches the inflated children directly to this RelativeLayout.
        li.inflate(R.layout.neighbor_request_header, this, true);
    }
}
