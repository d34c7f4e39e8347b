/*
 * Shows a list of pages handed in by the caller and returns the one the user picks. onCreate reads
 * the initial page id and the parcelable page list from the launching intent, and attaches
 * MyAdapter to the list view. MyAdapter builds or reuses a ListViewHolder row for each PageInfo,
 * and highlights the row whose pageID equals the initial id. Tapping a row's select button goes
 * through the shared mholderListener. That listener puts the page id and name into a RESULT_OK
 * intent and finishes. The cancel button in the custom action bar finishes with RESULT_CANCELED
 * instead.
 */
package com.alrotro.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrotro.R;

import java.util.ArrayList;

/**
 * @class PageSelectActivity
 * @brief page selection activity
 */
public class PageSelectActivity extends ActionBarActivity {

        /**
         * selected page id (if any)
         */
        public final static String PAGE_ID = "page_id";
        /**
         * selected page name (if any)
         */
        public final static String PAGE_NAME = "page_name";
        /**
         * page list
         */
        public final static String PAGE_LIST = "page_list";
        private ListView mpageList;
        private ArrayList<PageInfo> mpageInfos;
        /**
         * The row last handed to mholderListener. It is null until the first tap, and the listener
         * unselects it before replacing it.
         */
        private ListViewHolder mselectHolder = null;
        /**
         * The page id whose row is drawn highlighted. It is never null after onCreate, because a
         * missing PAGE_ID extra is replaced before the adapter reads it.
         */
        private String minitPageID = null;

        /**
         * {@inheritDoc}
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.select_page_page);

                Intent intent = getIntent();

                // The id is compared in getView with pageID.equals(minitPageID). The highlight
                // therefore needs an exact string match, e.g. "12" and " 12" do not match.
                minitPageID = intent.getStringExtra(PAGE_ID);
                if(minitPageID == null){
                        minitPageID = "";
                }

                // The extra must be an ArrayList of parcelable PageInfo. When it is absent, an
                // empty list is used, so getCount returns 0 and the list view simply shows no
                // rows.
                mpageInfos = intent.getParcelableArrayListExtra(PAGE_LIST);
                if(mpageInfos == null){
                        mpageInfos = new ArrayList<PageInfo>();
                }

                mpageList = (ListView) findViewById(R.id.page_listView);
                mpageList.setAdapter(new MyAdapter());

                // The toolbar becomes the support action bar here. onCreateOptionsMenu relies on
                // this call, because it reads that bar back through getSupportActionBar.
                Toolbar actionbar = (Toolbar)findViewById(R.id.actionBar);
                setSupportActionBar(actionbar);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // The menu itself gets no items. Instead, the action bar shows a custom view
                // inflated from select_page_menu, stretched to fill both dimensions. The cancel
                // button is found inside that view.
                ActionBar bar = getSupportActionBar();
                bar.setHomeButtonEnabled(false);
                bar.setDisplayShowCustomEnabled(true);
                View customMenu = LayoutInflater.from( this ).inflate(R.layout.select_page_menu, null);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
                bar.setCustomView(customMenu, lp);

                //cancel button
                Button cancelBn = (Button)customMenu.findViewById(R.id.cancel_button);
                cancelBn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                                // Cancel sends no data intent, so the caller receives neither
                                // PAGE_ID nor PAGE_NAME.
                                setResult(Activity.RESULT_CANCELED, null);
                                finish();
                        }
                });

                return super.onCreateOptionsMenu(menu);
        }

        /**
         * @class MyAdapter
         * @brief adapter gives page list to the list view
         */
        private class MyAdapter extends BaseAdapter {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int getCount() {
                        return mpageInfos.size();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public Object getItem(int position) {
                       // Rows read their PageInfo straight from mpageInfos by position inside
                       // getView, so nothing here depends on the item or id this adapter reports.
                       return null;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long getItemId(int position) {
                        return 0;
                }

                /**
                 * {@inheritDoc}
                 * @return ListViewHolder
                 */
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                        // Every convertView the list hands back was created here as a
                        // ListViewHolder, which is why the cast holds. Only newly created rows get
                        // setListener; recycled rows keep the listener they already have. The
                        // select or unselect state is applied on every bind, because a recycled
                        // row can still carry the previous row's highlight. For example, if the
                        // highlighted row at position 0 is reused for position 7, it is unselected
                        // unless page 7 also has the initial id.
                        ListViewHolder holder;
                        if(convertView == null) {
                                holder = new ListViewHolder(PageSelectActivity.this,
                                        mpageInfos.get(position));
                                holder.setListener(mholderListener);
                        } else {
                                holder = (ListViewHolder)convertView;
                                holder.setInfo(mpageInfos.get(position));
                        }
                        if(mpageInfos.get(position).pageID.equals(minitPageID)) {
                                holder.select();
                        } else {
                                holder.unselect();
                        }
                        return holder;
                }
        }

        /**
         * @class ListViewHolder
         * @brief page list view holder
         */
        private class ListViewHolder extends LinearLayout
                                        implements View.OnClickListener {
                /**
                 * One list row. It inflates select_page_listview_holder into itself and is the
                 * very View returned to the ListView.
                 */
                private TextView mpageNameTV;
                private TextView mtodayNewTV;
                private TextView mpostCountTV;
                private TextView mpageSelectedTV;
                private Button mpageSelectBn;
                /**
                 * A PageInfo owned by this row. setInfo copies fields into it rather than keeping
                 * the caller's object, and the result intent is built from this copy.
                 */
                private PageInfo minfo;
                private ListViewHolderListener mlistener;

                /**
                 * constructor function
                 * @param context
                 * @param info
                 */
                public ListViewHolder(Context context, PageInfo info) {
                        // The layout is inflated with this row as its root, so findViewById below
                        // searches the row's own children. The "selected" label starts hidden, and
                        // getView then sets the final state through select or unselect.
                        super(context);
                        ((LayoutInflater)getContext().getSystemService("layout_inflater")).
                                        inflate(R.layout.select_page_listview_holder, this);

                        mpageNameTV = (TextView) findViewById(R.id.page_name_textView);
                        mpageSelectBn = (Button)findViewById(R.id.select_button);
                        mtodayNewTV = (TextView) findViewById(R.id.today_new_textView);
                        mpostCountTV = (TextView) findViewById(R.id.post_count_textView);
                        mpageSelectedTV = (TextView) findViewById(R.id.selected_textView);

                        // This object must exist before setInfo, which writes into it instead of
                        // replacing it.
                        minfo = new PageInfo();

                        setInfo(info);

                        mpageSelectBn.setOnClickListener(this);
                        mpageSelectedTV.setVisibility(GONE);
                }

                public void setListener(ListViewHolderListener listener) {
                        mlistener = listener;
                }

                /**
                 * When info is null, the row keeps its previous text and data. The two counts are
                 * shown with a leading space; for example, a value of 5 is displayed as " 5".
                 */
                public void setInfo(PageInfo info) {
                        if(info != null) {
                                minfo.pageID  = info.pageID;
                                minfo.pageName  = info.pageName;
                                minfo.pageTodayPost = info.pageTodayPost;
                                minfo.pageTotalPost = info.pageTotalPost;

                                mpageNameTV.setText(minfo.pageName);
                                mtodayNewTV.setText(" " + minfo.pageTodayPost);
                                mpostCountTV.setText(" " + minfo.pageTotalPost);
                        }
                }

                public PageInfo getInfo() {
                        return minfo;
                }

                /**
                 * Each listed container and text view gets its own background, so the highlight
                 * colour shows through the whole row. unselect must reset exactly the same set of
                 * views, or parts of a recycled row would keep the selected colour.
                 */
                public void select() {
                        //show selected view
                        mpageSelectBn.setVisibility(GONE);
                        mpageSelectedTV.setVisibility(VISIBLE);
                        Resources r = getContext().getResources();
                        ((LinearLayout)findViewById(R.id.root_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        //set the color of page holder
                        ((LinearLayout)findViewById(R.id.view_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((LinearLayout)findViewById(R.id.info_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((LinearLayout)findViewById(R.id.info_2_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((LinearLayout)findViewById(R.id.select_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((TextView)findViewById(R.id.page_name_textView)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((TextView)findViewById(R.id.today_new_prefix_textView)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((TextView)findViewById(R.id.today_new_textView)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((TextView)findViewById(R.id.post_count_prefix_textView)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                        ((TextView)findViewById(R.id.post_count_textView)).
                                setBackgroundColor(r.getColor(R.color.select_page_selected_color));
                }

                /**
                 * This mirrors select view for view. It brings back the select button and repaints
                 * every view that select coloured with main_background.
                 */
                public void unselect() {
                        //show select button
                        mpageSelectBn.setVisibility(VISIBLE);
                        mpageSelectedTV.setVisibility(GONE);
                        //set the color of page holder
                        Resources r = getContext().getResources();
                        ((LinearLayout)findViewById(R.id.root_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((LinearLayout)findViewById(R.id.view_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((LinearLayout)findViewById(R.id.info_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((LinearLayout)findViewById(R.id.info_2_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((LinearLayout)findViewById(R.id.select_LinearLayout)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((TextView)findViewById(R.id.page_name_textView)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((TextView)findViewById(R.id.today_new_prefix_textView)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((TextView)findViewById(R.id.today_new_textView)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((TextView)findViewById(R.id.post_count_prefix_textView)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                        ((TextView)findViewById(R.id.post_count_textView)).
                                setBackgroundColor(r.getColor(R.color.main_background));
                }

                /**
                 * handle selection button click
                 * get information and quit the activity
                 */
                @Override
                public void onClick(View v) {
                        // The row is highlighted before the listener runs. mlistener must already
                        // be set, which getView does for every row it creates.
                        select();
                        mlistener.selectListener(this);
                }
        }

        /**
         * @interface ListViewHolderListener
         * @brief listener updates page list select state
         */
        private interface ListViewHolderListener {
                /**
                 * user selected a page
                 * @param holder selected page
                 */
                public void selectListener(ListViewHolder holder);
        }

        /**
         * page list holder listener
         */
        ListViewHolderListener mholderListener = new ListViewHolderListener() {
                @Override
                public void selectListener(ListViewHolder holder) {
                        // Any earlier selection is unselected before this holder becomes the
                        // current one, so at most one row carries the highlight.
                        if(mselectHolder == null) {
                                mselectHolder = holder;
                        } else {
                                mselectHolder.unselect();
                                mselectHolder = holder;
                        }
                        // The result is taken from the holder's own PageInfo copy. Each extra is
                        // added only when its value is non-null, so the caller reading a missing
                        // one through getStringExtra gets null.
                        PageInfo pi = mselectHolder.getInfo();
                        Intent intent = new Intent();
                        if(pi.pageID != null) {
                                intent.putExtra(PAGE_ID, pi.pageID);
                        }
                        if(pi.pageName != null) {
                                intent.putExtra(PAGE_NAME, pi.pageName);
                        }
                        // The activity finishes right after the pick, so the highlight painted by
                        // onClick is only briefly visible.
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                }
        };
}
