package org.nordania.android.service;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written (issue 5)
public class NordaniaService extends IntentService {
	public NordaniaService() {
		super("NordaniaService");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
	}
}
