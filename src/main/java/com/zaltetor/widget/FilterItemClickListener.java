/*
 * Forwards a tap on one filter row to toggleSelection, passing the adapter's filter key, the key
 * at the row's position and that row's indicator view, so the change shows at once.
 */
package com.zaltetor.widget;

import android.view.View;
import android.widget.ImageView;

class FilterItemClickListener implements View.OnClickListener{
    final FilterDialog.FilterAdapter adapter;
    private final ImageView lineView;
    private final int position;


    FilterItemClickListener(FilterDialog.FilterAdapter adapter,int position,ImageView lineView){
        this.adapter=adapter;
        this.position=position;
        this.lineView=lineView;
    }

    @Override
    public void onClick(View v) {
        adapter.filterDialog.toggleSelection(adapter.filterKey, (String) adapter.keys.get(position),lineView);
    }
}
