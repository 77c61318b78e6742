/*
 * Shows a themed dialog with an optional title header and a list of choices, where each row has a
 * main text, an optional second line and an optional radio button marking the checked row. The
 * setters only store values in fields. onCreate reads the title and items once, so callers must
 * configure the dialog before it is first shown. Clicking a row records its position as the
 * checked item, redraws the rows, and passes the dialog and position to the listener. The inner
 * adapter reads the outer mShowRadioButton and mCheckedItem each time it binds a row, so it always
 * draws the current selection.
 */
package com.android.apktouch.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * 互斥选项dialog
 */
@SuppressLint("InflateParams")
public class SingleChoiceDialog extends Dialog {
    /** 是否显示RadioButton*/
    private boolean mShowRadioButton;
    private CharSequence mTitle;
    private Drawable mIcon;
    /**
     * Row texts; when null, onCreate builds no list and getListView keeps returning null.
     */
    private CharSequence[] mItems;
    /**
     * Read in parallel with mItems by row position, so when non-null it must be at least as long
     * as mItems.
     */
    private CharSequence[] mSubItems;
    /** 默认选中位置 */
    private int mCheckedItem = -1;
    /**
     * Called with this dialog and the clicked position; the click handler does not dismiss the
     * dialog.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    /**
     * Set only in onCreate, and only when items were given.
     */
    private ListView mListView;
    private DialogAdapter mAdapter;

    public SingleChoiceDialog(Context context) {
        super(context, R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_choice);

        // A null or empty title hides the whole header root, not just the text view.
        if (!TextUtils.isEmpty(mTitle)) {
            TextView title = (TextView) findViewById(R.id.dialog_title);
            title.setText(mTitle);
        } else {
            findViewById(R.id.dialog_header_root).setVisibility(View.GONE);
        }

        if (mItems != null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mAdapter = new DialogAdapter(getContext(), mItems, mSubItems);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Storing the position and then notifying makes getView re-test position ==
                    // mCheckedItem for each visible row, so the radio mark moves, for example from
                    // row 0 to row 2.
                    mCheckedItem = position;
                    mAdapter.notifyDataSetChanged();
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(SingleChoiceDialog.this, position);
                    }
                }
            });
        }
    }

    public ListView getListView() {
        return mListView;
    }

    public void setIcon(int resId) {
        // Ids of 0 or below are ignored and the previous icon is kept; the same rule applies to
        // setTitle(int).
        if (resId > 0) {
            mIcon = getContext().getResources().getDrawable(resId);
        }
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    @Override
    public void setTitle(int titleId) {
        if (titleId > 0) {
            mTitle = getContext().getResources().getText(titleId);
        }
    }

    public void setShowRadioButton(boolean showRadioButton) {
        mShowRadioButton = showRadioButton;
    }

    public void setItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        mItems = items;
        // A checkedItem of -1, or any value outside the item range, leaves every row unchecked.
        mCheckedItem = checkedItem;
        mOnClickListener = listener;
    }

    public void setItems(CharSequence[] items, CharSequence[] subItems, int checkedItem,
            DialogInterface.OnClickListener listener) {
        mItems = items;
        mSubItems = subItems;
        mCheckedItem = checkedItem;
        mOnClickListener = listener;
    }

    public void setItems(int itemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        mItems = getContext().getResources().getTextArray(itemsId);
        mCheckedItem = checkedItem;
        mOnClickListener = listener;
    }

    public void setItems(int itemsId, int subItemsId, int checkedItem, DialogInterface.OnClickListener listener) {
        mItems = getContext().getResources().getTextArray(itemsId);
        // Both arrays are loaded from resources; the second must have at least as many entries as
        // the first.
        mSubItems = getContext().getResources().getTextArray(subItemsId);
        mCheckedItem = checkedItem;
        mOnClickListener = listener;
    }

    private class DialogAdapter extends ArrayAdapter<CharSequence> {
        private CharSequence[] mSubItems;
        private LayoutInflater mLayoutInflater;

        public DialogAdapter(Context context, CharSequence[] items, CharSequence[] subItems) {
            // Layout id 0 is passed because getView inflates its own row layout.
            super(context, 0, items);
            // Stops add or remove calls from refreshing the list automatically; the click handler
            // calls notifyDataSetChanged explicitly.
            setNotifyOnChange(false);
            mSubItems = subItems;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is passed in, and inflates only when there is none.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.dialog_singlechoice_item, null);
            }

            CharSequence item = getItem(position);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            text1.setText(item);

            RadioButton radioButton = (RadioButton) convertView.findViewById(R.id.radiobutton);
            // The radio button is shown only when setShowRadioButton(true) was called; otherwise
            // it is hidden.
            if (mShowRadioButton) {
                radioButton.setChecked(position == mCheckedItem);
                radioButton.setVisibility(View.VISIBLE);
            } else {
                radioButton.setVisibility(View.GONE);
            }

            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            // Without sub items, the second line is hidden so the row shows only the main text.
            if (mSubItems == null) {
                text2.setVisibility(View.GONE);
            } else {
                text2.setText(mSubItems[position]);
                text2.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
