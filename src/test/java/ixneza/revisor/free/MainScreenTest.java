/*
 * Robolectric tests that drive the main screen as a user would: through menu items, long-press
 * action lists, typed names and confirmation buttons. They then check the rows shown, toasts,
 * dialogs, started activities, database rows and exported files. A fresh MainActivity is built and
 * idled before each test. The helpers build on one another: newInventory and newList create rows,
 * longPress picks an action by its index, and listId reads the id the list screen is opened with.
 * Data written straight through AuditDatabase shows up only after a pause and resume reloads the
 * screen.
 */
package ixneza.revisor.free;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.audit.AuditDatabase;
import app.audit.StringTriple;
import app.audit.WordListFragment;
import ixneza.revisor.free.activities.ListActivity;
import ixneza.revisor.free.activities.ListDBActivity;
import ixneza.revisor.free.activities.MainActivity;
import ixneza.revisor.free.common.dialogs.StringListPreference;

import static ixneza.revisor.free.TestSupport.clickButton;
import static ixneza.revisor.free.TestSupport.enterText;
import static ixneza.revisor.free.TestSupport.idle;
import static ixneza.revisor.free.TestSupport.latestDialog;
import static ixneza.revisor.free.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Kept so that tests can pause and resume the activity to make it reload its rows.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // setup takes the activity through create, start and resume; idle then drains posted work
        // so the list is filled before a test acts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private ExpandableListView lists() {
        // The ExpandableListView that TestSupport.find locates inside the lists container.
        return TestSupport.find(activity.findViewById(R.id.lists_container), ExpandableListView.class);
    }

    /** The rows the main screen shows, inventories and lists in order. */
    private List<String> shown() {
        // getAdapter on an ExpandableListView gives the flattened list, so its count covers group
        // rows plus the child rows of expanded groups; the expected results show lists under their
        // inventory, so groups are shown expanded.
        ListAdapter adapter = lists().getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row view is created fresh, with no view to reuse, and is read as a TextView.
            rows.add(((TextView) adapter.getView(i, null, lists())).getText().toString());
        }
        return rows;
    }

    private void newInventory(String name) {
        // The new-inventory menu item opens a name dialog, which enterText answers.
        shadowOf(activity).clickMenuItem(R.id.menu_new_inventory);
        enterText(name);
    }

    private void longPress(int row, int action) {
        // Calls the long-click listener directly with a flattened row position, then clicks the
        // item at index action in the dialog it opens. On inventory rows the tests use 0 to add a
        // list, 1 to rename, 2 to delete, 3 to import remains and 4 to export; on list rows, 0
        // opens the list, 1 renames and 2 deletes.
        lists().getOnItemLongClickListener().onItemLongClick(lists(), null, row, 0);
        shadowOf(latestDialog()).clickOnItem(action);
        idle();
    }

    private void newList(int inventoryRow, String name) {
        // Action 0 on an inventory row asks for the new list's name.
        longPress(inventoryRow, 0);
        enterText(name);
    }

    private long listId(int group, int child) {
        // The adapter's id for a list row; the list screen is started with this same value.
        return lists().getExpandableListAdapter().getChildId(group, child);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private File externalFile(String name, String text) throws Exception {
        // Marks external storage as mounted so the app reads from and writes to it; the directory
        // may not exist yet in the test environment.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Picks the named entry in the file picker that is up. */
    private void pickInDialog(String name) {
        ListView picker = TestSupport.find(latestDialog().getWindow().getDecorView(), ListView.class);
        // The loop starts at position 1, so the picker's first row is never matched.
        for (int i = 1; i < picker.getCount(); i++) {
            if (name.equals(((app.filepicker.FileEntry) picker.getItemAtPosition(i)).name)) {
                picker.performItemClick(null, i, 0);
                idle();
                return;
            }
        }
        // A name that is not found fails the test instead of silently picking nothing.
        throw new AssertionError(name + " not in the picker");
    }

    private void scanIntoList(long listId, String barcode, int times) {
        // Writes straight to the database and bypasses the scanning UI, so the screen shows the
        // result only after it reloads.
        AuditDatabase db = new AuditDatabase(activity);
        SQLiteDatabase sql = db.getWritableDatabase();
        // Replacing on conflict lets repeated calls with the same barcode keep a single base row.
        db.insertBaseItem(new StringTriple(barcode, "Milk", "1 l"), sql, SQLiteDatabase.CONFLICT_REPLACE);
        for (int i = 0; i < times; i++) {
            // Each call records one scan of the barcode in the given list.
            db.addScannedItem(sql, barcode, listId, -1);
        }
        db.close();
    }

    @Test
    public void startShowsAnInventoryCreatedThroughTheApp() {
        newInventory("Store 1");
        assertEquals(Arrays.asList("Store 1"), shown());
    }

    @Test
    public void showsEveryInventoryWithItsListsAndTotalsAgainOnReturn() {
        newInventory("Store 1");
        newInventory("Store 2");
        // Row 1 is Store 2 while no lists exist yet; after Shelf B is added under it, row 0 is
        // still Store 1.
        newList(1, "Shelf B");
        newList(0, "Shelf A");
        assertEquals(Arrays.asList("Store 1", "Shelf A", "Store 2", "Shelf B"), shown());
        // Shelf A is the first child of the first group.
        scanIntoList(listId(0, 0), "4600000000001", 3);
        // Pausing and resuming reloads the rows. A list's name then carries its scan total, 3
        // here, while a list with no scans shows none.
        controller.pause().resume();
        assertEquals(Arrays.asList("Store 1", "Shelf A (3)", "Store 2", "Shelf B"), shown());
    }

    @Test
    public void namesAreAnsweredByStatusUpToTheFreeLimit() {
        // A slash, a blank name and a duplicate are each refused with their own toast, and none of
        // them creates a row.
        newInventory("a/b");
        assertEquals(activity.getString(R.string.invalid_name), toast());
        newInventory(" ");
        assertEquals(activity.getString(R.string.list_name_cannot_be_empty), toast());
        newInventory("Store 1");
        newInventory("Store 1");
        assertEquals(activity.getString(R.string.already_exists), toast());
        newList(0, "Shelf");
        // Row 1 is the Shelf list; action 1 renames it, and a question mark is refused just as a
        // slash was.
        longPress(1, 1);
        enterText("Shelf?");
        assertEquals(activity.getString(R.string.invalid_name), toast());
        // Stores 2 to 5 bring the inventories to five, which with the one list makes six rows.
        for (int i = 2; i <= 5; i++) {
            newInventory("Store " + i);
        }
        assertEquals(6, shown().size());
        // A sixth inventory is refused: the row count stays six and a premium offer dialog appears
        // instead.
        newInventory("Store 6");
        assertEquals(6, shown().size());
        assertEquals(activity.getString(R.string.premium_offer_title), shadowOf(latestDialog()).getTitle());
        // Accepting the offer only reports that purchase is unavailable, and the flag stored under
        // that key stays false.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.purchase_not_available), toast());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("jncnwonoiqmwefjncjwe", false));
    }

    @Test
    public void renamesAndDeletesInventoriesAndLists() {
        newInventory("Store 1");
        newList(0, "Shelf");
        // Action 1 on row 0 renames the inventory; row 1 is then its list.
        longPress(0, 1);
        enterText("Shop");
        longPress(1, 1);
        enterText("Fridge");
        assertEquals(Arrays.asList("Shop", "Fridge"), shown());
        // Action 2 deletes once it is confirmed: first the list, then the inventory, leaving no
        // rows.
        longPress(1, 2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Shop"), shown());
        longPress(0, 2);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void tapOpensTheListScreenWithItsId() {
        newInventory("Store 1");
        newList(0, "Shelf");
        long id = listId(0, 0);
        // Row 1 is the list row; the id passed with the click is the one expected back in the
        // intent.
        lists().performItemClick(null, 1, id);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("List_ID", 0));
    }

    @Test
    @Config(qualifiers = "large")
    public void twoPaneTapShowsTheListReadOnlyBesideAndLongPressStillOpens() {
        newInventory("Store 1");
        newList(0, "Shelf");
        scanIntoList(listId(0, 0), "4600000000001", 2);
        controller.pause().resume();
        lists().performItemClick(null, 1, listId(0, 0));
        idle();
        // No activity starts; the list appears in the side fragment instead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        WordListFragment items = (WordListFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentItems");
        ListView rows = items.getView().findViewById(R.id.list);
        // The side pane shows the list name with its total and one row per scan, two here.
        assertEquals("Shelf (2)", ((TextView) items.getView().findViewById(R.id.list_name)).getText().toString());
        assertEquals(2, rows.getCount());
        // A long press with action 0 on the list row still opens the full list screen.
        longPress(1, 0);
        assertEquals(ListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void importsTheItemBaseKeepingOrReplacingExistingRows() throws Exception {
        // Each line holds a barcode, a name and an optional third field; the second line has only
        // two fields.
        externalFile("base.csv", "111,Bread,500 g\n222,Tea\n");
        AuditDatabase db = new AuditDatabase(activity);
        SQLiteDatabase sql = db.getWritableDatabase();
        // An existing row for 111 lets the test tell keeping rows apart from replacing them.
        db.insertBaseItem(new StringTriple("111", "Old bread", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
        shadowOf(activity).clickMenuItem(R.id.menu_import_base);
        pickInDialog("base.csv");
        // The positive button keeps existing rows: 111 stays Old bread while 222 is added, which
        // makes two rows.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        String done = activity.getString(R.string.word_list_updated);
        // The update finishes after the click returns, so the test waits for the completion toast.
        waitFor(() -> done.equals(toast()));
        Cursor rows = db.searchBaseItems("111");
        assertTrue(rows.moveToFirst());
        assertEquals("Old bread", rows.getString(1));
        assertEquals(2, db.getAllBaseItems().getCount());

        // Clearing toasts stops the first import's toast from satisfying the next wait.
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.menu_import_base);
        pickInDialog("base.csv");
        // The negative button replaces existing rows, so 111 becomes Bread.
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        waitFor(() -> done.equals(toast()));
        rows = db.searchBaseItems("111");
        assertTrue(rows.moveToFirst());
        assertEquals("Bread", rows.getString(1));
        db.close();
    }

    @Test
    public void importsRemainsAfterConfirmingTheReplacement() throws Exception {
        // A single remains row: barcode 111, amount 5.
        externalFile("remains.csv", "111,5\n");
        newInventory("Store 1");
        long inventId = lists().getExpandableListAdapter().getGroupId(0);
        AuditDatabase db = new AuditDatabase(activity);
        // An earlier remains row for this inventory makes the import ask before replacing.
        db.insertRemains(inventId, "999", 1, db.getWritableDatabase());
        assertTrue(db.hasRemains(inventId));
        // Action 3 asks whether to replace the inventory's remains; the file picker opens only
        // after this is confirmed.
        longPress(0, 3);
        assertEquals(activity.getString(R.string.replace_remains), shadowOf(latestDialog()).getMessage());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        pickInDialog("remains.csv");
        String done = activity.getString(R.string.status_loaded);
        waitFor(() -> done.equals(toast()));
        // Only the imported row is left: the old 999 row was removed, not merged.
        Cursor remains = db.getReadableDatabase().query("remains", new String[]{"barcode", "amount"}, null, null, null, null, null);
        assertEquals(1, remains.getCount());
        remains.moveToFirst();
        assertEquals("111", remains.getString(0));
        assertEquals(5, remains.getInt(1));
        db.close();
    }

    @Test
    public void exportsTheListsToAPickedFolder() throws Exception {
        newInventory("Store 1");
        newList(0, "Shelf");
        // Action 4 on an inventory with no scans only reports that there is nothing to export.
        longPress(0, 4);
        assertEquals(activity.getString(R.string.nothing_to_export), toast());

        scanIntoList(listId(0, 0), "111", 2);
        // Mounts external storage and returns its directory, where the export is expected to land.
        File dir = externalFile("marker.txt", "").getParentFile();
        longPress(0, 4);
        // No activity answers the folder-tree request here, so confirming writes into external
        // storage.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        String done = activity.getString(R.string.msg_data_successfully_saved);
        waitFor(() -> done.equals(toast()));
        // The file is named after the list and its total. Its content starts with a UTF-8 byte
        // order mark, and each barcode,count line ends with CRLF.
        assertEquals("\ufeff111,2\r\n", new String(Files.readAllBytes(new File(dir, "Shelf (2).csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportsThroughTheSystemFolderPickerWhereOneAnswers() throws Exception {
        // Registers an activity for the document-tree action, so the app finds a folder picker to
        // ask.
        IntentFilter filter = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName picker = new ComponentName("com.android.documentsui", "Picker");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(picker, filter);
        newInventory("Store 1");
        newList(0, "Shelf");
        scanIntoList(listId(0, 0), "111", 1);
        longPress(0, 4);
        // Instead of a confirmation, export asks the picker for a folder with a request for a
        // result.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        File dir = new File(activity.getCacheDir(), "out");
        dir.mkdirs();
        // Answers with a file Uri to a cache folder, where the export then writes.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
        String done = activity.getString(R.string.msg_data_successfully_saved);
        waitFor(() -> done.equals(toast()));
        // One scan gives a file named Shelf (1).csv.
        assertTrue(new File(dir, "Shelf (1).csv").exists());
    }

    @Test
    public void menuOpensItemBaseSettingsAboutAndDeletesEverything() {
        shadowOf(activity).clickMenuItem(R.id.menu_item_base);
        assertEquals(ListDBActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        // The about dialog shows the version label followed by the app's version.
        assertEquals(activity.getString(R.string.version) + " 1.0", shadowOf(latestDialog()).getMessage());

        newInventory("Store 1");
        newList(0, "Shelf");
        // Delete all, once confirmed, removes inventories and lists alike.
        shadowOf(activity).clickMenuItem(R.id.menu_delete_all);
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown().isEmpty());
    }

    @Test
    public void theSecondStartShowsTheRateDialog() {
        // The first start shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // A second MainActivity built in the same test counts as the second start and shows the
        // rate dialog with its rate button.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnRateApp));
    }

    @Test
    public void startMovesTheOldWeightPrefixIntoTheRuleList() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Stores a value under the old single-prefix key before a fresh start.
        prefs.edit().putString("prefix_weight_good", "21").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // On start the old value moves into the list preference, the old key is removed, and
        // prefix_length is set to 2.
        assertEquals(Arrays.asList("21"), StringListPreference.getValues(activity, "prefix_list_weight_good"));
        assertFalse(prefs.contains("prefix_weight_good"));
        assertEquals("2", prefs.getString("prefix_length", null));
    }
}
