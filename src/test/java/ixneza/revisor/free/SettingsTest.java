/*
 * Robolectric tests of the settings screen, opened through the intent that the main or list screen
 * starts from its menu. They check that summaries show stored values and follow later changes, and
 * that two gated options revert and offer a purchase unless their flag preference is set. They
 * also check that ListActivity picks up a changed setting after it resumes. Values are written
 * through the default SharedPreferences, the same store the screen reads.
 */
package ixneza.revisor.free;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.audit.AuditDatabase;
import app.audit.SoundPlayer;
import app.audit.StringTriple;
import ixneza.revisor.free.activities.ListActivity;
import ixneza.revisor.free.activities.MainActivity;

import static ixneza.revisor.free.TestSupport.clickButton;
import static ixneza.revisor.free.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void prepare() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
    }

    /** Opens the settings from the main screen's menu, as the app does. */
    private SettingsActivity open() {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Builds the settings activity from the intent MainActivity actually started, so it gets
        // whatever extras the app passes.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return settings;
    }

    private String summary(SettingsActivity settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    @Test
    public void summariesShowTheStoredValuesAndFollowChanges() {
        // Stored before the screen opens, so the first summaries come from stored values.
        prefs.edit().putString("download_delim", ";").putString("prefix_length", "3").commit();
        SettingsActivity settings = open();
        String prefix = settings.getString(R.string.pref_support_category_summary_prefix);
        // Delimiter summaries put a space between the prefix text and the value.
        assertEquals(prefix + " ;", summary(settings, "download_delim"));
        // The prefix_length summary has its description, a line break, and then the stored value.
        assertEquals(settings.getString(R.string.prefix_length_summary) + "\n" + prefix + " 3", summary(settings, "prefix_length"));
        // With no stored scan mode, the summary describes dm_check_mode.
        assertEquals(settings.getString(R.string.pref_scan_mode_summary_dm_check_mode), summary(settings, "scan_mode"));
        prefs.edit().putBoolean("mnwhqpnfmsbsiwoen", true).commit();
        ((ListPreference) settings.findPreference("scan_mode")).setValue("dct_simple_mode");
        // These values are changed through the editor, not the screen; the summaries still follow,
        // so the screen reacts to preference changes.
        prefs.edit().putString("upload_delim", "|").putString("code_of_weight_good", "5")
                .putString("last_checksum_length", "0").commit();
        assertEquals(settings.getString(R.string.pref_scan_mode_summary_simple_mode), summary(settings, "scan_mode"));
        assertEquals(prefix + " |", summary(settings, "upload_delim"));
        // Unlike the delimiters, this summary has no space before the value.
        assertEquals(prefix + "5", summary(settings, "code_of_weight_good"));
        assertEquals(settings.getString(R.string.last_checksum_length_summary) + "\n" + prefix + " 0", summary(settings, "last_checksum_length"));
    }

    @Test
    public void gatedOptionsWithoutTheirFlagRevertAndOfferThePurchase() {
        SettingsActivity settings = open();
        CheckBoxPreference weight = (CheckBoxPreference) settings.findPreference("support_of_weight_products");
        // Without its flag, checking weight support is undone at once and an alert explains why.
        weight.setChecked(true);
        assertFalse(weight.isChecked());
        assertEquals(settings.getString(R.string.weitgoods_alert_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Accepting the offer only reports that purchase is unavailable; the flag stays false.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.purchase_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.getBoolean("mfqoiwhejbnmcbsi", false));

        ListPreference scanMode = (ListPreference) settings.findPreference("scan_mode");
        // Switching to dct_simple_mode is allowed. Switching back to dm_check_mode without the
        // flag is refused, so the stored value stays dct_simple_mode and an offer dialog appears.
        scanMode.setValue("dct_simple_mode");
        // Toasts are cleared between the two changes, so the count below covers only the refused
        // change.
        ShadowToast.reset();
        scanMode.setValue("dm_check_mode");
        assertEquals("dct_simple_mode", prefs.getString("scan_mode", ""));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.dct_mode_alert_message), shadowOf(offer).getMessage());
        // Declining closes the dialog and shows no toast.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offer.isShowing());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void withTheFlagSetTheOptionsStayOn() {
        // With both flags set before opening, neither change is reverted and both reach the stored
        // preferences.
        prefs.edit().putBoolean("mfqoiwhejbnmcbsi", true).putBoolean("mnwhqpnfmsbsiwoen", true).commit();
        SettingsActivity settings = open();
        ((CheckBoxPreference) settings.findPreference("support_of_weight_products")).setChecked(true);
        ((ListPreference) settings.findPreference("scan_mode")).setValue("dm_check_mode");
        assertTrue(prefs.getBoolean("support_of_weight_products", false));
        assertEquals("dm_check_mode", prefs.getString("scan_mode", ""));
    }

    @Test
    public void everySettingTheAppReadsIsHereAndTheListScreenFollowsIt() {
        AuditDatabase db = new AuditDatabase(main);
        // Conflict algorithm 5 is SQLiteDatabase.CONFLICT_REPLACE.
        db.insertBaseItem(new StringTriple("111", "Bread", ""), db.getWritableDatabase(), 5);
        // createInventory and createList return collections whose first element carries the new
        // row's id.
        long inventId = ((data.GroupData) db.createInventory("Store").valueAt(0)).id;
        long listId = ((app.audit.WordRecord) db.createList("Shelf", inventId).valueAt(0)).id;
        org.robolectric.android.controller.ActivityController<ListActivity> screen = Robolectric.buildActivity(ListActivity.class,
                new android.content.Intent(main, ListActivity.class).putExtra("List_ID", listId)).setup();
        ListActivity list = screen.get();
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        // This time settings are opened from the list screen's menu.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        for (String key : new String[]{"scroll_to_scanned", "smooth_scroll_to_scanned", "sound_on_success_scan", "sound_on_item_not_in_list",
                "use_external_bcs", "add_absent_items", "double_barcode", "amount_input", "amount_for_all"}) {
            // Each key the list screen reads must be present and must be a checkbox; any other
            // preference type would fail the cast.
            assertNotNull(key, (CheckBoxPreference) settings.findPreference(key));
        }
        ((CheckBoxPreference) settings.findPreference("sound_on_success_scan")).setChecked(false);
        // Pausing and resuming lets the list screen read the turned-off success sound.
        screen.pause().resume();
        // Key presses for 1, 1, 1 and Enter enter barcode 111, which is in the base.
        for (int key : new int[]{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER}) {
            list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        // SoundPlayer keeps its pool in a static field, read here by reflection.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        // No door_bell playback is recorded with the success sound off, though the scan itself
        // went through, as the single list item shows.
        assertEquals(0, shadowOf(pool).getResourcePlaybacks(R.raw.door_bell).size());
        assertEquals(1, db.getListItems(listId).size());
    }
}
