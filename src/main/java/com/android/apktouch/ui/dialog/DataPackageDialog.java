package com.android.apktouch.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.liqu.market.model.App;
import android.liqucn.util.FileUtil;
import android.liqucn.util.StringUtil;
import android.os.Bundle;

import java.util.List;

/**
 * Asks what to download for an app that has data packages: row 0 is the APK itself, row n is
 * data package n - 1. Tapping a row closes the dialog and hands the row to the positive listener
 * as "which".
 */
public class DataPackageDialog extends SingleChoiceDialog {

    private App mApp;
    private List<App.DataPackage> mDataPackageList;
    private DialogInterface.OnClickListener mPositiveListener;

    public DataPackageDialog(Context context) {
        super(context);
    }

    public void setApp(App app) {
        mApp = app;
    }

    public void setDataPackageList(List<App.DataPackage> list) {
        mDataPackageList = list;
    }

    public void setPositiveButton(DialogInterface.OnClickListener listener) {
        mPositiveListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The rows must be set before SingleChoiceDialog builds the list.
        int count = 1 + mDataPackageList.size();
        CharSequence[] items = new CharSequence[count];
        CharSequence[] subItems = new CharSequence[count];
        items[0] = mApp.mName;
        subItems[0] = StringUtil.makeSafe(mApp.mSizeText);
        for (int i = 1; i < count; i++) {
            App.DataPackage data = mDataPackageList.get(i - 1);
            items[i] = StringUtil.makeSafe(data.mTitle);
            String size = data.mSize > 0 ? FileUtil.formatFileSize(data.mSize) : "";
            subItems[i] = StringUtil.isEmpty(data.mDescription) ? size
                    : (StringUtil.isEmpty(size) ? data.mDescription : data.mDescription + "  " + size);
        }
        setTitle(mApp.mName);
        setItems(items, subItems, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
                mPositiveListener.onClick(DataPackageDialog.this, which);
            }
        });
        super.onCreate(savedInstanceState);
    }
}
