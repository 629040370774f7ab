package org.nordania.android.activity.details;

import android.app.Activity;

import org.nordania.model.Resource;

// SKELETON: to be written (issue 4)
public abstract class AbstractPostDetailsActivity<R extends Resource> extends Activity {
}
