/*
 * Standalone search entry page drawn over the device wallpaper. Enter (on key down) or the search
 * icon passes the trimmed input to SearchActivity as the KEYWORD extra with a slide animation, and
 * logs a buttonsearch analytics event; blank input does nothing. The return icon opens
 * DeskActivity with the same animation and finishes this page.
 */
package com.android.apktouch.ui.activity;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.apktouch.R;
import com.umeng.analytics.MobclickAgent;

public class SearchWindowPage extends Activity {
    private LinearLayout ll_search_new;
    private EditText et_search;
    private ImageView img_search;
    private ImageView return_icon;

    /**
     * Handles only the Enter key's down event. The up event and every other key return false and
     * go to default handling.
     */
    View.OnKeyListener onkey = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        gotoSearchPage(et_search);
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.search_window_page);
        // Runs after setContentView because it looks up the background layout by id.
        setPage(ll_search_new);

        et_search = (EditText) findViewById(R.id.et_search_input);
        et_search.setOnKeyListener(onkey);
        img_search = (ImageView) findViewById(R.id.img_searchbar);
        img_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSearchPage(et_search);
            }
        });
        return_icon = (ImageView) findViewById(R.id.return_icon);
        return_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the desk screen explicitly instead of just finishing, then finishes this
                // page so it does not stay in the back stack.
                Intent intent = new Intent(SearchWindowPage.this, DeskActivity.class);
                SearchWindowPage.this.startActivity(intent);
                SearchWindowPage.this.overridePendingTransition(R.anim.slide_up_in_fast,
                        R.anim.slide_down_out_fast);
                SearchWindowPage.this.finish();
            }
        });
    }

    //根据输入状况进行页面转跳
    private void gotoSearchPage(EditText et_search) {
        // Input that trims to empty does nothing, so spaces alone never open a search.
        if (et_search.getText().toString().trim() != null &&
                et_search.getText().toString().trim().length() > 0) {
            Intent intent = new Intent(SearchWindowPage.this, SearchActivity.class);
            intent.putExtra("KEYWORD", et_search.getText().toString().trim());
            SearchWindowPage.this.startActivity(intent);
            SearchWindowPage.this.overridePendingTransition(R.anim.slide_up_in_fast,
                    R.anim.slide_down_out_fast);
            MobclickAgent.onEvent(SearchWindowPage.this, "buttonsearch");
        }
        return;
    }

    /**
     * Crops the wallpaper from its top-left corner to at most the screen size and sets it as the
     * page background. Example: a 2160x1920 wallpaper on a 1080x1920 screen yields its left
     * 1080x1920 region, while a smaller wallpaper is used whole.
     */
    private void setPage(LinearLayout layout) {
        ll_search_new = (LinearLayout) findViewById(R.id.ll_search_new);
        WallpaperManager manager = WallpaperManager.getInstance(SearchWindowPage.this);
        BitmapDrawable drawable = (BitmapDrawable) manager.getDrawable();
        Bitmap wallpaper = drawable.getBitmap();
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        wallpaper = Bitmap.createBitmap(wallpaper, 0, 0,
                outMetrics.widthPixels <= wallpaper.getWidth() ? outMetrics.widthPixels : wallpaper.getWidth(),
                outMetrics.heightPixels <= wallpaper.getHeight() ? outMetrics.heightPixels : wallpaper.getHeight());
        BitmapDrawable bitDraw = new BitmapDrawable(wallpaper);
        ll_search_new.setBackgroundDrawable(bitDraw);
    }
}
