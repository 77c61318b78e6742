/*
 * ViewPager calls instantiateItem and destroyItem, which queue add, attach, remove and detach
 * operations on one pending transaction, and then finishUpdate commits that transaction at once
 * and clears it. setPrimaryItem tracks the page being shown and switches menu visibility and the
 * user-visible hint so that only that fragment has them on. Pages leaving the window are only
 * detached, so each fragment stays in the FragmentManager under its tag until a different instance
 * claims the same tag.
 */
package android.liqucn.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/***
 * Pager adapter over a fixed list of fragments, each added under a tag of pager id and position.
 * A new adapter with new instances for the same pager (the update screens make one on every
 * reload) replaces the fragments found under those tags.
 */
public class BaseFragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private final List<Fragment> mFragments;
    /**
     * Created lazily by instantiateItem or destroyItem and set back to null in finishUpdate, so
     * the operations of one pager update go into a single commit.
     */
    private FragmentTransaction mCurTransaction;
    /**
     * Null until the first setPrimaryItem; instantiateItem leaves this fragment's visibility flags
     * alone.
     */
    private Fragment mCurrentPrimaryItem;

    public BaseFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        mFragmentManager = fm;
        mFragments = fragments;
    }

    /**
     * get the fragment of a page
     */
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = getItem(position);
        String name = makeFragmentName(container.getId(), position);
        // A fragment under this tag that is not the list's instance belongs to an earlier adapter
        // and is removed before the new one is added.
        Fragment old = mFragmentManager.findFragmentByTag(name);
        if (old != null && old != fragment) {
            mCurTransaction.remove(old);
        }
        // A fragment already added to this container was detached by destroyItem and only needs
        // reattaching; one added under another container id is left as it is.
        if (fragment.isAdded() && fragment.getId() == container.getId()) {
            mCurTransaction.attach(fragment);
        } else if (!fragment.isAdded()) {
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // Pages created off screen start hidden so that only the primary item shows its menu and
        // counts as visible.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // Detach rather than remove keeps the fragment and its state in the manager, so
        // instantiateItem can attach it again.
        mCurTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Flags change only when the primary page really changes, so repeated calls for the same
        // page do nothing.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing synchronously makes the fragment views exist before isViewFromObject
            // compares them; the state-loss variant does not throw when the host state is already
            // saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches only once its transaction has run and the fragment's view has been
        // created.
        return ((Fragment) object).getView() == view;
    }

    /**
     * For example, view id 5 and position 2 give "android:switcher:5:2"; the same pager and
     * position always map to the same tag.
     */
    private static String makeFragmentName(int viewId, int position) {
        return "android:switcher:" + viewId + ":" + position;
    }
}
