package org.nordania.android.adapter.holder;

import android.widget.ImageView;

/**
 * Provides resource details which can potentially change.
 */
public class ResourceHolder {
	
	/**
	 * contains the intra hash of a resource
	 */
	public String intraHash;
	
	/**
	 * contains a visual clue for the content of a resource
	 */
	public ImageView image;
	
	/**
	 * marks if this cover has already been queried
	 */
	public boolean queryCover;
	
}
