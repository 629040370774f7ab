/*
 * Opens SettingsActivity the way a user does, through item 1 of the shelf's More dialog, after
 * storing credentials and one publication, so the shelf stays alive beside the settings screen.
 * Preference changes are applied through change, which calls the preference's change listener and
 * stores a checkbox value only when the listener accepts it. The tests check list summaries, that
 * hiding bookmarks hides the shelf's switcher and moves the shelf to publications, and that an
 * import tag with a space or hiding both types is refused with a toast.
 */
package org.nordania.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordania.android.activity.PostShelfActivity;
import org.nordania.android.activity.service.SettingsActivity;
import org.nordania.android.base.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen opened from More, its summaries, its two refusals, and the shelf's
 * switcher following the show settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private PostShelfActivity shelf;
	private SettingsActivity settings;

	@Before
	public void openSettingsFromMore() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString("username", "alice").putString("api_key", "alice-key").commit();
		// One publication with no tags, so the shelf shows exactly one cell once it falls back to
		// publications.
		ProviderTest.store(ProviderTest.publication("Graphs", "Doe, Jane"), "");
		this.shelf = Robolectric.buildActivity(PostShelfActivity.class).setup().get();
		this.shelf.findViewById(R.id.more_button).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Built from the intent the shelf started, so the settings screen receives what the More
		// item sent.
		this.settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(this.shelf).getNextStartedActivity()).setup().get();
	}

	/** changes a preference as a click on it does: only an accepted value is stored */
	private static boolean change(final Preference preference, final Object value) {
		// Calling the listener directly bypasses the preference's own storing; setChecked then
		// stores the value, so a refused change leaves the checkbox as it was.
		final boolean accepted = preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
		if (accepted && preference instanceof CheckBoxPreference) {
			((CheckBoxPreference) preference).setChecked((Boolean) value);
		}
		return accepted;
	}

	@Test
	public void summariesAndTheShelfFollowTheShowSettings() {
		assertEquals("alice", this.settings.findPreference("username").getSummary());
		assertEquals("Last change wins", this.settings.findPreference("sync_conflict_resolution_strategy").getSummary());
		final ListPreference direction = (ListPreference) this.settings.findPreference("sync_direction");
		assertEquals("Both ways", direction.getSummary());
		// Setting the value must refresh the summary to the entry label of the new value.
		direction.setValue("server_to_client");
		assertEquals("Server to phone", direction.getSummary());

		final View switcher = this.shelf.findViewById(R.id.resource_switcher_container);
		assertEquals(View.VISIBLE, switcher.getVisibility());
		// No lifecycle call on the shelf comes between this change and the checks, so the
		// switcher, the selected radio button and the grid have to update while the shelf stays
		// resumed.
		assertTrue(change(this.settings.findPreference("show_bookmarks"), false));
		assertEquals(View.GONE, switcher.getVisibility());
		assertTrue(((RadioButton) ((RadioGroup) this.shelf.findViewById(R.id.resourceswitcher)).getChildAt(1)).isChecked());
		assertEquals(1, ((android.widget.GridView) this.shelf.findViewById(R.id.grid_shelfview)).getAdapter().getCount());
		assertTrue(change(this.settings.findPreference("show_bookmarks"), true));
		assertEquals(View.VISIBLE, switcher.getVisibility());
	}

	@Test
	public void refusesAnImportTagWithASpaceAndHidingBothTypes() {
		final Preference importTag = this.settings.findPreference("bookmark_import_tag");
		assertFalse(change(importTag, "my tag"));
		assertEquals("A tag must not contain spaces.", ShadowToast.getTextOfLatestToast());
		assertTrue(change(importTag, "imported"));

		assertTrue(change(this.settings.findPreference("show_bookmarks"), false));
		// With bookmarks already hidden, hiding publications too would leave nothing to show, so
		// the change is refused and the checkbox stays checked.
		assertFalse(change(this.settings.findPreference("show_publications"), false));
		assertEquals("At least one type of posts must be shown.", ShadowToast.getTextOfLatestToast());
		assertTrue(((CheckBoxPreference) this.settings.findPreference("show_publications")).isChecked());
	}
}
