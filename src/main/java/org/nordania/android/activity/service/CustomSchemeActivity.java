package org.nordania.android.activity.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.base.R;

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
          // apiKey or username is different, store the new credentials; one that the link
          // leaves out stays as it is
          final SharedPreferences.Editor editor = prefs.edit();
          if (username != null) {
            editor.putString("username", username);
          }
          if (apiKey != null) {
            editor.putString("api_key", apiKey);
          }
          if (oldUsername != null || oldApiKey != null) {
            // any app or page can open this link, so stored credentials are replaced only
            // when the user agrees
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.replace_account, username != null ? username : oldUsername))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                  public void onClick(final DialogInterface dialog, final int which) {
                    editor.commit();
                    startActivity(new Intent(CustomSchemeActivity.this, PostShelfActivity.class)
                            .putExtra("org.nordania.android.ASK_FOR_SYNC", true));
                  }
                })
                .setNegativeButton(R.string.no, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                  public void onDismiss(final DialogInterface dialog) {
                    finish();
                  }
                })
                .show();
            return;
          }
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
