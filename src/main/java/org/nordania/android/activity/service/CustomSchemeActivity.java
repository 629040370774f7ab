package org.nordania.android.activity.service;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.nordania.android.activity.PostShelfActivity;

/**
 * Activity used to parse the custom scheme for login config:
 * host "settings" with the query parameters username and apiKey.
 */
public class CustomSchemeActivity extends Activity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    final Uri data = intent.getData();
    if (data != null) {
      String host = data.getHost();
      if ("settings".equals(host)) {
        String username = data.getQueryParameter("username");
        String apiKey = data.getQueryParameter("apiKey");

        // read shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oldUsername = prefs.getString("username", null);
        String oldApiKey = prefs.getString("api_key", null);
        if ((apiKey != null && !apiKey.equals(oldApiKey)) ||
                (username != null && !username.equals(oldUsername))) {
          // apiKey or username is different, store the new credentials
          final SharedPreferences.Editor editor = prefs.edit();
          editor.putString("username", username);
          editor.putString("api_key", apiKey);
          editor.commit();
        }

        Intent startMainView = new Intent(this, PostShelfActivity.class);
        startMainView.putExtra("org.nordania.android.ASK_FOR_SYNC", true);
        startActivity(startMainView);
        finish();
      }
    }
  }
}
