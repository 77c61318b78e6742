/*
 * Shows app categories in three list views inside one scroll view, all filled from a single
 * category request made through the cache manager. onCreateView inflates the layout and, through
 * setupViews, wires up the lists, adapters and click listeners. onActivityCreated then calls
 * setupData, which empties the three shared entry lists and registers the request. onCacheSuccess
 * appends the response's mRj, mWy and mDj lists to those same lists, so each adapter sees the new
 * rows once it is notified. Tapping a row opens AppListActivity with that entry's name and numeric
 * id, and page start and end are reported to MobclickAgent on resume and pause.
 */
package com.android.apktouch.ui.fragment;

import android.annotation.SuppressLint;
import android.liqu.market.model.AppTag;
import android.liqu.market.model.CategoryEntry;
import android.liqu.market.model.CategoryList;
import android.liqucn.util.NumberUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.activity.AppListActivity;
import com.android.apktouch.util.DisplayImageOptionsHelper;
import com.android.apktouch.util.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用分类
 * 
 * 
 */
@SuppressLint("InflateParams")
public class CategoryFragment extends BaseFragment {


    /**
     * Id passed to register and checked in both cache callbacks, so this fragment's own response
     * is told apart from others, which go to the base class.
     */
    private static final int REQUEST_ID_CATEGORY = 1;

    private ListView app;

    private ListView gameol;

    private ListView gamesa;

    private CategoryAdapter categoryAdapter;

    private CategoryAdapter categorygameolAdapter;

    private CategoryAdapter categorygamesaAdapter;

    private CategoryList categoryList;

    private ScrollView linearCategory;

    /**
     * The three entry lists are shared by reference with their adapters, so they are cleared and
     * appended in place; assigning a new list object would leave the adapter showing the old one.
     */
    private List<CategoryEntry> categorys = new ArrayList<CategoryEntry>();

    private List<CategoryEntry> categorysgameol = new ArrayList<CategoryEntry>();

    private List<CategoryEntry> categorysgamesa = new ArrayList<CategoryEntry>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_category, null);
        setupViews(inflater, rootView);
        return rootView;
    }

    @Override
    protected void setupViews(LayoutInflater inflater, View rootView) {
        super.setupViews(inflater, rootView);

        linearCategory = (ScrollView) rootView.findViewById(R.id.linear_category);
        app = (ListView) rootView.findViewById(R.id.list_category_app);
        gameol = (ListView) rootView.findViewById(R.id.list_category_game_ol);
        gamesa = (ListView) rootView.findViewById(R.id.list_category_game_sa);
        // The app list gets a header row that cannot be selected, which shifts every item position
        // in that list by one.
        TextView header = (TextView) inflater.inflate(R.layout.list_add_header, null);
        app.addHeaderView(header, null, false);
        categoryAdapter = new CategoryAdapter(categorys);
        app.setAdapter(categoryAdapter);
        categorygameolAdapter = new CategoryAdapter(categorysgameol);
        gameol.setAdapter(categorygameolAdapter);
        categorygamesaAdapter = new CategoryAdapter(categorysgamesa);
        gamesa.setAdapter(categorygamesaAdapter);
        
        // The scroll view stays hidden until a category response arrives.
        changeLoadingViewState(false);
        linearCategory.setVisibility(View.GONE);

        app.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppTag appTag = new AppTag();
                // Subtracting one skips the header row: tapping the first entry gives position 1
                // and reads categorys index 0.
                appTag.mName = categorys.get(position - 1).mName;
                // The entry id is converted with NumberUtil.toInt before it goes on the tag used
                // to launch the category list.
                appTag.mId = NumberUtil.toInt(categorys.get(position - 1).mId);
                AppListActivity.launchForCategry(getActivity(), appTag);
            }
        });

        gameol.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppTag appTag = new AppTag();
                // The two game lists have no header, so the position indexes the entry list
                // directly.
                appTag.mName = categorysgameol.get(position).mName;
                appTag.mId = NumberUtil.toInt(categorysgameol.get(position).mId);
                AppListActivity.launchForCategry(getActivity(), appTag);
            }
        });

        gamesa.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppTag appTag = new AppTag();
                appTag.mName = categorysgamesa.get(position).mName;
                appTag.mId = NumberUtil.toInt(categorysgamesa.get(position).mId);
                AppListActivity.launchForCategry(getActivity(), appTag);
            }
        });
    }

    @Override
    protected void setupData() {
        super.setupData();
        // Clearing before registering stops a repeated setupData from appending the next response
        // after the old rows.
        categorys.clear();
        categorysgameol.clear();
        categorysgamesa.clear();

        getCacheManager().register(REQUEST_ID_CATEGORY, ApiRequest.getCategoryRequest(), this);
    }

    class ViewHolder {
        ImageView icon;
        TextView tag;
    }

    /**
     * One adapter type serves all three lists; it reads only from the list it was built with and
     * uses the position as the item id.
     */
    class CategoryAdapter extends BaseAdapter {
        private List<CategoryEntry> datas;

        public CategoryAdapter(List<CategoryEntry> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated only when there is no view to recycle; the holder is stored as
            // the view tag, so a recycled row skips the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.category_fragment_item, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.tag = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The options copy the common display settings and use the default label drawable
            // while loading, when the icon URI is empty and when loading fails.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cloneFrom(DisplayImageOptionsHelper.getCommonDisplayImageOptions())
                    .showStubImage(R.drawable.ic_label_default)
                    .showImageForEmptyUri(R.drawable.ic_label_default)
                    .showImageOnFail(R.drawable.ic_label_default).build();

            ImageLoaderHelper.displayImage(datas.get(position).mIcon, holder.icon, null, options);
            holder.tag.setText(datas.get(position).mName);
            return convertView;
        }
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object jsonString) {
        super.onCacheSuccess(requestId, requestInfo, jsonString);
        if (requestId == REQUEST_ID_CATEGORY) {
            // The scroll view is made visible before parsing, so it stays visible even when
            // parsing returns null and the data error state is shown.
            linearCategory.setVisibility(View.VISIBLE);
            categoryList = ApiResponse.getCategoryEntyList((String) jsonString);
            if (categoryList != null) {
                // Each list is filled and its adapter notified only when the matching part of the
                // response is present; a missing part leaves that list empty.
                if (categoryList.mRj != null) {
                    categorys.addAll(categoryList.mRj);
                    categoryAdapter.notifyDataSetChanged();
                }

                if (categoryList.mWy != null) {
                    categorysgameol.addAll(categoryList.mWy);
                    categorygameolAdapter.notifyDataSetChanged();
                }

                if (categoryList.mDj != null) {
                    categorysgamesa.addAll(categoryList.mDj);
                    categorygamesaAdapter.notifyDataSetChanged();
                }
                
                // Reached whenever parsing succeeded, whichever of the three lists were present.
                changeLoadingViewState(true);
            } else {
                changeDataErrorViewState(false);
            }
        } else {
            super.onCacheSuccess(requestId, requestInfo, jsonString);
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException cacheException) {
        // A failure of the category request switches to the error view; failures of other requests
        // go to the base class.
        if (requestId == REQUEST_ID_CATEGORY) {
            changeErrorViewState(false);
        } else {
            super.onCacheFailed(requestId, requestInfo, cacheException);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	// The simple class name serves as the page name and matches the one passed to onPageEnd in
    	// onPause.
    	MobclickAgent.onPageStart(CategoryFragment.this.getClass().getSimpleName());
    }
    
    @Override
    public void onPause() {
    	 super.onPause();
    	 MobclickAgent.onPageEnd(CategoryFragment.this.getClass().getSimpleName());
    }
}
