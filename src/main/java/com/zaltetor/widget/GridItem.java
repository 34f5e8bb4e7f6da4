/*
 * Grid cell for choosing a passenger that inflates its layout into itself and implements
 * Checkable, so the checked flag controls the selection look: a background drawable plus a
 * selection icon.
 */
package com.zaltetor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaltetor.client.book.R;

public class GridItem extends RelativeLayout implements Checkable {
	private TextView nameView;
	private TextView typeView;
	private TextView numberView;
	private ImageButton editButton;
	private ImageView icon = null;
	private ImageView selectIcon = null;
	private Context context;
	// 是否被选中
	private boolean checked;

	public GridItem(Context context, AttributeSet attr) {
		// Delegates to the three-argument constructor with a default style attribute of 0.
		this(context, attr, 0);
	}

	public GridItem(Context context, AttributeSet attr, int defStyleAttr) {
		super(context, attr, defStyleAttr);
		this.context = context;
		View view = LayoutInflater.from(this.context).inflate(R.layout.part_choose_passenger, this);
		nameView = (TextView) view.findViewById(R.id.tv_name);
		typeView = (TextView) view.findViewById(R.id.tv_type);
		numberView = (TextView) view.findViewById(R.id.tv_number);
		editButton = (ImageButton) view.findViewById(R.id.ib_edit);
		// The selection icon is found by resolving the id name "select" at run time rather than
		// through R.id.
		selectIcon = (ImageView) findViewById(getResources().getIdentifier("select", "id", context.getPackageName()));

	}

	@Override
	public void setChecked(boolean checked) {
		this.checked = checked;
		// A checked item gets the background drawable, and an unchecked item has its background
		// cleared entirely.
		setBackgroundDrawable(checked ? getResources().getDrawable(R.drawable.background) : null);
		selectIcon.setVisibility(checked ? View.VISIBLE : View.GONE);
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		// Goes through setChecked so that the flag, background and icon always change together.
		setChecked(!checked);
	}

}
