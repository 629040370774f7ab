package org.nordania.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid that shows the posts of the shelf.
 */
public class ShelfView extends GridView {

	public ShelfView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
}
