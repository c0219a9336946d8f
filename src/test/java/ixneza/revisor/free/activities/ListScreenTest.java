/*
 * Drives the list screen, ListActivity, end to end. prepare seeds an inventory "Store" with the
 * lists "Other" and "Shelf" and three base items. open starts Shelf from the main screen's
 * expandable list and keeps the ActivityController so that tests can pause, resume and deliver
 * intents. Input reaches the screen as hardware key events, an NFC tag intent, camera preview
 * frames carrying a QR code, an external scanner's result, typed dialog text and an amount sheet.
 * Assertions read rows between the list's header and footer, toasts, dialogs, sounds counted on
 * SoundPlayer's static pool, and the database through a second AuditDatabase. Default shared
 * preferences switch the scan behaviour between steps.
 */
package ixneza.revisor.free.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.SoundPool;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.audit.AuditDatabase;
import app.audit.ListItem;
import app.audit.SoundPlayer;
import app.audit.StringTriple;
import app.audit.WordRecord;
import data.GroupData;
import ixneza.revisor.free.R;
import ixneza.revisor.free.SettingsActivity;

import static ixneza.revisor.free.TestSupport.find;
import static ixneza.revisor.free.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {
    /**
     * Rebuilt by open so that the main screen shows lists and items written after prepare.
     */
    private MainActivity main;
    private SharedPreferences prefs;
    private AuditDatabase db;
    /**
     * Id of Shelf, the list that open starts.
     */
    private long listId;
    private ActivityController<ListActivity> controller;
    private ListActivity activity;

    @Before
    public void prepare() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        prefs = PreferenceManager.getDefaultSharedPreferences(main);
        db = new AuditDatabase(main);
        long inventId = ((GroupData) db.createInventory("Store").valueAt(0)).id;
        // "Other" makes a rename to that name collide. It is also the one list left under the
        // inventory after Shelf is deleted.
        db.createList("Other", inventId);
        listId = ((WordRecord) db.createList("Shelf", inventId).valueAt(0)).id;
        SQLiteDatabase sql = db.getWritableDatabase();
        db.insertBaseItem(new StringTriple("111", "Bread", "500 g"), sql, SQLiteDatabase.CONFLICT_REPLACE);
        db.insertBaseItem(new StringTriple("123456", "Cheese", "kg"), sql, SQLiteDatabase.CONFLICT_REPLACE);
        // "04A2FF" equals the hex string of the mock NFC tag's id bytes, so the tag scan finds
        // this item.
        db.insertBaseItem(new StringTriple("04A2FF", "Tagged", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Opens the list from the main screen, as a tap on it does. */
    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ExpandableListView lists = find(main.findViewById(R.id.lists_container), ExpandableListView.class);
        // Clicks flat position 2 with listId as the row id, as the expandable list reports a child
        // tap.
        lists.performItemClick(null, 2, listId);
        controller = Robolectric.buildActivity(ListActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        idle();
    }

    private ListView listView() {
        return activity.findViewById(R.id.list_view);
    }

    /** The list's rows as "code xquantity". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Skips header and footer views so that only ListItem rows are read.
        for (int i = listView().getHeaderViewsCount(); i < listView().getCount() - listView().getFooterViewsCount(); i++) {
            ListItem item = (ListItem) listView().getItemAtPosition(i);
            rows.add(item.code + " x" + item.quantity);
        }
        return rows;
    }

    private View row(int index) {
        // The adapter puts one header before the items, hence index + 1.
        return listView().getAdapter().getView(index + 1, null, listView());
    }

    private void keys(String code) {
        for (char c : code.toCharArray()) {
            // Each character maps to its KEYCODE_ name, which covers digits and capital letters.
            // The down and up events are followed by a single Enter down that ends the code.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + c)));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.keyCodeFromString("KEYCODE_" + c)));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private int played(int sound) {
        // The pool is a static field, read reflectively. It is null while the screen is paused.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        return shadowOf(pool).getResourcePlaybacks(sound).size();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String latestTitle() {
        return ((TextView) latest().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void typeAndConfirm(String text) {
        find(latest().getWindow().getDecorView(), EditText.class).setText(text);
        ok(latest());
    }

    private void setAmount(String barcode, int amount) {
        // Writes the item straight into Shelf before the screen opens, with no scan, sound or
        // limit check.
        db.addScannedItem(db.getWritableDatabase(), barcode, listId, amount);
    }

    @Test
    public void keysOfAHardwareScannerAddTheItemAndRaiseItsQuantity() {
        open();
        keys("111");
        // A repeat scan raises the quantity instead of adding a row. The title and header show the
        // list name with the total quantity in parentheses.
        assertEquals(Arrays.asList("111 x1"), rows());
        keys("111");
        assertEquals(Arrays.asList("111 x2"), rows());
        assertEquals("Shelf (2)", activity.getTitle().toString());
        assertEquals("Shelf (2)", ((TextView) activity.findViewById(R.id.inventory_list_header_txt_view_inventory_list_name)).getText().toString());
        assertEquals(2, played(R.raw.door_bell));
        // A space followed by Enter adds nothing and plays no further bell.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(2, played(R.raw.door_bell));
    }

    @Test
    public void anNfcTagIdIsScannedAsItsHexString() {
        open();
        // The id bytes 04, A2 and FF become "04A2FF": two uppercase hex digits per byte, keeping
        // the leading zero.
        Tag tag = Tag.createMockTag(new byte[]{4, (byte) 0xA2, (byte) 0xFF}, new int[0], new Bundle[0], 0L);
        // the system pauses the screen before it hands over the tag's intent
        controller.pause().newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)).resume();
        idle();
        assertEquals(Arrays.asList("04A2FF x1"), rows());
    }

    private byte[] frameWithQrCode(String text, int width, int height) throws Exception {
        // The QR code side is half the frame height and is centred. For a 640x480 frame the code
        // is 240 square, at left 200 and top 120.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        // Width*height luminance bytes followed by half as many chroma bytes, the 4:2:0 layout of
        // preview frames. Everything starts white (255).
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Only the luminance plane is written, row-major: dark modules become 0.
                frame[(top + y) * width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void theCameraDecodesFramesIgnoringARepeatWithin750Ms() throws Exception {
        open();
        // The camera permission and a registered camera 0 are both needed before the camera menu
        // shows the scanner.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        menu(R.id.menu_camera);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_container).getVisibility());
        // The scanner view's camera is read reflectively so that frames can be fed to its preview
        // callback.
        Camera camera = ReflectionHelpers.getField(activity.findViewById(R.id.scanner_view), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] frame = frameWithQrCode("111", size.width, size.height);
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        assertEquals(Arrays.asList("111 x1"), rows());
        // The same code again with no time passed is ignored. After the clock moves 800 ms, beyond
        // the 750 ms window, it counts again.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        assertEquals(Arrays.asList("111 x1"), rows());
        ShadowSystemClock.advanceBy(Duration.ofMillis(800));
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        assertEquals(Arrays.asList("111 x2"), rows());
        // the camera is given back while the screen is paused and opened again on resume
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        camera = ReflectionHelpers.getField(activity.findViewById(R.id.scanner_view), "camera");
        assertFalse(shadowOf(camera).isReleased());
        menu(R.id.menu_camera);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_container).getVisibility());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void theCameraWithoutPermissionAsksAndARefusalIsToasted() {
        open();
        // Without the permission the container stays hidden. The denial is delivered by calling
        // the result callback directly, and the screen answers with the camera permission toast.
        menu(R.id.menu_camera);
        assertEquals(View.GONE, activity.findViewById(R.id.camera_container).getVisibility());
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.need_permission_camera), toast());
    }

    @Test
    public void theExternalScannerAppsResultIsScannedOrItsInstallOffered() {
        // With this preference the camera menu starts the external scanner's SCAN intent instead
        // of the built-in camera.
        prefs.edit().putBoolean("use_external_bcs", true).commit();
        open();
        menu(R.id.menu_camera);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", request.getAction());
        // the result comes back after pause and stop, before resume
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(request, -1, new Intent().putExtra("SCAN_RESULT", "111"));
        controller.resume();
        idle();
        assertEquals(Arrays.asList("111 x1"), rows());
        // Once checkActivities is on, a start with no matching activity fails, so the second
        // request cannot reach a scanner app and the install dialog appears.
        shadowOf(activity.getApplication()).checkActivities(true);
        menu(R.id.menu_camera);
        assertEquals(activity.getString(R.string.install_scanner_dialog_title), latestTitle());
    }

    @Test
    public void theFootersAddButtonTakesATypedCodeByOkAndByDone() {
        open();
        activity.findViewById(R.id.btn_add_item).performClick();
        typeAndConfirm("111");
        activity.findViewById(R.id.btn_add_item).performClick();
        EditText text = find(latest().getWindow().getDecorView(), EditText.class);
        text.setText("111");
        // 6 is IME_ACTION_DONE, so the keyboard's Done button adds the code just as OK does, and
        // 111 ends at x2.
        text.onEditorAction(6);
        idle();
        assertEquals(Arrays.asList("111 x2"), rows());
    }

    @Test
    public void aCodeNotInTheBaseIsRefusedAddedOrOfferedForTheBase() {
        open();
        // An unknown code gives a toast, a dialog and the sharp bell. While that dialog is
        // showing, a known code only rings the bell again and adds no row.
        keys("999");
        assertEquals(activity.getString(R.string.items_not_found) + ": 999", toast());
        AlertDialog notFound = latest();
        assertTrue(notFound.isShowing());
        assertEquals(1, played(R.raw.sharp_clock_bell));
        keys("111");
        assertEquals(2, played(R.raw.sharp_clock_bell));
        assertTrue(rows().isEmpty());
        ok(notFound);

        // With absent items allowed in dct_simple_mode, the unknown 888 is added to the list
        // directly.
        prefs.edit().putBoolean("add_absent_items", true).putString("scan_mode", "dct_simple_mode").commit();
        keys("888");
        assertEquals(Arrays.asList("888 x1"), rows());

        // In dm_check_mode the unknown code is refused again. Once mnwhqpnfmsbsiwoen is set, the
        // next scan opens the add dialog, and saving it stores Jam in the base and appends 777
        // after 888.
        prefs.edit().putString("scan_mode", "dm_check_mode").commit();
        keys("777");
        assertEquals(activity.getString(R.string.items_not_found) + ": 777", toast());
        ok(latest());
        prefs.edit().putBoolean("mnwhqpnfmsbsiwoen", true).commit();
        keys("777");
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.edit_item_name)).setText("Jam");
        add.findViewById(R.id.dialog_btn_ok).performClick();
        idle();
        assertEquals("Jam", db.findBaseItem(db.getReadableDatabase(), "777")[0]);
        assertEquals(Arrays.asList("888 x1", "777 x1"), rows());
    }

    private DialogFragment amountSheet() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InputAmountBottomSheet");
    }

    private void press(int... ids) {
        for (int id : ids) {
            // Each id is clicked on the sheet's view, which is looked up by its fragment tag on
            // every press.
            amountSheet().getView().findViewById(id).performClick();
        }
        idle();
    }

    @Test
    public void theAmountSheetTakesDigitsBackspaceCancelAndConfirm() {
        prefs.edit().putBoolean("amount_input", true).commit();
        open();
        keys("111");
        // Pressing 5, 2 and 7 and then backspace leaves 52. Cancel adds nothing, and 3 followed by
        // confirm adds 111 x3.
        press(R.id.button_5, R.id.button_2, R.id.button_7, R.id.button_backspace);
        assertEquals("52", ((EditText) amountSheet().getView().findViewById(R.id.edit_amount)).getText().toString());
        press(R.id.button_cancel);
        assertTrue(rows().isEmpty());
        keys("111");
        press(R.id.button_3, R.id.button_confirm);
        assertEquals(Arrays.asList("111 x3"), rows());
        // An unknown code gets no sheet unless amount_for_all is set.
        keys("999");
        assertNull(amountSheet());
        ok(latest());
        prefs.edit().putBoolean("amount_for_all", true).commit();
        keys("999");
        assertNotNull(amountSheet());
    }

    private SettingsActivity settings() {
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        // Opens settings from the main screen's menu, as a user would. The prefix list weight test
        // calls this twice to check the saved value.
        return Robolectric.buildActivity(SettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void weightBarcodesCountTheirWeightDigitsUnderThePrefixesSetInSettings() {
        db.insertBaseItem(new StringTriple("123123", "Ham", "kg"), db.getWritableDatabase(), SQLiteDatabase.CONFLICT_REPLACE);
        db.insertBaseItem(new StringTriple("987654", "Fish", "kg"), db.getWritableDatabase(), SQLiteDatabase.CONFLICT_REPLACE);
        SettingsActivity settings = settings();
        EditTextPreference prefixes = (EditTextPreference) settings.findPreference("prefix_list_weight_good");
        ListView entries = settings.getListView();
        // Clicking the preference's row shows its dialog, which the test then confirms with the
        // new prefixes.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItemAtPosition(i) == prefixes) {
                entries.performItemClick(null, i, 0);
            }
        }
        prefixes.getEditText().setText("22, 23");
        ((android.app.AlertDialog) prefixes.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A fresh settings screen reads the saved prefixes back.
        assertEquals("22, 23", ((EditTextPreference) settings().findPreference("prefix_list_weight_good")).getText());

        prefs.edit().putBoolean("support_of_weight_products", true).commit();
        open();
        keys("2312312300057");
        // Weight support alone still reports the code as not found. Once the two further flags are
        // set, the codes are counted.
        assertEquals(activity.getString(R.string.items_not_found) + ": 2312312300057", toast());
        ok(latest());
        prefs.edit().putBoolean("mfqoiwhejbnmcbsi", true).putBoolean("jncnwonoiqmwefjncjwe", true).commit();
        keys("2312312300057");
        keys("2298765400250");
        // Traced from the asserted rows, 23 123123 0005 7 counts Ham as 5, and 22 987654 0025 0
        // counts Fish as 25.
        assertEquals(Arrays.asList("123123 x5", "987654 x25"), rows());
        // Prefix 21 is not in the list, so the whole code is looked up and not found. The 9-digit
        // code with prefix 22 gets the weight format error toast.
        keys("2112345601507");
        assertEquals(activity.getString(R.string.items_not_found) + ": 2112345601507", toast());
        ok(latest());
        keys("221234560");
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.strWeightFormatError)));
    }

    @Test
    public void editModeChangesQuantitiesAndDeletesRows() {
        // Seeds 111 x2 and 123456 x1 before the screen opens.
        setAmount("111", 2);
        setAmount("123456", 1);
        open();
        menu(R.id.action_edit_list_mode);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_inventory_listDelete).getVisibility());
        // the row the list shows, after the header
        assertEquals(View.VISIBLE, listView().getChildAt(1).findViewById(R.id.img_view_delete_item).getVisibility());
        // Plus takes 111 from 2 to 3, minus takes it back to 2, and typing 7 with Done sets 7. The
        // title then sums to 8.
        row(0).findViewById(R.id.img_view_plus).performClick();
        assertEquals(Arrays.asList("111 x3", "123456 x1"), rows());
        row(0).findViewById(R.id.img_view_minus).performClick();
        EditText typed = row(0).findViewById(R.id.edit_txt_item_amount);
        typed.setText("7");
        typed.onEditorAction(6);
        assertEquals(Arrays.asList("111 x7", "123456 x1"), rows());
        assertEquals("Shelf (8)", activity.getTitle().toString());
        // An amount of 0 written straight to the database keeps the row there: the list still
        // holds two items.
        db.setListItemAmount("111", listId, 0);
        assertEquals(2, db.getListItems(listId).size());
        // The delete icon reacts to a touch-down. Confirming its dialog removes 123456.
        row(1).findViewById(R.id.img_view_delete_item).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        typed = row(0).findViewById(R.id.edit_txt_item_amount);
        // Typing 0 through the row removes it from both the list and the database.
        typed.setText("0");
        typed.onEditorAction(6);
        assertTrue(rows().isEmpty());
        assertEquals(0, db.getListItems(listId).size());
        // Leaving edit mode hides the delete list button. In edit mode again, deleting the list
        // finishes the screen, and the main screen then shows one list under the inventory.
        activity.findViewById(R.id.btn_edit_list).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.btn_inventory_listDelete).getVisibility());
        menu(R.id.action_edit_list_mode);
        activity.findViewById(R.id.btn_inventory_listDelete).performClick();
        ok(latest());
        assertTrue(activity.isFinishing());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, find(main.findViewById(R.id.lists_container), ExpandableListView.class).getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void renameAnswersItsResultCodesAndTheMenuOpensAboutAndSettings() {
        open();
        // Each refused name is paired with its toast: a slash is invalid, a blank name is empty,
        // and "Other" already exists.
        String[][] cases = {{"a/b", activity.getString(R.string.invalid_name)}, {" ", activity.getString(R.string.list_name_cannot_be_empty)},
                {"Other", activity.getString(R.string.already_exists)}};
        for (String[] rename : cases) {
            menu(R.id.menu_rename_list);
            typeAndConfirm(rename[0]);
            assertEquals(rename[1], toast());
        }
        menu(R.id.menu_rename_list);
        typeAndConfirm("Fridge");
        assertEquals("Fridge", activity.getTitle().toString());
        menu(R.id.menu_about);
        assertEquals(activity.getString(R.string.app_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        menu(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMenuOpensTheBaseCleansTheListAndCountsItsRows() {
        setAmount("111", 2);
        setAmount("123456", 1);
        open();
        menu(R.id.menu_action_item_count);
        // The count is the number of rows, 2, not the total quantity of 3.
        assertEquals(activity.getString(R.string.item_count) + 2, toast());
        menu(R.id.menu_action_tobase);
        assertEquals(ListDBActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.menu_action_clean_list);
        assertTrue(rows().isEmpty());
        assertEquals(0, db.getListItems(listId).size());
        assertEquals("Shelf", activity.getTitle().toString());
    }

    private boolean premiumItemShown() {
        // Builds a fresh menu each call so that the entry reflects the current preferences.
        Menu menu = new org.robolectric.fakes.RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(R.string.to_premium_purchase).equals(menu.getItem(i).getTitle().toString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theFreeLimitRefusesTheScanAtATotalOfTenUnlessPremium() {
        setAmount("123456", 9);
        open();
        // 9 plus the first scan reaches 10. The second scan is refused, with a toast and the
        // premium offer, and confirming the offer toasts that a purchase is not available.
        keys("111");
        keys("111");
        assertEquals(Arrays.asList("123456 x9", "111 x1"), rows());
        assertEquals(activity.getString(R.string.premium_need_for_item), toast());
        assertEquals(activity.getString(R.string.premium_offer_title), latestTitle());
        ok(latest());
        assertEquals(activity.getString(R.string.purchase_not_available), toast());
        assertTrue(premiumItemShown());
        // Menu id 0 opens the same offer dialog again.
        menu(0);
        assertEquals(activity.getString(R.string.premium_offer_title), latestTitle());

        // With this flag set, the premium entry is hidden and a scan goes past ten.
        prefs.edit().putBoolean("jncnwonoiqmwefjncjwe", true).commit();
        assertFalse(premiumItemShown());
        keys("111");
        assertEquals(Arrays.asList("123456 x9", "111 x2"), rows());
    }

    @Test
    public void soundsLoadOnResumeAndAreReleasedOnPause() {
        open();
        controller.pause();
        // Pausing releases the pool and clears the field. Resuming loads it again, so the next
        // scan plays the bell.
        assertNull(ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool"));
        controller.resume();
        keys("111");
        assertEquals(1, played(R.raw.door_bell));
    }
}
