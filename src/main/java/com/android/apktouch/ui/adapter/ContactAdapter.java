/*
 * Binds a list of App entries to rows of an alphabetical list and shows a letter header above the
 * first row of each initial group. Every initial is found the same way: PingYinUtil.getPingYin is
 * applied to the entry's mName and the first character is uppercased. getView uses isAtoZ, AtoZ
 * and getFirstLetter to decide whether a row gets a header, and getSectionForPosition scans with
 * the same rule to find the row for a letter. setContacts only swaps the list read by getCount,
 * getItem and getView and does not call notifyDataSetChanged, so the caller must refresh.
 */
package com.android.apktouch.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.liqu.market.model.App;
import android.liqucn.adapter.BaseAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.util.PingYinUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 通讯录Adapter
 */

@SuppressLint({ "InflateParams", "DefaultLocale" })
public class ContactAdapter extends BaseAdapter<App> {
	private Context context;
	private List<App> contacts;

	public ContactAdapter(Context context, List<App> contacts) {
		super(context, contacts);
		this.contacts = contacts;
		this.context = context;
	}

	public void setContacts(List<App> contacts) {
		this.contacts = contacts;
	}

	public List<App> getContacts() {
		return contacts;
	}

	@Override
	public int getCount() {
		// A null list is reported as empty, so the list view draws no rows instead of failing.
		return contacts == null ? 0 : contacts.size();
	}

	@Override
	public App getItem(int position) {
		return contacts == null ? null : contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the entry's mId, not its position.
		return contacts.get(position).mId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Hodler mHodler = null;
		// The layout is inflated only for a fresh row, and its child views are cached in a Hodler
		// stored as the tag. A recycled row reuses that holder without calling findViewById again.
		if (convertView == null) {
			mHodler = new Hodler();
			convertView = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);
			mHodler.tv_letter = (TextView) convertView.findViewById(R.id.tv_letter);
			mHodler.contact = (TextView) convertView.findViewById(R.id.contact);
			mHodler.line = convertView.findViewById(R.id.line_letter);
			mHodler.linedown = convertView.findViewById(R.id.line_letter_down);
			mHodler.phone = (ImageView) convertView.findViewById(R.id.phone);
			convertView.setTag(mHodler);

		} else {
			mHodler = (Hodler) convertView.getTag();
		}

		// 当前字母与前一个字母的比较
		if (position != 0
				&& (getFirstLetter(contacts.get(position - 1).mName).equals(getFirstLetter(contacts.get(position).mName))
				|| !isAtoZ(getFirstLetter(contacts.get(position).mName)))) {
			// The header is hidden when the row is not the first and either shares its initial
			// with the previous row or has an initial outside A-Z. For example, with Anna, Amy,
			// Bob, row 1 shares "A" with row 0 and is hidden, while row 2 starts "B" and shows it.
			// Row 0 always shows a header.
			mHodler.tv_letter.setVisibility(View.GONE);
			mHodler.line.setVisibility(View.GONE);
			mHodler.linedown.setVisibility(View.GONE);
		} else {
			mHodler.tv_letter.setVisibility(View.VISIBLE);
			// AtoZ gives the row's uppercase initial, or "#" when the pinyin does not start with a
			// Latin letter.
			mHodler.tv_letter.setText(AtoZ(position));
			mHodler.line.setVisibility(View.VISIBLE);
			mHodler.linedown.setVisibility(View.VISIBLE);
		}
		

		mHodler.contact.setText(contacts.get(position).mName);
		mHodler.phone.setImageDrawable(contacts.get(position).mIconDrawable);

		return convertView;
	}

	/**
	 * 判断首字母是不是在A-Z中
	 */
	private boolean isAtoZ(String letter) {
		// The letter is run through pinyin conversion again, and its first character is tested
		// against a single-letter pattern. substring(0, 1) requires a non-empty pinyin result.
		String str = PingYinUtil.getPingYin(letter).toUpperCase().substring(0, 1);
		Pattern p = Pattern.compile("[a-zA-Z]"); // 正则表达式
		Matcher m = p.matcher(str);
		if (m.matches()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A-Z获取手机联系人首字母
	 */
	private String AtoZ(int position) {
		// "#" is the label for any initial that is not A-Z.
		String letter = "#";
		String str = PingYinUtil.getPingYin(contacts.get(position).mName).toUpperCase().substring(0, 1);
		Pattern p = Pattern.compile("[a-zA-Z]"); // 正则表达式
		Matcher m = p.matcher(str);
		if (m.matches()) {
			letter = str;
			return letter;
		} else {
			return letter;
		}
	}

	/**
	 * 获取手机联系人首字母
	 */
	private String getFirstLetter(String name) {
		if (name == null) {
			return null;
		}
		// A null name yields null rather than a letter.
		return PingYinUtil.getPingYin(name).substring(0, 1).toUpperCase();
	}

	// Does a linear scan and returns the index of the first entry whose uppercased pinyin starts
	// with section, or -1 if none matches or the list is null. Because of the uppercasing, section
	// must be an uppercase letter to match. For example, 'B' over Anna, Bob returns 1. Entries
	// with empty pinyin are skipped.
	public int getSectionForPosition(char section) {
		// This is a case sensitive search
		if (contacts != null) {
			for (int i = 0; i < contacts.size(); i++) {
				String pinyin = PingYinUtil.getPingYin(contacts.get(i).mName);
				if (!TextUtils.isEmpty(pinyin)) {
					char firstChar = pinyin.toUpperCase().charAt(0);
					if (firstChar == section) {
						return i;
					}
				}

			}
		}

		return -1;
	}

	// Caches a row's child views so getView does not look them up for each bind.
	private class Hodler {
		TextView tv_letter;
		TextView contact;
		View line;
		View linedown;
		ImageView phone;
	}
}
