/*
 * Collects a username for password recovery and moves on to RetrievePasswordActivity. The next
 * button is enabled, and its text colour switched, only while the name field is non-empty.
 * onCreateOptionsMenu gives the toolbar the shared common_menu view with this page's title and a
 * back icon that finishes the screen as cancelled.
 */
package com.alrotro.user_login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrotro.R;

public class RetrievePasswrodByNameActivity extends ActionBarActivity {
    private Button mnextBn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_by_name_page);

        mnextBn = (Button)findViewById(R.id.next_button);
        mnextBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent carries no extras, and the next screen is started with startActivity,
                // so no result returns here.
                Intent intent = new Intent(RetrievePasswrodByNameActivity.this, RetrievePasswordActivity.class);
                startActivity(intent);
            }
        });

        EditText userNameET = (EditText)findViewById(R.id.userName_editText);
        userNameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The enabled state and the text colour change together: main_text_color marks the
                // button active and hint_text_color marks it inactive. For example, deleting the
                // last character of "a" leaves the field empty, disables the button and greys its
                // text.
                if (s.length() > 0) {
                    mnextBn.setEnabled(true);
                    mnextBn.setTextColor(getResources().getColor(R.color.main_text_color));
                } else {
                    mnextBn.setEnabled(false);
                    mnextBn.setTextColor(getResources().getColor(R.color.hint_text_color));
                }
            }
        });

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Depends on onCreate having installed the toolbar as the support action bar before the
        // menu is created.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView tv = (TextView)customMenu.findViewById(R.id.title_textView);
        tv.setText(R.string.retrieve_password_by_name_page_title);

        ImageView iv = (ImageView)customMenu.findViewById(R.id.back_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back icon reports RESULT_CANCELED with no data and closes this screen.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private Handler mhandler = new Handler() {
    };
}
