/*
 * Lets the user pick pictures from the device's external media store and returns their file paths.
 * A CursorLoader supplies every image row, newest first, and the grid, the thumbnail cache and the
 * selections are all keyed by the row's position in that cursor. Thumbnails load in batches of six
 * on a cached thread pool, first for the opening rows and then for whatever is visible when
 * scrolling stops. Selected thumbnails are also shown in a horizontal strip under the grid. OK
 * returns the paths of the selected rows and back returns RESULT_CANCELED. Background loads and
 * UI-thread code share the cursor under the activity's own lock.
 */
package com.alrotro.common_ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrotro.R;
import com.alrotro.common_utils.Utils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SelectPictureActivity extends ActionBarActivity implements
		LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Values for the SELECT_STYLE intent extra; any value other than MULTI_SELECT_STYLE behaves as
	 * single selection.
	 */
	public static final int MULTI_SELECT_STYLE = 0;
	public static final int SINGLE_SELECT_STYLE = 1;

	public static final String SELECT_STYLE = "SELECT_STYLE";
	public static final String MAX_IMAGE_SELECT = "MAX_IMAGES";

	public static final String SELECTED_REALPIC = "realpic";
	public static final String SELECTED_THUMB = "thumb";

	private static final int CURSORLOADER_THUMBS = 0;
	private static final int mimageDefaultLimit = 9; // 默认可选图像数量
	private final int mloadCount = 6; // 每个异步任务载入图片的数量

	/**
	 * Keyed by cursor position; soft references let the runtime reclaim thumbnails under memory
	 * pressure, after which getThumbs reports them missing and they are loaded again.
	 */
	private SparseArray<SoftReference<Bitmap>> mthumbsCache; // 用于缓存的Bitmap
	/**
	 * Keyed by cursor position, holding strong references, so its size is the current selection
	 * count.
	 */
	private SparseArray<Bitmap> mselectedThumbs; // 被用户选中的Bitmap
	/**
	 * Keyed by the ID given in loadPicture; a task removes itself when it finishes.
	 */
	private SparseArray<LoadBitmapAsyncTask> mtaskList; // 存放正在执行任务的列表
	private PictureHolder mselectedHolder; // 被选中的Holder
	private Cursor mpicCursor; // 载入图片用到的Cursor
	private TextView mselectionCountTV; // 显示已经选择图片的控件
	private LinearLayout mpicLL; // 显示已经选择图片列表的LinearLayout控件
	private HorizontalScrollView mpicHSV; // 存放mpicLL的控件
	private GridView mpicGV; // 存放图片缩略图的控件
	private ExecutorService mthreadPool; // 线程池
	private ImageAdapter madapter; // 存放缩略图的adapter

	private Button mokBn;
	private int mstyle; // 使用的图片选择的风格
	private int mimageLimit; // 可选的图片的最大数量
	private int mpicWidth; // 每张图片显示的宽度

	private int mtaskIDCount = 0; // 用于分配异步任务的ID

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化对象
		mthumbsCache = new SparseArray<SoftReference<Bitmap>>();
		// SparseArray keeps its keys in ascending order, so any walk over these maps goes in grid
		// order (newest picture first).
		mselectedThumbs = new SparseArray<Bitmap>();
		mtaskList = new SparseArray<LoadBitmapAsyncTask>();
		mthreadPool = Executors.newCachedThreadPool();

		// 获取所需的参数
		mimageLimit = getIntent().getIntExtra(MAX_IMAGE_SELECT,
				mimageDefaultLimit);
		// Selection defaults to single, in which case the MAX_IMAGES extra is ignored.
		mstyle = getIntent().getIntExtra(SELECT_STYLE, SINGLE_SELECT_STYLE);

		// 如果是单选模式，图片数量自动设为1
		if (mstyle == SINGLE_SELECT_STYLE)
			mimageLimit = 1;

		setContentView(R.layout.select_picture);
		// 声明并设置相关控件信息
		Display display = getWindowManager().getDefaultDisplay();
		// Each cell is a third of the screen width less 5 px, e.g. 720 px gives 235 px; the grid
		// column and both holder types use this size.
		int width = display.getWidth();
		mpicWidth = width / 3 - 5;

		mpicGV = (GridView) findViewById(R.id.picture_gridview);
		mpicGV.setColumnWidth(mpicWidth);
		mpicGV.setOnItemClickListener(new PictureSelectionListener());
		mpicGV.setOnScrollListener(new GridViewListener());

		mpicHSV = (HorizontalScrollView) findViewById(R.id.picutre_horizontalScrollView);
		mpicHSV.setVisibility(View.GONE); // 不显示选中的缩略图列表

		// The grid's weight is 4 while the preview strip is hidden and 3 while it is shown;
		// addPreview and deletePreview switch between the two.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
		mpicGV.setLayoutParams(params); // 设置mpicGV的weight为4，占满窗口

		madapter = new ImageAdapter();
		mpicGV.setAdapter(madapter);
		// 初始化CursorLoader
		getSupportLoaderManager().initLoader(CURSORLOADER_THUMBS, null, this);

		// 初始化被选中图片显示的控件
		mpicLL = (LinearLayout) findViewById(R.id.gallery_linearLayout);
		FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		params2.gravity = Gravity.CENTER_VERTICAL; // 令mpicLL在mpicHSV里垂直居中
		mpicLL.setLayoutParams(params2);

		// 添加自定义ActionBar
		Toolbar actionbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(actionbar);
	};

	// 结束程序时要调用，结束没有完成的Bitmap缓存
	protected void onDestroy() {
		// Cancelling stops each load at its next lock check, and a cancelled AsyncTask skips
		// onPostExecute, so no late result touches the cache or adapter.
		int size = mtaskList.size();

		// 结束仍在继续的异步线程. Under the lock that guards the cursor, so that no load still reads it
		// when the loader closes the cursor.
		synchronized (this) {
			for (int i = 0; i < size; i++)
				mtaskList.valueAt(i).cancel(true);
		}

		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// 查询的字段
		String[] projection = new String[] { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		// 查询的条件
		String selection = null;
		String[] selectionArgs = null;

		// Asks for the row ID and file path of every image, with no filter, ordered newest first.
		CursorLoader cl = new CursorLoader(this,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
				selection, selectionArgs,
				MediaStore.Images.Media.DATE_ADDED + " DESC");

		return cl;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A new cursor (the media store changed) may hold other pictures at the same positions:
		// the loads still running stop, and the thumbnails and selections, kept by position, go.
		synchronized (this) {
			// Loads are cancelled under the cursor lock before the cursor is swapped, so a load
			// that has passed its cancel check finishes its read on the old cursor and none reads
			// the new one with stale positions.
			for (int i = 0; i < mtaskList.size(); i++)
				mtaskList.valueAt(i).cancel(true);
			mtaskList.clear();
			mpicCursor = cursor;
		}
		mthumbsCache.clear();
		for (int i = 0; i < mselectedThumbs.size(); i++)
			deletePreview(mselectedThumbs.keyAt(i));
		// The title is refreshed only when there was a selection to drop; mselectionCountTV exists
		// only after the menu has been created.
		if (mselectedThumbs.size() > 0) {
			mselectedThumbs.clear();
			freshTitle();
		}
		int size = mpicCursor.getCount();
		// 第一次载入图片
		if (size > 20) {
			// The first pass loads at most 20 rows, in four tasks covering 0-6, 6-12, 12-18 and
			// 18-20.
			loadPicture(0, 20);
		} else {
			loadPicture(0, size);
		}

		madapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar bar = getSupportActionBar();
		bar.setHomeButtonEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		// 获取自定义actionbar的控件
		View customMenu = LayoutInflater.from(this).inflate(
				R.layout.select_picture_menu, null);
		// The action bar shows this custom view in place of the usual title; the counter starts at
		// "0/limit".
		mselectionCountTV = (TextView) customMenu
				.findViewById(R.id.title_textView);
		String sc = 0 + "/" + mimageLimit;
		mselectionCountTV.setText(sc);
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT);
		bar.setCustomView(customMenu, lp);
		// 取消选择，back_imageView的事件接口
		((ImageView) customMenu.findViewById(R.id.back_imageView))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						nullSelectedResult();
					}
				});
		mokBn = (Button) customMenu.findViewById(R.id.ok_button);
		// OK stays disabled until freshTitle sees at least one selection.
		mokBn.setEnabled(false);
		// 完成选择，ok_button的事件接口
		mokBn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finishSelectedResult();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	// 完成选择，返回RESULT_OK，结束界面
	private void finishSelectedResult() {
		// Positions the cursor can't reach, or rows without a DATA column, are skipped, so the
		// list can be shorter than the selection. Paths come in grid order, not in the order they
		// were clicked.
		ArrayList<String> picList = new ArrayList<String>();
		int size = mselectedThumbs.size();

		// 搜索出被选中的图片的真实路径
		synchronized (this) {
			for (int i = 0; i < size; i++) {
				if (mpicCursor.moveToPosition(mselectedThumbs.keyAt(i))) {
					int index = mpicCursor.getColumnIndex(MediaStore.Images.Media.DATA);
					if (index != -1) {
						String realPath = mpicCursor.getString(index);
						picList.add(realPath);
					}

				}
			}
		}
		// The result is added to the launching intent, so the caller also gets back the extras it
		// sent.
		Intent intent = getIntent();
		intent.putStringArrayListExtra(SELECTED_REALPIC, picList);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	// 获取第position个缩略图的对应的Bitmap，Bitmap存在则返回，否则返回null;
	private Bitmap getThumbs(int position) {
		// Entries whose bitmap has been reclaimed are deleted here, so a later loadPicture counts
		// that position as unloaded.
		SoftReference<Bitmap> sb = mthumbsCache.get(position);
		Bitmap bitmap = null;

		if (sb != null) {
			bitmap = sb.get();
			if (bitmap != null)
				return bitmap;
			else
				mthumbsCache.delete(position);
		}

		return null;
	}

	// 将Bitmap放入缓存中
	private void setThumbs(int position, Bitmap bm) {
		mthumbsCache.put(position, new SoftReference<Bitmap>(bm));
	}

	private void deleteTask(int taskID) {
		mtaskList.delete(taskID);
	}

	// 取消选择，返回RESULT_CANCELED
	private void nullSelectedResult() {
		setResult(Activity.RESULT_CANCELED, null);
		finish();
	}

	// 在预览界面添加一个被选择图片的预览图
	private void addPreview(int position) {
		// SelectedPictureHolder.setPicture reads the bitmap from mselectedThumbs, so the position
		// must be stored there before this is called.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 3);
		mpicGV.setLayoutParams(params); // 设置mpicGV的weight为3
		mpicHSV.setVisibility(View.VISIBLE); // 设置mpicHSV的可见性

		SelectedPictureHolder holder = new SelectedPictureHolder(this);
		holder.setPicture(position);
		mpicLL.addView(holder);
	}

	/**
	 * Removes the first strip item showing this position, and hides the strip once it is empty.
	 */
	private void deletePreview(int position) {
		int size = mpicLL.getChildCount();

		for (int i = 0; i < size; i++) {
			SelectedPictureHolder holder = (SelectedPictureHolder) mpicLL
					.getChildAt(i);
			if (holder.getPosition() == position) {
				mpicLL.removeViewAt(i);
				break;
			}
		}

		// 如果mpicLL已经没有子项，隐藏mpicHSV，并设置mpicGV的weight为4
		if (mpicLL.getChildCount() == 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
			mpicGV.setLayoutParams(params);
			mpicHSV.setVisibility(View.GONE);
			madapter.notifyDataSetChanged(); // 通知ImageAdapter刷新
		}
	}

	/**
	 * Used by a strip item's delete icon; the grid refresh clears the check mark on the matching
	 * cell.
	 */
	private void deleteSelected(int position) {
		mselectedThumbs.delete(position);
		freshTitle();
		madapter.notifyDataSetChanged();
	}

	// 多选模式下选择图片
	private void multiSelected(PictureHolder holder, int position) {
		// A cell can be selected only once its thumbnail is cached; clicking an unloaded cell does
		// nothing. Clicking a selected cell deselects it.
		if (mselectedThumbs.get(position) == null) {
			if (mselectedThumbs.size() >= mimageLimit) {
				String tips = getResources().getString(R.string.max_pictures)
						+ mimageLimit;
				Toast.makeText(this, tips, Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap bm = getThumbs(position);
			if (bm == null)
				return;

			mselectedThumbs.put(position, bm); // 在已经被选择的图片列表中加入被选中的图片
			holder.selected();

			addPreview(position);
		} else {
			mselectedThumbs.delete(position);
			holder.unselected();

			deletePreview(position);
		}

		freshTitle();
	}

	// 单选模式下选择图片
	private void singleSelected(PictureHolder holder, int position) {
		// Clicking a blank cell or the already selected one does nothing; otherwise the old
		// selection and its preview are replaced.
		Bitmap bm = getThumbs(position);
		if (bm == null || mselectedThumbs.get(position) != null)
			return;

		// 删除被之前被选择的图片
		if (mselectedThumbs.size() > 0) {
			int oldPosition = mselectedThumbs.keyAt(0);
			deletePreview(oldPosition);
			mselectedThumbs.delete(oldPosition);
		}

		mselectedThumbs.put(position, bm);
		addPreview(position);
		freshTitle();

		// The cell's check mark is never set directly here; the refresh redraws every cell from
		// mselectedThumbs.
		madapter.notifyDataSetChanged();
	}

	// 刷新标题
	private void freshTitle() {
		// Shows "selected/limit", e.g. "2/9".
		String sc = mselectedThumbs.size() + "/" + mimageLimit;
		mselectionCountTV.setText(sc);

		if (mselectedThumbs.size() > 0)
			mokBn.setEnabled(true);
		else
			mokBn.setEnabled(false);

	}

	// 载入图片
	private void loadPicture(int begin, int end) {
		// Splits [begin, end) into task-sized slices of mloadCount. Because this is a do-while, a
		// call with begin equal to end still starts one task with an empty list.
		int beginIndex = begin;
		int endIndex;

		// 根据设置好的每次加载的图片数量进行异步分批加载
		do {
			endIndex = beginIndex + mloadCount;
			if (endIndex > end)
				endIndex = end;

			// 需要被加载的Bitmap图片的索引列表
			ArrayList<Integer> loadList = new ArrayList<Integer>();
			// Positions whose thumbnails are already cached are skipped, so a task may get fewer
			// than six positions or none.
			for (int i = beginIndex; i < endIndex; i++) {
				if (getThumbs(i) == null) {
					loadList.add(i);
				}
			}

			// 开始异步加载
			LoadBitmapAsyncTask task = new LoadBitmapAsyncTask(mtaskIDCount);
			// The counter only grows, so task IDs stay unique for the activity's lifetime.
			mtaskList.put(mtaskIDCount, task);
			mtaskIDCount++;
			Log.e("PICTURE", "Task id:" + mtaskIDCount);
			task.executeOnExecutor(mthreadPool, loadList);

			beginIndex += mloadCount;
		} while (endIndex < end);
	}

	/**
	 * Draws one cell per cursor row. A cell without a cached thumbnail is left blank until a load
	 * finishes and refreshes the adapter.
	 */
	class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero until the loader delivers its first cursor.
			return mpicCursor == null ? 0 : mpicCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PictureHolder holder;

			if (convertView == null) {
				holder = new PictureHolder(SelectPictureActivity.this);
				holder.setLayoutParams(new AbsListView.LayoutParams(
						mpicWidth, mpicWidth));
				holder.setPadding(2, 2, 2, 2);
			} else {
				holder = (PictureHolder) convertView;
			}

			Bitmap bm = getThumbs(position); // 获取相应位置的缩略图
			holder.setPicture(bm);

			// 设置该图标是否需要显示为已选中
			if (mselectedThumbs.get(position) != null)
				holder.selected();
			else
				holder.unselected();

			return holder;
		}

	}

	/**
	 * Stores the visible range while the grid scrolls and loads it once scrolling stops. For
	 * example, first item 9 with 12 visible loads positions 9 up to 21. The first idle event
	 * before any scroll uses the initial range 0 to 12.
	 */
	private class GridViewListener implements AbsListView.OnScrollListener {
		private int mbeginItem = 0;
		private int mendItem = 12;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				loadPicture(mbeginItem, mendItem);
		}

		@Override
		public void onScroll(AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount) {
			mbeginItem = firstVisibleItem;
			mendItem = firstVisibleItem + visibleItemCount;
		}
	}

	/**
	 * The grid only ever holds PictureHolder views, so the clicked view is cast to one.
	 */
	class PictureSelectionListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				final long id) {
			PictureHolder holder = (PictureHolder) view;
			if (mstyle == MULTI_SELECT_STYLE)
				multiSelected(holder, position);
			else
				singleSelected(holder, position);
		}

	}

	/**
	 * Grid cell: the thumbnail is drawn as the background of an inflated layout, with a check icon
	 * shown over it when selected.
	 */
	private class PictureHolder extends LinearLayout {
		private RelativeLayout mpicLayout; // 指向控件的背景图片
		private ImageView mselectedIV; // 判定该图片是否被选择

		public PictureHolder(Context context, AttributeSet attrs) {
			super(context, attrs);

			initUI();
		}

		public PictureHolder(Context context) {
			super(context);

			initUI();
		}

		/**
		 * The layout is inflated into this view itself, and the check icon starts hidden.
		 */
		private void initUI() {
			// 获取整个GridView Item 的布局
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.select_picture_holder, this);
			mpicLayout = (RelativeLayout) findViewById(R.id.picLayout);
			mselectedIV = (ImageView) findViewById(R.id.selected_ImageView);
			mselectedIV.setVisibility(View.INVISIBLE);
		}

		// 设置GridView中的图片显示
		public void setPicture(Bitmap b) {
			// Passing null clears the old thumbnail from a reused cell.
			if (b != null)
				mpicLayout.setBackgroundDrawable(new BitmapDrawable(b));
			else
				mpicLayout.setBackgroundDrawable(null);
		}

		// 设置为已经被选中
		public void selected() {
			mselectedIV.setVisibility(View.VISIBLE);
		}

		// 设置为没有被选中
		public void unselected() {
			mselectedIV.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Preview strip item: the selected thumbnail plus a delete icon, remembering which cursor
	 * position it shows.
	 */
	private class SelectedPictureHolder extends FrameLayout {
		private ImageView mpicIV;
		private ImageView mdeleteIV; // 取消该图片被选中的快捷方式
		private int mposition; // 图片的位置
		private Context mcontext;

		public SelectedPictureHolder(Context context, AttributeSet attrs) {
			super(context, attrs);
			mcontext = context;

			initUI();
		}

		public SelectedPictureHolder(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
			mcontext = context;

			initUI();
		}

		public SelectedPictureHolder(Context context) {
			super(context);
			mcontext = context;

			initUI();
		}

		/**
		 * Each item is sized like a grid cell, square at mpicWidth.
		 */
		private void initUI() {
			LayoutInflater inflater = (LayoutInflater) mcontext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.picture_holder, this);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					mpicWidth, mpicWidth);
			setLayoutParams(params); // 设置该holder的宽与高都是所设置缩略图的宽与高

			mpicIV = (ImageView) findViewById(R.id.pic_imageView);
			mdeleteIV = (ImageView) findViewById(R.id.delete_imageView);
			mdeleteIV.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					deleteSelected(mposition);

					mpicLL.removeView(SelectedPictureHolder.this);

					// 如果mpicLL已经没有子项，隐藏mpicHSV，并设置mpicGV的weight为4
					if (mpicLL.getChildCount() == 0) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0, 4);
						mpicGV.setLayoutParams(params);
						mpicHSV.setVisibility(View.GONE);
					}
				}
			});
		}

		/**
		 * Takes its bitmap from mselectedThumbs, so the position must already be selected.
		 */
		public void setPicture(int position) {
			mposition = position;
			Bitmap bm = mselectedThumbs.get(position);
			mpicIV.setImageBitmap(bm);
		}

		public int getPosition() {
			return mposition;
		}
	}

	/**
	 * Background job that decodes thumbnails for a list of cursor positions and puts them into the
	 * cache when it finishes.
	 */
	private class LoadBitmapAsyncTask extends
			AsyncTask<ArrayList<Integer>, Void, SparseArray<Bitmap>> {

		private int mtaskID; // 进行异步任务的ID

		public LoadBitmapAsyncTask(int taskID) {
			mtaskID = taskID;
		}

		@Override
		protected SparseArray<Bitmap> doInBackground(
				ArrayList<Integer>... params) {
			SparseArray<Bitmap> result = new SparseArray<Bitmap>(); // 最终导入的结果

			// Positions the cursor cannot move to, or rows without a DATA column, are left out of
			// the result. Those cells stay blank until a later load. The loads running in
			// parallel share the cursor, so each move and its read are made under its lock, and a
			// cancelled load stops there.
			for (Integer i : params[0]) {
				// The cursor is held only while the path is read; compression runs outside the
				// lock, so parallel loads can use the cursor in the meantime.
				String realPath = null;
				synchronized (SelectPictureActivity.this) {
					if (isCancelled())
						break;
					if (mpicCursor.moveToPosition(i)) {
						int index = mpicCursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						if (index != -1)
							realPath = mpicCursor.getString(index);
					}
				}
				if (realPath != null) {
					Bitmap bm = Utils.compressPicture(realPath, 384, 384); // 对图像进行压缩
					result.put(i, bm);
				}
			}

			return result;
		}

		/**
		 * Runs on the UI thread, so the cache and adapter are touched from one thread. Only loads
		 * that were not cancelled reach this point.
		 */
		@Override
		protected void onPostExecute(SparseArray<Bitmap> BmList) {
			int size = BmList.size();

			for (int i = 0; i < size; i++) {
				setThumbs(BmList.keyAt(i), BmList.valueAt(i));
			}

			madapter.notifyDataSetChanged();

			deleteTask(mtaskID); // 执行完任务后删除对应的任务
		}
	}
}
