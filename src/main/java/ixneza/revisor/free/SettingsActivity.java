/*
 * Shows the app's preference screen and keeps each preference's summary text in step with its
 * stored value. onCreate loads the layout and caches the preference objects. onResume fills every
 * summary from the default shared preferences, then registers this activity as the change
 * listener, and onPause unregisters it. Two keys are gated by stored flags read through
 * AllListsFragment: enabling weight-product support, or leaving the simple scan mode, without the
 * flag opens a confirm dialog whose yes button calls BillingHelper.buyProduct, and the setting is
 * put back at once.
 */
package ixneza.revisor.free;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import app.audit.AllListsFragment;

import app.billing.BillingHelper;

public class SettingsActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * The same object as this; used as the Context for the dialog builder and for the flag reads.
	 */
	private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Created before any dialog can appear, because applyConfirmedChange relies on it.
        repository = new BillingHelper(this);
        addPreferencesFromResource(R.xml.preferences);
        // The casts below must match the preference types declared under these keys in
        // R.xml.preferences, or a ClassCastException is thrown here; a key that is absent leaves
        // its field null, and the first setSummary on it in onResume fails.
        final PreferenceGroup preferenceScreen = this.getPreferenceScreen();
        weightSupportPreference = (CheckBoxPreference) preferenceScreen.findPreference("support_of_weight_products");
        scanModePreference = (ListPreference) preferenceScreen.findPreference("scan_mode");
        codeOfWeightGoodPreference = (EditTextPreference) preferenceScreen.findPreference("code_of_weight_good");
        downloadDelimPreference = (EditTextPreference) preferenceScreen.findPreference("download_delim");
        uploadDelimPreference = (EditTextPreference) preferenceScreen.findPreference("upload_delim");
        prefixLengthPreference = (EditTextPreference) preferenceScreen.findPreference("prefix_length");
        lastChecksumLengthPreference = (EditTextPreference) preferenceScreen.findPreference("last_checksum_length");
        summaryPrefix = getString(R.string.pref_support_category_summary_prefix);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration at the end of onResume, so no change callbacks arrive while
        // the screen is not in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Summaries are rebuilt on every resume because changes made while paused reach no
        // listener. The defaults match those in onSharedPreferenceChanged: an empty code, comma
        // delimiters and lengths of "1".
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        codeOfWeightGoodPreference.setSummary(summaryPrefix + preferences.getString("code_of_weight_good", ""));
        downloadDelimPreference.setSummary(summaryPrefix + " " + preferences.getString("download_delim", ","));
        uploadDelimPreference.setSummary(summaryPrefix + " " + preferences.getString("upload_delim", ","));
        lastChecksumLengthPreference.setSummary(getString(R.string.last_checksum_length_summary)
                + "\n" + summaryPrefix + " " + preferences.getString("last_checksum_length", "1"));
        prefixLengthPreference.setSummary(getString(R.string.prefix_length_summary) + "\n"
                + summaryPrefix + " " + preferences.getString("prefix_length", "1"));
        updateScanModeSummary(preferences);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    private void updateScanModeSummary(SharedPreferences sharedPreferences) {
        // Only the value "dct_simple_mode" selects the simple-mode summary; any other value,
        // including unset, gets the dm-check one.
        String summary = getString(sharedPreferences.getString("scan_mode", "").equals("dct_simple_mode")
                ? R.string.pref_scan_mode_summary_simple_mode : R.string.pref_scan_mode_summary_dm_check_mode);
        scanModePreference.setSummary(summary);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case "support_of_weight_products":
                // The box is unchecked right after the dialog opens, not after the user answers,
                // since showing the dialog does not block. A yes answer only starts the purchase
                // and does not check the box again.
                if (weightSupportPreference.isChecked() && !AllListsFragment.readBooleanSetting(context, "mfqoiwhejbnmcbsi")) {
                    showConfirmDialog(getString(R.string.weitgoods_alert_message), "ixneza.revisor.weightgoods");
                    weightSupportPreference.setChecked(false);
                }
                return;
            case "scan_mode":
                updateScanModeSummary(sharedPreferences);
                // Any mode other than the simple one needs the flag. For example, picking a
                // dm-check value with the flag unset shows the dialog and resets the list to its
                // first entry, and the return skips the second summary update.
                if (!sharedPreferences.getString("scan_mode", "").equals("dct_simple_mode") && !AllListsFragment.readBooleanSetting(context, "mnwhqpnfmsbsiwoen")) {
                    showConfirmDialog(getString(R.string.dct_mode_alert_message), "ixneza.revisor.bc_adding");
                    // setValueIndex stores the value, so this listener may be called again for
                    // scan_mode with the reset value.
                    scanModePreference.setValueIndex(0);
                    return;
                }
                updateScanModeSummary(sharedPreferences);
                return;
            case "code_of_weight_good":
                codeOfWeightGoodPreference.setSummary(summaryPrefix + sharedPreferences.getString("code_of_weight_good", ""));
                return;
            case "download_delim":
                downloadDelimPreference.setSummary(summaryPrefix + " " + sharedPreferences.getString("download_delim", ","));
                return;
            case "upload_delim":
                uploadDelimPreference.setSummary(summaryPrefix + " " + sharedPreferences.getString("upload_delim", ","));
                return;
            case "prefix_length":
                // summary is declared in this case and reused by the next one, because all switch
                // cases share one scope.
                String summary = getString(R.string.prefix_length_summary) + "\n"
                        + summaryPrefix + " " + sharedPreferences.getString("prefix_length", "1");
                prefixLengthPreference.setSummary(summary);
                return;
            case "last_checksum_length":
                summary = getString(R.string.last_checksum_length_summary)
                        + "\n" + summaryPrefix + " " + sharedPreferences.getString("last_checksum_length", "1");
                lastChecksumLengthPreference.setSummary(summary);
        }
    }

    /**
     * Yes hands productId to the billing helper, and No only dismisses the dialog. Either way the
     * caller has already reverted the preference.
     */
    private void showConfirmDialog(String message, final String productId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setIcon(android.R.drawable.star_big_on);
        builder.setTitle(R.string.confirmLabelMessage);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, (dialog, which) ->
                applyConfirmedChange(productId, dialog, which));
        builder.setNegativeButton(android.R.string.no, (dialog, which) ->
                dismissDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Only productId is used here; the AlertDialog closes itself after a button click.
     */
    private void applyConfirmedChange(String productId, DialogInterface dialog, int which) {
        repository.buyProduct(productId);
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

	private CheckBoxPreference weightSupportPreference;
	private ListPreference scanModePreference;
	private EditTextPreference codeOfWeightGoodPreference;
	private EditTextPreference downloadDelimPreference;
	private EditTextPreference uploadDelimPreference;
	private EditTextPreference prefixLengthPreference;
	private EditTextPreference lastChecksumLengthPreference;
	/**
	 * Created in onCreate; each confirmed dialog starts a purchase through it.
	 */
	private BillingHelper repository;
	/**
	 * Loaded once in onCreate and placed before each shown value in the summaries.
	 */
	private String summaryPrefix;
}
