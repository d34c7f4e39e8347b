/*
 * Shows a code field and an OK button, and enables the button only while the field holds at least
 * one character. onCreateOptionsMenu fills the toolbar installed in onCreate with the shared
 * common_menu layout and this page's title. Its back icon finishes the screen as cancelled.
 */
package com.alrotro.user_login;

import android.os.Bundle;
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

public class RetrievePasswordActivity extends ActionBarActivity {
    private Button mokBn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.retrieve_password_page);

        mokBn = (Button)findViewById(R.id.ok_button);
        mokBn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The watcher checks the whole field after each edit, so emptying it by any means, such as
        // deleting or replacing the text, disables the button again.
        EditText codeET = (EditText)findViewById(R.id.code_editText);
        codeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mokBn.setEnabled(true);
                } else {
                    mokBn.setEnabled(false);
                }
            }
        });

        Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
        setSupportActionBar(actionbar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Works only after onCreate has set the toolbar as the support action bar, because
        // getSupportActionBar returns that toolbar's action bar.
        ActionBar bar = getSupportActionBar();
        bar.setHomeButtonEnabled(false);
        bar.setDisplayShowCustomEnabled(true);

        View customMenu = LayoutInflater.from(this).inflate(R.layout.common_menu, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        bar.setCustomView(customMenu, lp);

        TextView tv = (TextView) customMenu.findViewById(R.id.title_textView);
        tv.setText(R.string.retrieve_password_page_title);

        ImageView iv = (ImageView) customMenu.findViewById(R.id.back_imageView);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null sends no result data along with RESULT_CANCELED.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
}
