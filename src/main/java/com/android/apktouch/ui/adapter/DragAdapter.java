package com.android.apktouch.ui.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;

import java.util.List;

/**
 * Adapter of DragGridView: one cell per channel name, a title (R.id.text_item) and a delete marker
 * (never on the fixed first channel). While dragging, the cell it will drop into stays empty.
 */
public class DragAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mChannelList;

    /** Whether the cell under the dragged item is drawn. */
    private boolean mShowDropItem = true;
    /** Position the dragged item currently occupies, -1 before any move. */
    private int mHoldPosition = -1;
    /** Whether the delete markers show. */
    private boolean mDeleteVisible;

    public DragAdapter(Context context, List<String> channelList) {
        mContext = context;
        mChannelList = channelList;
    }

    @Override
    public int getCount() {
        return mChannelList.size();
    }

    @Override
    public String getItem(int position) {
        return mChannelList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            convertView = createItemView(holder);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        holder.text.setText(getItem(position));
        // DragGridView marks the dragged title selected and disabled; rebinding resets it.
        holder.text.setSelected(false);
        holder.text.setEnabled(true);
        holder.delete.setVisibility(mDeleteVisible && position > 0 ? View.VISIBLE : View.GONE);
        boolean hidden = !mShowDropItem && position == mHoldPosition;
        convertView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private View createItemView(Holder holder) {
        int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density + 0.5f);
        FrameLayout layout = new FrameLayout(mContext);
        layout.setPadding(padding / 2, padding / 2, padding / 2, padding / 2);

        TextView text = new TextView(mContext);
        text.setId(R.id.text_item);
        text.setGravity(Gravity.CENTER);
        text.setSingleLine(true);
        text.setPadding(padding, padding, padding, padding);
        text.setBackgroundColor(0xFFEEEEEE);
        // Normal titles are dark grey, the dragged one (selected or disabled) is blue.
        text.setTextColor(new ColorStateList(new int[][] {
                new int[] { android.R.attr.state_selected },
                new int[] { -android.R.attr.state_enabled },
                new int[0] }, new int[] { 0xFF1E88E5, 0xFF1E88E5, 0xFF333333 }));
        layout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        ImageView delete = new ImageView(mContext);
        delete.setImageResource(android.R.drawable.ic_delete);
        layout.addView(delete, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

        holder.text = text;
        holder.delete = delete;
        return layout;
    }

    /**
     * false hides the cell the dragged item occupies; true (on drop) shows every cell again.
     */
    public void setShowDropItem(boolean show) {
        mShowDropItem = show;
        if (show) {
            mHoldPosition = -1;
        }
    }

    public void setDeleteVisible(boolean visible) {
        mDeleteVisible = visible;
    }

    /**
     * Moves the item at from to position to, shifting the items between, and redraws.
     */
    public void exchange(int from, int to) {
        if (from < 0 || to < 0 || from >= getCount() || to >= getCount() || from == to) {
            return;
        }
        String item = mChannelList.remove(from);
        mChannelList.add(to, item);
        mHoldPosition = to;
        notifyDataSetChanged();
    }

    private static class Holder {
        TextView text;
        ImageView delete;
    }
}
