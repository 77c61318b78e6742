/*
 * Opens a category picker activity for result from the fragment and passes the chosen index back
 * to the view. showDialog saves the caller's type string, and onActivityResult hands that type and
 * the picked index to the view. The fragment has to forward its onActivityResult here for the
 * result to arrive.
 */
package com.android.apktouch.business;

import android.app.Activity;
import android.content.Intent;
import android.liqu.market.model.Category;

import androidx.fragment.app.Fragment;

import com.android.apktouch.ui.activity.ListCategoryDialogActivity;
import com.android.apktouch.ui.view.ListCategoryView;

import java.util.List;

public final class ListCategoryBusiness {

    /**
     * Checked in onActivityResult so that results from the fragment's other requests are ignored.
     */
    private static final int REQUEST_CODE_LIST_CATEGORY_DIALOG = 1;

    private Fragment mFragment;

    private ListCategoryView mListCategoryView;

    private String mType;
    
    public ListCategoryBusiness(Fragment fragment, ListCategoryView listCategoryView) {
        mFragment = fragment;
        mListCategoryView = listCategoryView;
    }

    public void showDialog(List<Category> list, int checkedIndex, String type) {
        // The type never goes to the dialog. It is kept here so it can be paired with the result,
        // and a second showDialog before that result replaces it.
        mType = type;
        ListCategoryDialogActivity.launchForResult(mFragment, REQUEST_CODE_LIST_CATEGORY_DIALOG, list, checkedIndex);
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_LIST_CATEGORY_DIALOG) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // An OK result without the extra is treated as index 0.
                int index = data.getIntExtra("checked_item", 0);
                if(mListCategoryView != null){
                    mListCategoryView.onCheckedChange(mType, index);
                    mListCategoryView.onDialogDismiss();
                }
            } else {
                if(mListCategoryView != null){                   
                    mListCategoryView.onDialogDismiss();
                }
            }
        }
    }

}
