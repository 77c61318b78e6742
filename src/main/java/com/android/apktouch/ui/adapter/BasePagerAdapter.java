/*
 * Adds page titles to the fragment pager the superclass builds from its fragment list, taking each
 * title from a second list at the same index.
 */
package com.android.apktouch.ui.adapter;

import android.liqucn.adapter.BaseFragmentPagerAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.List;

/**
 * Fragment pager adapter whose pages carry titles: titles.get(i) names fragments.get(i).
 */
public class BasePagerAdapter extends BaseFragmentPagerAdapter {

    private List<String> mTitles;

    public BasePagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm, fragments);
        mTitles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A titles list shorter than the page count throws IndexOutOfBoundsException here, and the
        // caller's list is held as given, so later changes to it show up.
        return mTitles.get(position);
    }
}
