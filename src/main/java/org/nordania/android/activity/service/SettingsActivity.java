/*
 * Shows the preference screen built from XML and keeps the summary of each edit-text or list
 * preference equal to its stored value. Summaries are set once at creation for every stored key
 * and again after each change through the registered listener. Change listeners veto bad input:
 * the import tag must be a valid tag name, and the bookmark and publication switches are each tied
 * to the other so both cannot be off. A rejected change shows a toast and returns false, which
 * leaves the old value stored.
 */
package org.nordania.android.activity.service;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.Map;

import org.nordania.android.base.R;
import org.nordania.android.utils.ModelUtils;

/**
 * The Activity for the Settings page.
 *
 */
public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
    // Registering here makes onSharedPreferenceChanged refresh a summary after any stored change.
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);

    // set summary of each preference
    for (final Map.Entry<String, ?> preference : sharedPreferences.getAll().entrySet()) {
      String prefKey = preference.getKey();
      setSummary(prefKey);
    }

    Preference importTagPref = findPreference("bookmark_import_tag");
    importTagPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        // Returning false rejects the new tag name, so the previously stored tag is kept.
        boolean valid = ModelUtils.isValidTagName((String) newValue);
        if (!valid) {
          Toast.makeText(SettingsActivity.this, R.string.invalid_tag, Toast.LENGTH_SHORT).show();
        }
        return valid;
      }
    });

    /* prevent disabling both resource types */
    Preference showBookmarks = findPreference("show_bookmarks");
    Preference showPublications = findPreference("show_publications");
    // Each listener receives the opposite preference so it can check that that one stays enabled.
    showBookmarks.setOnPreferenceChangeListener(new ShowResourcePerferenceListener(showPublications));
    showPublications.setOnPreferenceChangeListener(new ShowResourcePerferenceListener(showBookmarks));
  }

  /**
   * Sets the summary of a list or edit-text preference to its string value.
   *
   * @param prefKey the key of the preference.
   */
  protected void setSummary(final String prefKey) {
    Preference value = findPreference(prefKey);
    // Other preference types, such as check boxes, keep their summary unchanged.
    if (value instanceof EditTextPreference) {
      final EditTextPreference pref = (EditTextPreference) value;
      pref.setSummary(pref.getText());
    } else if (value instanceof ListPreference) {
      final ListPreference listPreference = (ListPreference) value;
      // The summary shows the display entry for the stored value, not the raw value: a value found
      // at index 2 shows entries[2].
      int selectedIndex = listPreference.findIndexOfValue(listPreference.getValue());
      listPreference.setSummary(listPreference.getEntries()[selectedIndex]);
    }
  }

  /* (non-Javadoc)
  * @see android.content.SharedPreferences.OnSharedPreferenceChangeListener#onSharedPreferenceChanged(android.content.SharedPreferences, java.lang.String)
  */
  public void onSharedPreferenceChanged(final SharedPreferences preferences, final String prefKey) {
    // Runs after the new value is stored, so setSummary reads the updated text or list value.
    setSummary(prefKey);
  }

  /**
   * Checks whether a resource selection preference may be disabled.
   *
   *
   */
  private class ShowResourcePerferenceListener implements Preference.OnPreferenceChangeListener {

    private final Preference otherResource;

    private ShowResourcePerferenceListener(final Preference otherPreference) {
      otherResource = otherPreference;
    }

    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
      boolean newBoolean = ((Boolean) newValue).booleanValue();
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
      // Turning a type on is always allowed, but turning it off is allowed only if the other type
      // is stored as on (default false). For example, switching show_bookmarks off while
      // show_publications is false gets rejected.
      boolean valid = newBoolean || prefs.getBoolean(otherResource.getKey(), false);
      if (!valid) {
        Toast.makeText(SettingsActivity.this, R.string.invalid_resources, Toast.LENGTH_SHORT).show();
      }
      return valid;
    }

  }

}
