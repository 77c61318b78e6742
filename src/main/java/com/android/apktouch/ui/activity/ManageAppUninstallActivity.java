/*
 * Single-pane activity that hosts ManageAppUninstallFragment, with a title bar holding a back
 * button and a more button. The more button opens a single-choice dialog of operations; the chosen
 * index is remembered here and forwarded to the fragment, which must already exist from
 * onCreatePane. The title can carry a count, and a floating home button appears when
 * extra_show_go_home is true.
 */
package com.android.apktouch.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.android.apktouch.R;
import com.android.apktouch.ui.dialog.MoreOperateDialog;
import com.android.apktouch.ui.fragment.ManageAppUninstallFragment;

public class ManageAppUninstallActivity extends BaseSinglePaneActivity {

    private ManageAppUninstallFragment mFragment;
    /**
     * Index preselected in the more-operations dialog; it starts at 1 and then tracks the last
     * pick, so reopening the dialog shows the previous choice.
     */
    private int mCheckedItem = 1;

    @Override
    protected int getStatusBarColor() {
        return (getResources().getColor(R.color.title_bar));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivityHelper().setTitleBarTitle(getString(R.string.title_app_uninstall));
        getActivityHelper().setTitleBarBackButton();
        getActivityHelper().setTitleBarMoreButton(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MoreOperateDialog dialog = new MoreOperateDialog(v.getContext());
                dialog.setItems(R.array.manage_uninstall_more_operate, mCheckedItem,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Stores the pick before forwarding it, so the next dialog opens
                                // with this item checked.
                                mCheckedItem = which;
                                mFragment.onMoreOperateClick(which);
                                dialog.dismiss();
                            }
                        });
                dialog.show();
            }
        });
        if (getIntent().getBooleanExtra("extra_show_go_home", false)) {
            getActivityHelper().setFloatViewHomeButton();
        }
    }

    @Override
    protected Fragment onCreatePane() {
        // Kept in a field so the dialog callback can reach the same fragment instance that is on
        // screen.
        mFragment = new ManageAppUninstallFragment();
        return mFragment;
    }
    
    public  void changeTitleCount(int num){
        getActivityHelper().setTitleBarTitle(getString(R.string.title_app_uninstall) + "(" + num + ")");

    }
}
