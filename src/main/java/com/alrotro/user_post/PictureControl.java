/*
 * Manages a horizontal strip of picture thumbnails ending in a placeholder tile that adds more,
 * and must be hosted by an Activity. mselectedPics and the children of mpicLL are kept in the same
 * order. The shared mnullPicture and mnullHolder placeholder (id NULL_ID) sits last while the
 * strip is not full. Tapping the placeholder calls setImage, which starts SelectPictureActivity
 * for a result. The host must pass that result to selectResult, which decodes thumbnails on a
 * LoadBitmapAsyncTask and rebuilds the strip on the UI thread. setPicture adds one file directly,
 * delete taps come back through cancelImage, and an optional PictureControlListener hears about
 * empty or non-empty changes.
 */
package com.alrotro.user_post;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_ui.HintWaittingDialog;
import com.alrotro.common_ui.SelectPictureActivity;
import com.alrotro.common_utils.Utils;

import java.io.File;
import java.util.ArrayList;

/**
 *  @class PictureControl
 *  @brief control class for select pictures
 */
public class PictureControl extends LinearLayout implements StatusChangeListener {

        /**
         * picture selection activity result code
         */
        public static final int SELECTED_PIC_RESULT = 99;

        /**
         * The default picture limit. setMaxCount can change it later.
         */
        private final int DEFAULT_MAX = 9;
        /**
         * The id that marks the placeholder entry. Ids from sIDCount start at 0, so this value
         * never clashes with a real picture.
         */
        private final int NULL_ID = -1;
        /**
         * Passed to Utils.compressPicture as both the width and the height for every thumbnail.
         */
        private final int PICTURE_SIZE = 384;

        /**
         * @brief selected picture struct
         */
        public static class SelectedPicture {
                /**
                 * A real picture gets its id from sIDCount, and cancelImage uses it to find the
                 * entry. real holds the file path that getSelectedPictures returns. thumb may be
                 * null on the setPicture path, and the holder then shows img_wrong.
                 */
                public int id;
                public Bitmap thumb;
                public String real;
        }

        /**
         * A static counter shared by every PictureControl and only ever incremented, so ids stay
         * distinct across instances.
         */
        private static int sIDCount = 0;

        /**
         * Must be an Activity, because setImage needs startActivityForResult and setParentActivity
         * reads its window's display. The constructors cast their context to Activity, so a
         * non-Activity context fails there.
         */
        private Activity mcontext;

        private ArrayList<SelectedPicture> mselectedPics;
        private SelectedPicture mnullPicture;
        private PictureHolder mnullHolder;
        private LoadBitmapAsyncTask mloadTask;

        private LinearLayout mpicLL;

        private int mmaxCount = DEFAULT_MAX;

        /**
         * The side of each square tile, computed in setParentActivity. PictureHolder uses
         * mholderWidth for both sides; mholderHeight is only assigned.
         */
        private int mholderWidth;
        private int mholderHeight;

        private PictureControlListener mlistener;
        private HintWaittingDialog mpd;

        /**
         * {@inheritDoc}
         */
        public PictureControl(Context context) {
                super(context);
                // This runs before init, because init builds the dialog from mcontext and
                // PictureHolder sizes itself from mholderWidth.
                setParentActivity((Activity)context);
                init();
        }

        /**
         * {@inheritDoc}
         */
        public PictureControl(Context context, AttributeSet attrs) {
                super(context, attrs);
                setParentActivity((Activity)context);
                init();
        }

        /**
         * {@inheritDoc}
         */
        public PictureControl(Context context, AttributeSet attrs, int defStyleAttr) {
                super(context, attrs, defStyleAttr);
                setParentActivity((Activity)context);
                init();
        }

        /**
         * set state change listener
         * @param listener
         */
        public void setStateChangeListener(PictureControlListener listener) {
                mlistener = listener;
        }

        /**
         * set maximum picture count you can select
         * @param size
         */
        public void setMaxCount(int size) {
                // Negative values are ignored. Zero is accepted, which makes isFull true straight
                // away.
                if (size >= 0) {
                        mmaxCount = size;
                }
        }

        /**
         * clear all selected pictures
         */
        public void clear() {
                // Only the placeholder goes back into the list and the view, and the listener is
                // told the strip is empty. This keeps the rule that the placeholder is the last
                // entry.
                mselectedPics.clear();
                mselectedPics.add(mnullPicture);
                mpicLL.removeAllViews();
                mpicLL.addView(mnullHolder);
                if (mlistener != null) {
                        mlistener.stateChange(true);
                }
        }

        /**
         * set the father activity
         * @param context father activity
         */
        public void setParentActivity(Activity context) {
                mcontext = context;
                Display display = mcontext.getWindowManager().getDefaultDisplay();
                int width = display.getWidth();
                // Three tiles fill one screen width, with 10 px taken off each. For example, a
                // 1080 px wide display gives 1080 / 3 - 10 = 350 px tiles. Holders already built
                // keep their old size.
                mholderWidth = (width / 3) - 10;
                mholderHeight = mholderWidth;
        }

        /**
         * get all selected pictures
         * @return selected pictures
         */
        public ArrayList<String> getSelectedPictures() {
                // Every entry's path is copied first, and a trailing placeholder is then removed.
                // For example, two pictures plus the placeholder give 3 paths, and removing index
                // 2 leaves 2. A full strip has no placeholder, so all paths are returned.
                ArrayList<String> result = new ArrayList<String>();
                int size = mselectedPics.size();
                for(int i = 0; i < size; i++){
                        result.add(mselectedPics.get(i).real);
                }
                if(mselectedPics.get(size - 1).id == NULL_ID){//get rid of the null picture
                        result.remove(size - 1);
                }
                return result;
        }

        /**
         * handle selection activity result
         * @param data result intent holding the selected file list
         * @param resultCode result code
         */
        public void selectResult(Intent data, int resultCode) {
                // Loading starts only for RESULT_OK with a non-empty "realpic" list. The waiting
                // dialog shown here stays up until onPostExecute dismisses it.
                if (resultCode == Activity.RESULT_OK) {
                        ArrayList<String> picList = data.getStringArrayListExtra("realpic");
                        if (picList != null && picList.size() > 0) {
                                mpd.setMessage(getResources().getString(R.string.waiting));
                                if (!mpd.isShowing()) {
                                        mpd.show();
                                }
                                mloadTask = new LoadBitmapAsyncTask();
                                mloadTask.execute(picList);
                        }
                }
        }

        /**
         * add a picture in front of the last holder(the null holder)
         * @param absolutePath file absolute path
         */
        public void setPicture(String absolutePath) {
                // Adds one file on the calling thread. It shows a toast and changes nothing when
                // the strip is full or the file does not exist. Any exception is caught with no
                // message shown.
                try {
                        int picCount = getPictureCount();
                        if (picCount >= mmaxCount) {
                                Toast.makeText(mcontext, R.string.picture_max_hint,
                                                        Toast.LENGTH_SHORT).show();
                        } else {
                                File file = new File(absolutePath);
                                if(!file.exists()) {
                                        Toast.makeText(mcontext, R.string.camera_file_error,
                                                       Toast.LENGTH_SHORT).show();
                                }else{
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
                                        lp.gravity = Gravity.CENTER_VERTICAL;

                                        // While pictures are present, the strip is centred only
                                        // vertically. cancelImage switches it back to full
                                        // centring once only the placeholder remains.
                                        mpicLL.setLayoutParams(lp);

                                        SelectedPicture sp = new SelectedPicture();
                                        Bitmap bm = Utils.compressPicture(absolutePath,
                                                                          PICTURE_SIZE, PICTURE_SIZE);
                                        // The thumbnail may be null if decoding fails. It is still
                                        // added, and its holder shows img_wrong.
                                        sp.id = sIDCount++;
                                        sp.thumb = bm;
                                        sp.real = absolutePath;
                                        PictureHolder holder = new PictureHolder(getContext());
                                        holder.setPicture(sp);
                                        holder.setStatusChangeListener(this);
                                        //switch the last null holder to a usual holder
                                        if (picCount == mmaxCount - 1) {
                                                mselectedPics.remove(mselectedPics.size() - 1);
                                                mpicLL.removeView(mnullHolder);
                                                mselectedPics.add(sp);
                                                mpicLL.addView(holder);
                                        } else {
                                                // Both insertions use the size from before this
                                                // picture was added. The view and the list entry
                                                // therefore land at the same index, just before the
                                                // placeholder, and the two orders stay matched.
                                                mpicLL.addView(holder, mselectedPics.size() - 1);
                                                mselectedPics.add(mselectedPics.size() - 1, sp);
                                        }
                                        if (mlistener != null) {
                                                mlistener.stateChange(false);
                                        }
                                }
                        }
                } catch (Exception e) {
                }
        }

        /**
         * @return true if PictureView is full
         */
        public boolean isFull() {
                return (getPictureCount() >= mmaxCount);
        }

        /**
         * The count excludes a trailing placeholder. For example, 3 pictures plus the placeholder
         * gives 4 - 1 = 3. It reads the last entry, so the list must hold at least one entry.
         */
        private int getPictureCount() {
                int size = mselectedPics.size();
                if (mselectedPics.get(size - 1).id == NULL_ID) {
                        --size;
                }
                return size;
        }

        /**
         * Both the list and the view start with only the placeholder. The placeholder holder gets
         * this control as its listener, so tapping it reaches setImage.
         */
        private void init() {
                mselectedPics = new ArrayList<SelectedPicture>();
                mnullPicture = new SelectedPicture();
                mnullPicture.id = NULL_ID;
                mselectedPics.add(mnullPicture);

                ((LayoutInflater)getContext().getSystemService("layout_inflater")).
                        inflate(R.layout.picture_view, this);
                mpicLL = (LinearLayout)findViewById(R.id.gallery_linearLayout);

                mnullHolder = new PictureHolder(getContext());
                mnullHolder.setStatusChangeListener(this);
                mnullHolder.setNull();
                mpicLL.addView(mnullHolder);
                mpd = new HintWaittingDialog(mcontext);
        }

        @Override
        public void cancelImage(int id, View v) {
                try {
                        int size = mselectedPics.size();
                        for(int i = 0; i < size; ++i){
                                if(mselectedPics.get(i).id == id) {
                                        mselectedPics.remove(i);
                                        mpicLL.removeView(v);
                                        break;
                                }
                        }
                        size = mselectedPics.size();
                        if (size == 0 || mselectedPics.get(size - 1).id != NULL_ID) {
                                mselectedPics.add(mnullPicture);
                                mpicLL.addView(mnullHolder);
                        }
                        //if last picture view was deleted,make the null one's gravity center
                        //so it will seem same with the one not been selected
                        if(mselectedPics.size() == 1) {
                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT);
                            lp.gravity = Gravity.CENTER;

                            mpicLL.setLayoutParams(lp);
                        }
                        if (mselectedPics.size() == 1 && mlistener != null) {
                            //inform listener no pictures in PictureControl now
                            mlistener.stateChange(true);
                        }
                } catch (IndexOutOfBoundsException e) {
                }
        }

        @Override
        public void setImage() {
                //the +1 is for handling the null holder
                int size =  mmaxCount - mselectedPics.size() + 1;
                Intent intent = new Intent(mcontext, SelectPictureActivity.class);
                intent.putExtra("MAX_IMAGES", size);
                intent.putExtra("SELECT_STYLE", SelectPictureActivity.MULTI_SELECT_STYLE);
                mcontext.startActivityForResult(intent, SELECTED_PIC_RESULT);
        }

        /**
         * One square tile in mpicLL. misValid false means the tile is the placeholder: its delete
         * icon is hidden and a tap on the image opens the picker. The mlistener here is this
         * tile's own field, separate from the outer PictureControlListener.
         */
        private class PictureHolder extends FrameLayout {
                private ImageView mdeleteIV;
                private ImageView mpicIV;
                private int mID;

                private boolean misValid = true;
                private StatusChangeListener mlistener = null;

                private Context mcontext;

                public PictureHolder(Context context) {
                        super(context);
                        mcontext = context;
                        initUI();
                }

                public PictureHolder(Context context, AttributeSet attrs) {
                        super(context, attrs);
                        mcontext = context;
                        initUI();
                }

                public PictureHolder(Context context, AttributeSet attrs, int defStyle) {
                        super(context, attrs, defStyle);
                        mcontext = context;
                        initUI();
                }

                public int getID() {
                        return mID;
                }

                /**
                 * The tile reads the outer mholderWidth, so setParentActivity must have run before
                 * any holder is built. It ends in setNull, so a new tile is a placeholder until
                 * setPicture is called.
                 */
                private void initUI() {
                        ((LayoutInflater)mcontext.getSystemService("layout_inflater")).
                                inflate(R.layout.picture_holder, this);
                        LinearLayout.LayoutParams lp =
                                new LinearLayout.LayoutParams(mholderWidth, mholderWidth);
                        setLayoutParams(lp);
                        mpicIV = (ImageView) findViewById(R.id.pic_imageView);
                        mpicIV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // Only placeholder tiles open the picker; taps on a real
                                        // picture are ignored.
                                        if(!misValid) {
                                                mlistener.setImage();
                                        }
                                }
                        });
                        mdeleteIV = (ImageView) findViewById(R.id.delete_imageView);
                        mdeleteIV.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                        // The tile passes its id and itself, so cancelImage can
                                        // remove both the list entry and this view.
                                        mlistener.cancelImage(mID, PictureHolder.this);
                                }
                        });

                        setNull();
                }

                /**
                 * set change listener
                 * @param listener change listener
                 */
                public void setStatusChangeListener(StatusChangeListener listener) {
                        mlistener = listener;
                }

                public boolean isValid() {
                        return misValid;
                }

                /**
                 * set selected picture information
                 * @param sp selected picture
                 */
                public void setPicture(SelectedPicture sp) {
                        mID = sp.id;
                        setPicture(sp.thumb);
                }

                /**
                 * set picture to holder
                 * @param bm bitmap picture
                 */
                public void setPicture(Bitmap bm) {
                        // A null bitmap still makes a valid tile, with the delete icon showing, so
                        // a failed decode can still be removed.
                        if (bm != null) {
                                mpicIV.setImageBitmap(bm);
                        } else {
                                mpicIV.setImageResource(R.drawable.img_wrong);
                        }
                        mdeleteIV.setVisibility(VISIBLE);
                        misValid = true;
                }

                public void setNull() {
                        mpicIV.setImageResource(R.drawable.img_view_null);
                        mdeleteIV.setVisibility(INVISIBLE);
                        misValid = false;
                }
        }

        /**
         * doInBackground only decodes files off the UI thread, and skips any file whose bitmap
         * comes back null, so fewer pictures than requested may return. Ids, the list and the
         * views are changed only in onPostExecute on the UI thread.
         */
        private class LoadBitmapAsyncTask extends AsyncTask<ArrayList<String>, Void,
					  ArrayList<SelectedPicture>> {
                @Override
                protected ArrayList<SelectedPicture> doInBackground(ArrayList<String>... params) {
                        ArrayList<String> picList = params[0];
                        int size = picList.size();
                        ArrayList<SelectedPicture> spList = new ArrayList<SelectedPicture>(size);
                        for (int i = 0; i < size; ++i) {
                                SelectedPicture sp = new SelectedPicture();
                                Bitmap bm =
                                        Utils.compressPicture(picList.get(i),
                                                              PICTURE_SIZE, PICTURE_SIZE);
                                if(bm != null){//skip pictures that could not be loaded
                                        sp.thumb = bm;
                                        sp.real = picList.get(i);
                                        spList.add(sp);
                                }
                        }
                        return spList;
                }

                @Override
                protected void onPostExecute(ArrayList<SelectedPicture> spList) {
                        // New entries are inserted one after another just before the placeholder,
                        // keeping their order from the picker.
                        int insertIndex = mselectedPics.size() - 1;
                        int size = spList.size();
                        for (int i = 0; i < size; ++i) {
                                SelectedPicture sp = spList.get(i);
                                sp.id = sIDCount++;
                                mselectedPics.add(insertIndex, sp);
                                insertIndex++;
                        }
                        // This drops the placeholder once the strip holds more than the limit. For
                        // example, with a limit of 9, 3 pictures plus the placeholder plus 6 new
                        // pictures makes 10 entries, and the trailing placeholder is removed.
                        if (mselectedPics.size() > mmaxCount) {
                                mselectedPics.remove(mselectedPics.size() - 1);
                        }
                        if (size > 0) {
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
                                lp.gravity = Gravity.CENTER_VERTICAL;

                                mpicLL.setLayoutParams(lp);

                                // All views are rebuilt from the list, with new holders for
                                // pictures and the shared mnullHolder for the placeholder entry.
                                // If nothing loaded, the views are left as they were.
                                mpicLL.removeAllViews();
                                PictureHolder holder = null;
                                for(SelectedPicture sp : mselectedPics){
                                        if(sp.id != NULL_ID) {
                                                holder = new PictureHolder(getContext());
                                                holder.setPicture(sp);
                                        } else {
                                                holder = mnullHolder;
                                        }

                                        holder.setStatusChangeListener(PictureControl.this);
                                        mpicLL.addView(holder);
                                }
                        }
                        // More than one entry means at least one real picture is present.
                        if (mselectedPics.size() > 1 && mlistener != null) {
                                //inform listener there are pictures in PictureControl now
                                mlistener.stateChange(false);
                        }
                        // This closes the dialog that selectResult opened.
                        if(mpd != null && mpd.isShowing()) {
                            mpd.dismiss();
                        }
                }
        }
}
