/*
 * Loads the general preferences always, and the keep-signed-in screen only when a member is signed
 * in. One change listener clears NoQ's held stores. The other writes or clears the saved email and
 * PIN in the default SharedPreferences. Both listeners return true, so every change is stored.
 */
package au.com.mivonix.franchise;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import au.com.mivonix.franchise.webservices.objects.AppMember;

/**
 * Search radius and number of results for the store search; for a signed-in member, keep signed
 * in, which saves the member's email and PIN for NoQActivity.onResume.
 */
public class UserPreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.noq_preferences);

		final NoQ noq = (NoQ) getApplication();
		// A new radius or result count drops the held stores, so the next search uses it.
		Preference.OnPreferenceChangeListener dropStores = new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				noq.setStores(null);
				// Returning true lets the preference store the new value after the stores are
				// dropped.
				return true;
			}
		};
		findPreference(NoQ.PREFS_KEY_SEARCH_RADIUS).setOnPreferenceChangeListener(dropStores);
		findPreference(NoQ.PREFS_KEY_MAX_STORE_RESULTS).setOnPreferenceChangeListener(dropStores);
		if (noq.isLoggedIn()) {
			addPreferencesFromResource(R.xml.preferences_loggedin);
			findPreference("keep_signed_in").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// newValue is the preference's new state, so keep_signed_in must hold a
					// boolean, such as a check box preference.
					boolean keep = (Boolean) newValue;
					AppMember member = noq.getAuthenticateUserResponse().getMember();
					PreferenceManager.getDefaultSharedPreferences(UserPreferencesActivity.this).edit()
							.putString("keep_signedin_user", keep ? member.getEmail() : null)
							.putString("keep_signedin_pin", keep ? member.getPin() : null)
							.commit();
					return true;
				}
			});
		}
	}
}
