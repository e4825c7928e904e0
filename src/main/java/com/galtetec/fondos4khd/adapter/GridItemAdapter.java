/*
 * Feeds the wallpaper grid one cell per BGItem, loading each cell's thumbnail through the shared
 * ImageLoader. updateData swaps in a new list and redraws the grid.
 */
package com.galtetec.fondos4khd.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galtetec.fondos4khd.BGItem;
import com.galtetec.fondos4khd.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

//Una celda por fondo, con su miniatura
public class GridItemAdapter extends BaseAdapter {

	private Context mContext;
	private List<BGItem> mItems;
	private ImageLoader mImageLoader;

	public GridItemAdapter(Context context, List<BGItem> items, ImageLoader imageLoader) {
		mContext = context;
		mItems = items;
		mImageLoader = imageLoader;
	}

	//muestra la lista dada
	public void updateData(List<BGItem> items) {
		// The list is held by reference, not copied; notifyDataSetChanged makes the grid ask for
		// count and views again.
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public BGItem getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across updateData.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item, parent, false);
		}
		// The inflated root is cast to ImageView, so grid_item must be one; a recycled cell gets
		// its new thumbnail here.
		mImageLoader.displayImage(getItem(position).thumb, (ImageView) convertView);
		return convertView;
	}
}
