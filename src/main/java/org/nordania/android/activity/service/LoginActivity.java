package org.nordania.android.activity.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import org.nordania.android.base.R;

/**
 * Login activity, when there are no stored credentials, asks the user to
 * go to the config page for NordaNia.
 *
 */
public class LoginActivity extends Activity {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);
    Button simpleButton = (Button) findViewById(R.id.simpleConfig);
    simpleButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("http://" + LoginActivity.this.getString(R.string.webservice) + "/devicesupport"));
        startActivity(openBrowserIntent);
        finish();
      }
    });
  }
}
