/*
 * Shows a full-window list of categories with one row marked, and reports back which row the user
 * picked. A caller uses launchForResult to pass the list and the marked index as intent extras
 * under "extra_data" and "checked_item". The fragment reads those same keys from its arguments and
 * hands them to the adapter. Choosing a different row finishes with RESULT_OK and the new index
 * under "checked_item"; the marked row, back, or a tap outside finishes without a new index.
 */
package com.android.apktouch.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.liqu.market.model.Category;
import android.liqucn.adapter.BaseAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.fragment.BaseListFragment;

import java.io.Serializable;
import java.util.List;

public class ListCategoryDialogActivity extends BaseSinglePaneActivity {

	public static void launchForResult(Fragment fragment, int requestCode,
			List<Category> listCategory, int checkedItem) {
		Intent intent = new Intent(fragment.getActivity(),
				ListCategoryDialogActivity.class);
		// The list is cast to Serializable, so the concrete list and its Category items must be
		// serializable for the extra to be written.
		intent.putExtra("extra_data", (Serializable)listCategory);
		intent.putExtra("checked_item", checkedItem);
		fragment.startActivityForResult(intent, requestCode);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Filling the whole window lets the root view cover the screen, so taps beside the list
		// reach the root view's click listener.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	
	@Override
	protected Fragment onCreatePane() {
		return new ListCategoryDialogFragment();
	}
	
	@Override
	protected int getStatusBarColor() {
		return getResources().getColor(R.color.title_bar);
	}
	@Override
	public void onBackPressed() {
		// Setting the result explicitly means the caller's onActivityResult sees a cancel rather
		// than a new selection.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	public static class ListCategoryDialogFragment extends BaseListFragment {

		private ListCategoryDialogAdapter mAdapter;
		private int mCheckedItem;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			List<Category> listCategory = (List<Category>)getArguments().getSerializable("extra_data");
			// With no value supplied, the default of 0 marks the first row.
			mCheckedItem = getArguments().getInt("checked_item", 0);
			mAdapter = new ListCategoryDialogAdapter(getActivity(), listCategory, mCheckedItem);
		}
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_list_category_dialog, null);
			setupViews(inflater, view);
			return view;
		}
		
		@Override
		protected void setupViews(LayoutInflater inflater, View rootView) {
			super.setupViews(inflater, rootView);
			// Tapping outside the list closes the dialog
			rootView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// No result is set here, so the caller receives Android's default
					// RESULT_CANCELED.
					getActivity().finish();
				}
			});
			getListView().setAdapter(mAdapter);
			getListView().performLoadFinish(true);
			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// For example, with row 2 marked, tapping row 2 cancels and the caller keeps
					// its choice, while tapping row 4 returns RESULT_OK with checked_item 4.
					if(position == mCheckedItem) {
						getActivity().setResult(Activity.RESULT_CANCELED);
						getActivity().finish();
					} else {
						Intent data = new Intent();
						data.putExtra("checked_item", position);
						getActivity().setResult(Activity.RESULT_OK, data);
						getActivity().finish();
					}
				}
			});
		}
		
		@Override
		public ArrayAdapter getAdapter() {
			return mAdapter;
		}
	}
	
	public static class ListCategoryDialogAdapter extends BaseAdapter<Category> {
		/**
		 * Set once in the constructor and never changed, so the highlighted row always reflects
		 * the selection at launch.
		 */
		private int mCheckedItem;
		public ListCategoryDialogAdapter(Context context,
				List<Category> listData, int checkedItem) {
			super(context, listData);
			mCheckedItem = checkedItem;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so every branch below resets the checkbox, text colour and
			// background; otherwise a reused row could keep another row's highlight.
			if(convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_category_dialog_item, null);
			}
			Category item = getItem(position);
			TextView textView = (TextView) convertView.findViewById(R.id.text);
			textView.setText(item.mName);
			TextView textMessage = (TextView) convertView.findViewById(R.id.message);
			textMessage.setText(getTagText(item.mTags));
			
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
			checkBox.setChecked(position == mCheckedItem);
			if(position == mCheckedItem) {
				textView.setTextColor(getContext().getResources().getColor(R.color.text_important));
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.dialog_item_bg_checked));
			} else {
				textView.setTextColor(getContext().getResources().getColor(R.color.text_primary));
				convertView.setBackgroundColor(getContext().getResources().getColor(R.color.dialog_item_bg_normal));
			}
			return convertView;
		}
		/**
		 * Each tag name is followed by two spaces, so tags A and B give "A  B  " with trailing
		 * spaces; a null or empty list gives an empty string.
		 */
		private String getTagText(List<Category.CategoryTag> listTag) {
			if(listTag != null && !listTag.isEmpty()) {
				StringBuffer buffer = new StringBuffer();
				for(Category.CategoryTag tag : listTag) {
					buffer.append(tag.mName).append("  ");
				}
				return buffer.toString();
			}
			return "";
		}
	}
}
