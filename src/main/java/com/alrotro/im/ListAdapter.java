package com.alrotro.im;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list of items shown with one layout for each view type. Items are told apart by equals and,
 * when they are Comparable, kept in their natural order. The lists may be handed in from any
 * thread; they are applied on the main thread.
 */
public abstract class ListAdapter<T> extends BaseAdapter {

	public static class ViewHolder {
	}

	private Context mcontext;
	private int[] mlayouts;
	private ArrayList<T> mitems = new ArrayList<T>();
	private Handler mhandler = new Handler(Looper.getMainLooper());

	/**
	 * @param layouts the row layout of each view type, by type
	 */
	public ListAdapter(Context context, int... layouts) {
		mcontext = context;
		mlayouts = layouts;
	}

	public abstract ViewHolder onCreateViewHolder(View convertView);

	/**
	 * @param previous the item shown above, or null for the first
	 */
	public abstract void onBindViewHolder(ViewHolder holder, T item, T previous);

	@Override
	public int getCount() {
		return mitems.size();
	}

	@Override
	public T getItem(int position) {
		return mitems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mcontext).inflate(mlayouts[getItemViewType(position)], parent, false);
		}
		onBindViewHolder(onCreateViewHolder(convertView), getItem(position),
				position > 0 ? getItem(position - 1) : null);
		return convertView;
	}

	/**
	 * Adds the items, replacing those already held: a part of the list may be handed in.
	 */
	public void setItems(List<T> items) {
		apply(items, true, false);
	}

	/**
	 * Replaces the items already held; the others are ignored.
	 */
	public void updateItems(List<T> items) {
		apply(items, false, false);
	}

	public void removeItems(List<T> items) {
		apply(items, false, true);
	}

	private void apply(List<T> items, final boolean add, final boolean remove) {
		final ArrayList<T> copy = new ArrayList<T>(items);
		Runnable r = new Runnable() {
			@Override
			public void run() {
				for (T item : copy) {
					int index = mitems.indexOf(item);
					if (index < 0) {
						if (add) {
							mitems.add(item);
						}
					} else if (remove) {
						mitems.remove(index);
					} else {
						mitems.set(index, item);
					}
				}
				sort();
				notifyDataSetChanged();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			mhandler.post(r);
		}
	}

	@SuppressWarnings("unchecked")
	private void sort() {
		if (mitems.isEmpty() || !(mitems.get(0) instanceof Comparable)) {
			return;
		}
		Collections.sort(mitems, new Comparator<T>() {
			@Override
			public int compare(T lhs, T rhs) {
				return ((Comparable<Object>) lhs).compareTo(rhs);
			}
		});
	}
}
