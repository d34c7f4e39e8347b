/*
 * Emoticon picker that pages the faces held by FaceMapLoader through a ViewPager of GridViews,
 * with a circle page indicator. initView builds all pages up front: each covers up to 23 faces
 * followed by one delete cell. The adapter and click listener of a page share the same begin and
 * end bounds. Tapping a face passes its drawable and text to the onSelectedFaceListener, and
 * tapping the delete cell calls its delete method.
 */
package com.alrotro.user_post;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alrotro.R;
import com.alrotro.common_utils.FaceMapLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class FaceControl extends LinearLayout {

    private ArrayList<GridView> mgvList;
    private onSelectedFaceListener mcallBack;
    private ViewPager mvp;
    /**
     * Faces per page; each page shows this many face cells plus one delete cell.
     */
    private final int mfacePageNum = 23;
    private Context mContext = null;
    private FaceMapLoader mloader = null;

    public FaceControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // initFaceList must run before initView, which reads mloader.size() to count pages.
        initFaceList();
        initView();
    }

    public FaceControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initFaceList();
        initView();
    }

    public FaceControl(Context context) {
        super(context);
        mContext = context;
        initFaceList();
        initView();
    }

    /**
     * Must be set before any cell is tapped, since click handling calls mcallBack without a null
     * check.
     */
    public void setOnSelectedFaceListener(onSelectedFaceListener listener) {
        mcallBack = listener;
    }

    private void initFaceList() {
    	mloader = FaceMapLoader.getInstance(); 
    }

    private void initView() {
        mgvList = new ArrayList<GridView>();
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching face_view to this control lets findViewById below find the pager and the
        // indicator.
        inflater.inflate(R.layout.face_view, this);
        // Example with 50 faces: ceil(50 / 23) gives 3 pages with begin 0, 23 and 46. The first
        // two end at begin + 23, and the last ends at 50, so it holds faces 46 to 49 plus delete.
        // With no faces, no page is built.
        int viewNum = (int) Math.ceil(mloader.size() * 1.0 / mfacePageNum);

        for (int i = 0; i < viewNum; i++) {
            GridView gv = (GridView) inflater.inflate(R.layout.grid_view, null);

            int begin = i * mfacePageNum;
            int size;
            // size holds the exclusive end index of the page: begin + 23, or the total face count
            // on the last page.
            if (i == (viewNum - 1))
                size = mloader.size();
            else
                size = begin + mfacePageNum;

            gv.setAdapter(new FaceImageAdapter(mContext, begin, size));
            gv.setOnItemClickListener(new GridViewListener(begin, size));
            mgvList.add(gv);
        }

        mvp = (ViewPager) findViewById(R.id.face_viewPager);
        mvp.setAdapter(new ViewPagerAdapter());
        
        CirclePageIndicator vpindicator = (CirclePageIndicator) findViewById(R.id.titles);
        vpindicator.setViewPager(mvp);
        vpindicator.setOnPageChangeListener(new ViewPagerListener());
    }

    public class ViewPagerListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
        }
    }

    public class GridViewListener implements AdapterView.OnItemClickListener {
        private int mbegin, mend;

        public GridViewListener(int begin, int end) {
            mbegin = begin;
            // Adds one so that mend - 1, the index just past the page's last face, is the delete
            // cell; this matches FaceImageAdapter's arithmetic.
            mend = end + 1;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Example on the first page: begin 0 and end 23 make mend 24, so position 23 hits
            // delete and positions 0 to 22 select faces 0 to 22.
            if (mbegin + position == mend - 1) {
                mcallBack.delete();
                return;
            }

            onSelectedItem(mbegin + position);
        }
    }

    private void onSelectedItem(int pos) {
    	FaceMapLoader.FaceItem fi = mloader.getFaceItem(pos);
        mcallBack.onSelectedItem(fi.drawable, fi.text);
    }

    public class FaceImageAdapter extends BaseAdapter {
        private Context mc;
        private int mstart, mend;
        private int size = 0;// 图片尺寸

        public FaceImageAdapter(Context c, int start, int end) {
            mc = c;
            mstart = start;
            // getCount becomes end - start + 1, which is the page's faces plus the delete cell.
            mend = end + 1;
        }

        @Override
        public int getCount() {
            return mend - mstart;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        // create a new ImageView for each item referenced by the Adapter
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // size stays 0 while the parent still reports zero size, so it is computed again on a
            // later call.
            if (size == 0)
                size = calcSize(parent);

            ImageView iview;
            if (convertView == null) {
                iview = new ImageView(mc);
                iview.setLayoutParams(new GridView.LayoutParams(size, size));
                iview.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                iview = (ImageView) convertView;
                iview.setLayoutParams(new GridView.LayoutParams(size, size));
            }

            if (mstart + position == mend - 1)
                iview.setImageResource(R.drawable.img_face_delete);
            else
                iview.setImageDrawable(mloader.getFace(mstart + position));

            return iview;
        }
    }

    /**
     * Picks the smaller of a fifth of the parent height and a sixth of its width so cells stay
     * square; for a 300 by 480 parent that is min(60, 80) = 60.
     */
    private int calcSize(ViewGroup parent) {
        int height = parent.getHeight();
        int width = parent.getWidth();
        int picH = height / 5;
        int picW = width / 6;

        if (picH <= picW)
            return picH;

        return picW;
    }

    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Pages are the prebuilt GridViews, so the view itself serves as the page key and
            // isViewFromObject compares by identity.
            view.addView(mgvList.get(position));
            return mgvList.get(position);
        }

        @Override
        public void destroyItem(ViewGroup view, int position, Object object) {
            view.removeView(mgvList.get(position));
        }

        @Override
        public int getCount() {
            return mgvList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }
    }

    public interface onSelectedFaceListener {
        public void onSelectedItem(Drawable face, String des);

        public void delete();
    }
}
