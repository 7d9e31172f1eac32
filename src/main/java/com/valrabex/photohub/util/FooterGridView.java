package com.valrabex.photohub.util;

import android.content.Context;
import android.widget.GridView;

/**
 * A GridView subclass that includes extra space in its vertical scrolling range
 */
public class FooterGridView extends GridView {

    public FooterGridView(Context context) {
        super(context);
    }

    /**
     * Extends the scrollable range by 60 so the grid can scroll past its last row.
     */
    @Override
    protected int computeVerticalScrollRange() {
        //always add a fixed 60 to the scroll range
        return super.computeVerticalScrollRange() + 60;
    }
}
