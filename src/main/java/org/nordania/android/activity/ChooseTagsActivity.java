package org.nordania.android.activity;

import android.app.Activity;

// SKELETON: to be written (issue 3)
public class ChooseTagsActivity extends Activity {
}
