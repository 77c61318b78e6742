package android.liqucn.adapter;

import android.liqu.market.model.App;
import android.view.View;

/***
 * Grid-as-list adapters: each list row holds several cells. Cells report taps through
 * OnItemClickListener with the app they show.
 */
public class BaseGridListAdapter {

    /**
     * Tap on one cell of a grid row.
     */
    public interface OnItemClickListener {

        /**
         * @param v the tapped cell
         * @param data the app the cell shows
         */
        void onItemClick(View v, App data);
    }
}
