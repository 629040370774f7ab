package org.nordania.android;

import static org.junit.Assert.assertEquals;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.service.LoginActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void login() {
		final LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("Sign in", ((Button) a.findViewById(org.nordania.android.base.R.id.simpleConfig)).getText().toString());
	}
}
