/*
 * Shows the notice layout as a guide for turning on an auto-install option. It fills the title and
 * text, shows the guide image and button, and the button closes the screen through the same path
 * as the back key.
 */
package com.android.apktouch.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.apktouch.R;

public class DialogActivity extends BaseActivity  {

    @Override
    protected int getStatusBarColor() {
        return getResources().getColor(R.color.default_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);

        TextView title = (TextView) findViewById(R.id.dialog_title);
        TextView content = (TextView) findViewById(R.id.dialog_content);

        title.setText("Open tips");
        content.setText("Please find \"Auto Install\" option, click on. System pop-up window has been hit to confirm.");

        ImageView img = (ImageView) findViewById(R.id.img_dialog);
        img.setVisibility(View.VISIBLE);
        img.setImageResource(R.drawable.auto_dialog);

        Button btn = (Button) findViewById(R.id.btn_dialog);
        btn.setVisibility(View.VISIBLE);
        btn.setText("I know, Manual click to open");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onBackPressed so closing by the button and by the back key behave
                // the same.
                onBackPressed();
            }
        });
    }
}
