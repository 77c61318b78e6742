/*
 * Search screen built from an input box, a suggestion list and two stacked fragments: a
 * hot/history pane and a results pane, one visible at a time, with isShowResult tracking which.
 * Typing is debounced through mSearchHandler, so each edit schedules a suggestion request 100 ms
 * out, and the cached response is shown only if the input still matches. Searches come from the
 * button, the keyboard action, a suggestion tap or a keyword extra, and all of them end in
 * performSearch(String), which runs the query, switches to results and records history. The
 * activity registers with CacheManager for suggestions and unregisters in onDestroy.
 */
package com.android.apktouch.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.liqucn.util.LQLog;
import android.liqucn.util.SafeHandler;
import android.liqucn.util.StringUtil;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.android.apktouch.R;
import com.android.apktouch.api.ApiRequest;
import com.android.apktouch.api.ApiResponse;
import com.android.apktouch.cache.CacheManager;
import com.android.apktouch.cache.OnCacheListener;
import com.android.apktouch.cache.RequestInfo;
import com.android.apktouch.cache.exception.CacheException;
import com.android.apktouch.ui.adapter.SearchSuggestAdapter;
import com.android.apktouch.ui.fragment.SearchHotFragment;
import com.android.apktouch.ui.fragment.SearchResultFragment;
import com.android.apktouch.util.GlobalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseActivity implements OnCacheListener {
    /**
     * Id passed to CacheManager and matched in onCacheSuccess to recognise suggestion responses.
     */
    private static final int REQUEST_ID_SUGGEST = 1;

    private static final int MSG_SUGGEST = 1;
    private static final int MSG_SEARCH = 2;

    private static final long SUGGEST_DELAY = 100;  // 联想词显示/刷新的延迟时间
    private static final long SEARCH_DELAY = 500;  // 搜索的延迟时间
    private static final String EXTRA_SEARCH_KEYWORD = "extra_search_keyword";

    private EditText mSearchEditText;
    private ImageView mSearchButton;

    private FragmentManager fm;
    InputMethodManager inputManager;
    private boolean isShowResult;
    private SearchHotFragment mSearchHotFragment;
    private SearchResultFragment mSearchResultFragment;
    private View mSuggestRootView;
    private SearchSuggestAdapter mSuggestAdapter;
    private List<String> mSuggestList;

    private ListView mSuggestListView;
    /**
     * Runs delayed work on the UI thread: MSG_SUGGEST requests suggestions for the current text,
     * and MSG_SEARCH carries the keyword in msg.obj.
     */
    private SafeHandler mSearchHandler = new SafeHandler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUGGEST:
                    requestSuggest();
                    break;

                case MSG_SEARCH:
                    // The result fragment is added in onCreate through an asynchronous commit. If
                    // it is not attached yet when the delayed message arrives, the search is
                    // dropped, not retried.
                    if (mSearchResultFragment.isAdded()) {
                        performSearch((String) msg.obj);
                    }
                    break;
            }
        }
    };

    @Override
    protected int getStatusBarColor() {
        return (getResources().getColor(R.color.title_bar));
    }

    /**
     * Opens the search screen and, when keyword is non-empty, runs a search for it shortly after
     * opening.
     */
    public static void launch(Context context, String keyword) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra(EXTRA_SEARCH_KEYWORD, keyword);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        mSearchHotFragment = new SearchHotFragment();
        mSearchResultFragment = new SearchResultFragment();
        this.fm = getSupportFragmentManager();
        // Both fragments share one container; showSearchHot and showSearchResult toggle which one
        // is visible instead of replacing them.
        this.fm.beginTransaction()
                .add(R.id.container_root, this.mSearchHotFragment)
                .add(R.id.container_root, this.mSearchResultFragment)
                .commit();
        mSuggestList = new ArrayList<String>();
        mSuggestAdapter = new SearchSuggestAdapter(this, mSuggestList);

        setupViews();

        // Two extras can start an initial search: EXTRA_SEARCH_KEYWORD from launch and the
        // CharSequence KEYWORD sent by SearchWindowPage. Each non-empty one posts its own search
        // SEARCH_DELAY (500 ms) later.
        String keyword = getIntent().getStringExtra(EXTRA_SEARCH_KEYWORD);
        if (StringUtil.isNotEmpty(keyword)) {
            mSearchHandler.sendMessageDelayed(
                    mSearchHandler.obtainMessage(MSG_SEARCH, keyword), SEARCH_DELAY);
        }
        Intent intent = getIntent();
        if (intent.getCharSequenceExtra("KEYWORD") != null && !"".equals(intent.getCharSequenceExtra("KEYWORD"))) {
            mSearchHandler.sendMessageDelayed(
                    mSearchHandler.obtainMessage(MSG_SEARCH, intent.getCharSequenceExtra("KEYWORD")), SEARCH_DELAY);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        showSoftInput();
    }

    /**
     * 显示软键盘
     */
    private void showSoftInput() {
        // Makes the box focusable in touch mode and focuses it, then asks the input method to show
        // the keyboard after 200 ms on a Timer thread.
        mSearchEditText.setFocusable(true);
        mSearchEditText.setFocusableInTouchMode(true);
        mSearchEditText.requestFocus();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                inputManager = (InputMethodManager) mSearchEditText.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(mSearchEditText, 0);
                // The timer's thread ends with its only task.
                timer.cancel();
            }
        }, 200);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        findViewById(R.id.search_back_button).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                                SearchActivity.this.getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                        finish();
                    }
                });
        mSearchButton = (ImageView) findViewById(R.id.btn_search);
        mSearchEditText = (EditText) findViewById(R.id.edit_search);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSearch();
            }
        });
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending suggestion request, so typing a, ab and abc within
                // 100 ms of each other sends one request, for abc. Clearing the text hides the
                // suggestion list instead of requesting.
                mSearchHandler.removeMessages(MSG_SUGGEST);
                if (StringUtil.isEmpty(s.toString())) {
                    mSuggestRootView.setVisibility(View.GONE);
                } else {
                    mSearchHandler.sendEmptyMessageDelayed(MSG_SUGGEST, SUGGEST_DELAY);
                }
            }
        });
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key from a hardware keyboard. Returning true consumes
                // the event; any other action falls through to the editor's default.
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_NULL) {
                    performSearch();
                    return true;
                }

                return false;
            }
        });
        mSuggestRootView = findViewById(R.id.suggest_root);
        mSuggestListView = (ListView) findViewById(R.id.suggest_list);
        mSuggestListView.setAdapter(mSuggestAdapter);
        mSuggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Adapter items are the suggestion strings held in mSuggestList.
                String keyword = (String) parent.getAdapter().getItem(position);
                performSearch(keyword);
                mSuggestRootView.setVisibility(View.GONE);
            }
        });
        // Start with suggestions hidden and the hot pane showing.
        mSuggestRootView.setVisibility(View.GONE);

        showSearchHot();
    }

    private void showSearchHot() {
        this.mSearchHotFragment.show();
        this.mSearchResultFragment.hide();
        isShowResult = false;
    }

    private void showSearchResult() {
        this.mSearchHotFragment.hide();
        this.mSearchResultFragment.show();
        isShowResult = true;
    }

    /**
     * Rejects blank or whitespace-only input with a toast. Otherwise it searches the stripped
     * text, so "  qq " searches "qq".
     */
    private void performSearch() {
        String keyword = mSearchEditText.getText().toString();
        if (StringUtil.isEmptyOrWhitespace(keyword)) {
            GlobalUtil.shortToast(this, R.string.toast_search_input_keyword);
            return;
        }

        performSearch(StringUtil.strip(keyword));
    }

    /**
     * Writing the keyword into the box fires afterTextChanged and schedules a suggestion request;
     * onCacheSuccess skips that response while the result fragment reports the same query. The
     * steps then hide the keyboard and suggestions, run the search, switch panes and record the
     * keyword in history.
     */
    public void performSearch(String keyword) {
        mSearchEditText.setText(keyword);
        mSearchEditText.setSelection(keyword.length());

        GlobalUtil.hideKeyboard(this);
        mSuggestRootView.setVisibility(View.GONE);
        mSearchResultFragment.performSearch(keyword);
        showSearchResult();
        mSearchHotFragment.insertHistory(keyword);
    }

    /**
     * Stores the text in requestInfo.mObject so the response can be matched to the input it was
     * asked for.
     */
    public void requestSuggest() {
        String keyword = mSearchEditText.getText().toString();
        RequestInfo requestInfo = ApiRequest.getSearchSuggestRequest(keyword);
        requestInfo.mObject = keyword;
        CacheManager.getInstance(this).register(REQUEST_ID_SUGGEST, requestInfo, this);
    }

    @Override
    public void onCacheSuccess(int requestId, RequestInfo requestInfo, Object responseObject) {
        switch (requestId) {
            case REQUEST_ID_SUGGEST:
                // Discards stale responses: if the request was for ab but the box now holds abc,
                // nothing is shown.
                String keyword = mSearchEditText.getText().toString();
                if (!StringUtil.equals(keyword, (String) requestInfo.mObject)) {
                    return;
                }

                // No suggestions pop up over a results pane that already shows this keyword.
                if (isShowResult && StringUtil.equals(mSearchResultFragment.getQuery(), keyword)) {
                    break;
                }

                List<String> suggestList = ApiResponse.getSearchSuggestList(
                        (String) responseObject);
                // A null or empty list leaves the previous suggestions and visibility untouched.
                // Otherwise the shared list is refilled in place, so the adapter built on it sees
                // the change.
                if (suggestList != null && !suggestList.isEmpty()) {
                    mSuggestList.clear();
                    mSuggestList.addAll(suggestList);
                    mSuggestAdapter.notifyDataSetChanged();
                    mSuggestRootView.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCacheFailed(int requestId, RequestInfo requestInfo, CacheException cacheException) {

    }

    @Override
    protected void onDestroy() {
        // Unregistering stops suggestion callbacks from reaching a destroyed activity.
        CacheManager.getInstance(this).unregister(this);
        LQLog.logE("SearchActivity Run Here");
        super.onDestroy();
    }
}
