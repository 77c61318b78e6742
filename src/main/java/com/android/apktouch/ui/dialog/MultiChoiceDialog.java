/*
 * Shows a list of items, each with a checkbox and an optional second line of text, plus up to two
 * buttons, in a dialog. The setters only store values in fields, and onCreate reads them once to
 * fill the layout. So items, title and button texts must be set before the dialog is first
 * created, and the list and buttons are set up only when items are present. One boolean array
 * holds the checked state; the row click handler and each row's checkbox listener write to it, and
 * because the caller's array is stored as given, the caller sees the changes. A button click posts
 * a click message and then a dismiss message to the handler, so the button listener runs before
 * the dialog closes.
 */
package com.android.apktouch.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.apktouch.R;

/**
 * 多选对话框
 */
@SuppressLint({ "HandlerLeak", "InflateParams" })
public class MultiChoiceDialog extends Dialog {

    private static final int MSG_DISMISS_DIALOG = 1;
    private static final int MSG_CLICK_BUTTON_POSITIVE = 2;
    private static final int MSG_CLICK_BUTTON_NEGATIVE = 3;

    private Drawable mIcon;
    private CharSequence mTitle;

    // Primary labels, one per row; the adapter uses them as its data, so their length sets the row
    // count.
    private CharSequence[] mItems1;
    // Optional second labels matched to mItems1 by index; when null, the second text view of every
    // row is hidden.
    private CharSequence[] mItems2;

    private DialogAdapter mAdapter;
    // Checked flag per row, indexed by list position; it must be at least as long as mItems1
    // because getView reads it for each position.
    private boolean[] mCheckedItems;
    private OnMultiChoiceClickListener mOnClickListener;

    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private OnClickListener mPositiveButtonListener;
    private OnClickListener mNegativeButtonListener;

    private ListView mListView;
    private Button mButtonPositive;
    private Button mButtonNegative;

    public MultiChoiceDialog(Context context) {
        super(context, R.style.Theme_Dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_choice);
        // When no title was set or the title is empty, the title view keeps the text the layout
        // gives it.
        if(!TextUtils.isEmpty(mTitle)) {
            ((TextView) findViewById(R.id.dialog_title)).setText(mTitle);
        }

        // Without items, neither the list nor the buttons are wired, so the buttons get no click
        // handler if the dialog is created before setItems.
        if(mItems1 != null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mAdapter = new DialogAdapter(getContext(), mItems1, mItems2);
            mListView.setAdapter(mAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggle the row's flag and rebind the rows so the checkbox shows it; a row
                    // that was false reports true to the listener.
                    mCheckedItems[position] = !mCheckedItems[position];
                    mAdapter.notifyDataSetChanged();
                    if(mOnClickListener != null) {
                        mOnClickListener.onClick(MultiChoiceDialog.this, position, mCheckedItems[position]);
                    }
                }
            });
            setupButtons();
        }
    }

    private void setupButtons() {
        mButtonPositive = (Button) findViewById(R.id.button1);
        mButtonPositive.setOnClickListener(mButtonHandler);
        // Null or empty text hides the button entirely rather than showing a blank one.
        if(TextUtils.isEmpty(mPositiveButtonText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            mButtonPositive.setText(mPositiveButtonText);
            mButtonPositive.setVisibility(View.VISIBLE);
        }
        mButtonNegative = (Button) findViewById(R.id.button2);
        mButtonNegative.setOnClickListener(mButtonHandler);
        if(TextUtils.isEmpty(mNegativeButtonText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            mButtonNegative.setText(mNegativeButtonText);
            mButtonNegative.setVisibility(View.VISIBLE);
        }
        // The button bar is made visible only if at least one button shows; otherwise it keeps the
        // visibility the layout gives it.
        if(mButtonPositive.getVisibility() == View.VISIBLE || mButtonNegative.getVisibility() == View.VISIBLE) {
            findViewById(R.id.button_root).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 获取内部的ListView
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * 设置图标
     */
    public void setIcon(int resId) {
        // Ids of zero or below are ignored, and the previous icon stays.
        if(resId > 0) {
            mIcon = getContext().getResources().getDrawable(resId);
        }
    }

    /**
     * 设置图标
     */
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    /**
     * 获取图标
     */
    public Drawable getIcon() {
        return mIcon;
    }

    /**
     * 设置标题
     */
    @Override
    public void setTitle(CharSequence title) {
        // Overrides the platform setter without calling it, so the text is only stored and reaches
        // the view in onCreate; a call after the dialog is created does not change the shown
        // title.
        mTitle = title;
    }

    /**
     * 设置标题
     */
    @Override
    public void setTitle(int resId) {
        // As with setIcon, ids of zero or below leave the current title unchanged.
        if(resId > 0) {
            mTitle = getContext().getResources().getText(resId);
        }
    }

    /**
     * 设置正面按钮标题
     */
    public void setPositiveButton(int resId, OnClickListener positiveButtonListener) {
        mPositiveButtonText = getContext().getText(resId);
        mPositiveButtonListener = positiveButtonListener;
    }

    /**
     * 设置正面按钮标题
     */
    public void setPositiveButton(CharSequence positiveButtonText, OnClickListener positiveButtonListener) {
        mPositiveButtonText = positiveButtonText;
        mPositiveButtonListener = positiveButtonListener;
    }

    /**
     * 设置反面按钮标题
     */
    public void setNegativeButton(int resId, OnClickListener negativeButtonListener) {
        mNegativeButtonText = getContext().getText(resId);
        mNegativeButtonListener = negativeButtonListener;
    }

    /**
     * 设置反面按钮标题
     */
    public void setNegativeButton(CharSequence negativeButtonText, OnClickListener negativeButtonListener) {
        mNegativeButtonText = negativeButtonText;
        mNegativeButtonListener = negativeButtonListener;
    }

    public void setItems(CharSequence[] items, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
        setItems(items, null, checkedItems, listener);
    }

    public void setItems(CharSequence[] items1, CharSequence[] items2, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
        mItems1 = items1;
        mItems2 = items2;
        // The array is stored by reference, so toggles made in the dialog show up in the caller's
        // array.
        mCheckedItems = checkedItems;
        mOnClickListener = listener;
        // With no checked array, every row starts unchecked; mItems1 must then be non-null, since
        // its length sizes the new array.
        if(mCheckedItems == null) {
            mCheckedItems = new boolean[mItems1.length];
        }
    }

    public void setItems(int itemsResId, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
        setItems(getContext().getResources().getTextArray(itemsResId), null, checkedItems, listener);
    }

    public void setItems(int items1ResId, int items2ResId, boolean[] checkedItems, OnMultiChoiceClickListener listener) {
        setItems(getContext().getResources().getTextArray(items1ResId), 
                getContext().getResources().getTextArray(items2ResId), checkedItems, listener);
    }

    // Shared by both buttons, which it tells apart by identity. Both messages go to the same
    // handler queue, so the click listener runs before dismiss(), and any click also dismisses.
    private View.OnClickListener mButtonHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Message msg = null;
            if(view == mButtonPositive) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_POSITIVE);
            } else if(view == mButtonNegative) {
                msg = Message.obtain(mHandler, MSG_CLICK_BUTTON_NEGATIVE);
            }
            if(msg != null) {
                msg.sendToTarget();
            }
            Message dismissMsg = mHandler.obtainMessage(MSG_DISMISS_DIALOG);
            dismissMsg.sendToTarget();
        }
    };

    // Created with no Looper argument, so it handles messages on the looper of the thread that
    // builds the dialog.
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISMISS_DIALOG:
                dismiss();
                break;
            case MSG_CLICK_BUTTON_POSITIVE:
                if (mPositiveButtonListener != null) {
                    // Both listeners receive 0 as the button argument, so that argument does not
                    // say which button fired; each button has its own listener.
                    mPositiveButtonListener.onClick(MultiChoiceDialog.this, 0);
                }
                break;
            case MSG_CLICK_BUTTON_NEGATIVE:
                if (mNegativeButtonListener != null) {
                    mNegativeButtonListener.onClick(MultiChoiceDialog.this, 0);
                }
                break;
            }
        }
    };

    private class DialogAdapter extends ArrayAdapter<CharSequence> {

        private CharSequence[] mItems2;
        private LayoutInflater mLayoutInflater;

        public DialogAdapter(Context context, CharSequence[] items1, CharSequence[] items2) {
            super(context, 0, items1);
            // Stops the adapter from notifying on its own; the row click handler calls
            // notifyDataSetChanged itself.
            setNotifyOnChange(false);
            mItems2 = items2;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a newly inflated row gets the checkbox listener; recycled rows keep theirs,
            // which finds its position from the tag set below.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.dialog_multichoice_item, null);
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The tag holds the position last bound to this row, so a tick on a
                        // recycled row updates the right entry.
                        Integer index = (Integer) buttonView.getTag();
                        mCheckedItems[index] = isChecked;
                    }
                });
            }
            CharSequence item1 = getItem(position);
            TextView text1 = (TextView) convertView.findViewById(R.id.text1);
            text1.setText(item1);
            CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            // The tag must be set before setChecked, because setChecked can fire the listener
            // above. With the old tag, a recycled row moving from position 5 to 0 would write
            // position 0's state into entry 5.
            checkBox.setTag(position);
            checkBox.setChecked(mCheckedItems[position]);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            // Rows show a second line only when mItems2 was given, and its length must cover every
            // position of mItems1.
            if(mItems2 == null) {
                text2.setVisibility(View.GONE);
            } else {
                text2.setText(mItems2[position]);
                text2.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

}
