/*
 * Inflates the tab layout into itself and shows a label with an icon; setIcon swaps between the
 * normal and selected drawables, so the owner must call it whenever the tab's pressed state
 * changes.
 */
package com.dralario.brand;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.quatatec.ui.R;

/**
 * A tab item with a label and an icon that changes when the tab is pressed.
 */
public class ViewTab extends RelativeLayout
{
	private ImageView mIcon;
	private TextView mText;
	private Drawable mDrawable, mDrawableSelected;

	public ViewTab(Context context, Drawable d, Drawable selected, String text)
	{
		super(context);
		// Passing this as the root attaches the layout's views as children, so the findViewById
		// calls below find them.
		inflate(context, R.layout.tab, this);
		
		mIcon = (ImageView) findViewById(R.id.imgTab);
		mText = (TextView) findViewById(R.id.textTab);
		mIcon.setImageDrawable(d);
		mText.setText(text);
		mDrawable = d;
		mDrawableSelected = selected;
		
	}

	
	/**
	 * Both drawables are kept from construction; passing false restores the icon shown initially.
	 */
	public void setIcon(boolean pressed)
	{
		if (pressed)
			mIcon.setImageDrawable(this.mDrawableSelected);
		else
			mIcon.setImageDrawable(this.mDrawable);
	}
}
