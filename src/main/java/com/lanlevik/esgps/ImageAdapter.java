/*
 * Supplies grid cells that each show a label and an icon, taken by position from parallel arrays:
 * labels with either drawable resource ids or bitmaps, as chosen by the constructor. Each newly
 * inflated cell is sized from the screen, about half its width when there are at most four items
 * and about a third otherwise. A ViewHolder tag keeps each cell's child views, so recycled cells
 * skip the lookups.
 */
package com.lanlevik.esgps;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter extends BaseAdapter {
	private boolean bHorizontal;
	private Context context;
	/**
	 * Its length is the item count, so the icon array in use must be at least as long.
	 */
	private final String[] settingValues;
	private final int[] iconValues;
	private final Bitmap[] icons;
	private boolean useBitmap;

	@Override
	public int getCount() {
		return this.settingValues.length;
	}

	@Override
	public Object getItem(int position) {
		// Cells are identified only by position; no item object or id is exposed.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Resource-id variant: icons come from iconValues through setImageResource.
	 */
	public ImageAdapter(Context context, String[] settingValues,
			int[] iconValues, boolean bHorizontal) {
		this.context = context;
		this.settingValues = settingValues;
		this.iconValues = iconValues;
		this.bHorizontal = bHorizontal;
		this.useBitmap = false;
		this.icons = null;
	}

	/**
	 * Bitmap variant: icons come from the icons array through setImageBitmap.
	 */
	public ImageAdapter(Context context, String[] settingValues,
			Bitmap[] icons, boolean bHorizontal) {
		this.context = context;
		this.settingValues = settingValues;
		this.iconValues = null;
		this.bHorizontal = bHorizontal;
		this.useBitmap = true;
		this.icons = icons;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (this.bHorizontal)
				convertView = inflater.inflate(
						R.layout.grid_setting_h, null);
			else
				convertView = inflater.inflate(R.layout.grid_setting,
						null);
			// Calculate grid item's size
			convertView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			// The unconstrained measure gives the layout's natural height, used below as a floor
			// so a cell is never shorter than its content.
			int list_item_h = convertView.getMeasuredHeight();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager windowmanager = (WindowManager) this.context
					.getSystemService(Context.WINDOW_SERVICE);
			windowmanager.getDefaultDisplay().getMetrics(displayMetrics);

			// 95/200 of the screen width and the larger of 80/200 of its height and the content
			// height; e.g. a 1080 by 1920 pixel screen gives 513 by max(768, content).
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					displayMetrics.widthPixels * 95 / 200,
					Math.max(displayMetrics.heightPixels * 80 / 200,
							list_item_h));
			// The same with /300: 1080 by 1920 gives 342 by max(512, content), with integer
			// division truncating.
			AbsListView.LayoutParams layoutParams2 = new AbsListView.LayoutParams(
					displayMetrics.widthPixels * 95 / 300,
					Math.max(displayMetrics.heightPixels * 80 / 300,
							list_item_h));
			// Cell size depends on the total count, not on the position, so all cells in one grid
			// match.
			if (this.getCount() > 4)
				convertView.setLayoutParams(layoutParams2);
			else
				// if there are at most 4 items
				convertView.setLayoutParams(layoutParams);

			holder = new ViewHolder();
			holder.image = (ImageView) convertView
					.findViewById(R.id.grid_item_image);
			holder.text = (TextView) convertView
					.findViewById(R.id.grid_item_label);
			convertView.setTag(holder);
		} else {
			// Recycled cells already carry their size and holder; only the label and the icon
			// change below.
			holder = (ViewHolder) convertView.getTag();
		}
		holder.text.setText(this.settingValues[position]);
		if (useBitmap)
			holder.image.setImageBitmap(this.icons[position]);
		else
			holder.image.setImageResource(this.iconValues[position]);

		return convertView;
	}

	private class ViewHolder {
		TextView text;
		ImageView image;
	}

}
