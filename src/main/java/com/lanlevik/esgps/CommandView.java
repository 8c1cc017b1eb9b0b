package com.lanlevik.esgps;

import android.content.Context;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A button of MainActivity's bottom bar: the image above its text. Callers change both through
 * the public views.
 */
public class CommandView extends LinearLayout {
	public ImageView imageView;
	public TextView textView;

	public CommandView(Context context, int icon, String text) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		imageView = new ImageView(context);
		imageView.setImageResource(icon);
		addView(imageView);
		textView = new TextView(context);
		textView.setText(text);
		textView.setGravity(Gravity.CENTER);
		addView(textView);
	}
}
