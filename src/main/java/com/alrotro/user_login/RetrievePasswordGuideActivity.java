/*
 * Opens the password recovery path: tapping the username option starts
 * RetrievePasswrodByNameActivity. The custom toolbar's back icon finishes the screen as cancelled.
 */
package com.alrotro.user_login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;

public class RetrievePasswordGuideActivity extends ActionBarActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_guide_page);

        TextView userNameTV = (TextView)findViewById(R.id.username_textView);
        userNameTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with startActivity rather than for a result, so nothing comes back here
                // when the next screen closes.
                Intent intent = new Intent(RetrievePasswordGuideActivity.this, RetrievePasswrodByNameActivity.class);
                startActivity(intent);
            }
        });

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom view takes over the toolbar's title area, and onCreate must have installed
        // the toolbar first.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView tv = (TextView)customMenu.findViewById(R.id.title_textView);
        tv.setText(R.string.retrieve_password_guide_page_title);

        ImageView iv = (ImageView)customMenu.findViewById(R.id.back_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_CANCELED with null data tells a caller that nothing was chosen on this
                // screen.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
}
