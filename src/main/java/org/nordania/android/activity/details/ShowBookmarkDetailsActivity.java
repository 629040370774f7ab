package org.nordania.android.activity.details;

import org.nordania.model.Bookmark;

// SKELETON: to be written (issue 4)
public class ShowBookmarkDetailsActivity extends AbstractPostDetailsActivity<Bookmark> {
}
