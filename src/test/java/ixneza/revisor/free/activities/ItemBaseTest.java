/*
 * Exercises the item base screen, ListDBActivity, opened the way the app opens it. Setup seeds
 * three base items through a second AuditDatabase, clicks the main screen's menu entry, builds the
 * screen from the resulting intent, and waits for its adapter, which a background load fills and
 * posts to the main looper. Tests read rows back through the adapter's own row views, type into
 * the search view, send key events the way a hardware scanner does, tap rows through item clicks
 * and real touch events, and reach the options menu through the action bar's panel state. Each
 * wait polls the main looper until the expected row count appears.
 */
package ixneza.revisor.free.activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import app.audit.AuditDatabase;
import app.audit.SoundPlayer;
import app.audit.StringTriple;
import app.audit.WordCursorAdapter;
import ixneza.revisor.free.R;

import static ixneza.revisor.free.TestSupport.idle;
import static ixneza.revisor.free.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ItemBaseTest {
    /**
     * A separate helper over the same database the screen reads, used to seed items and to check
     * deletions.
     */
    private AuditDatabase db;
    private ListDBActivity activity;

    /**
     * Kept so that a second screen can be built from the same start request.
     */
    private Intent intent;

    /** Opens the item base from the main screen's menu, as the app does. */
    @Before
    public void open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = new AuditDatabase(main);
        SQLiteDatabase sql = db.getWritableDatabase();
        // CONFLICT_REPLACE overwrites a row with the same barcode instead of failing. Brie gets an
        // empty size so that an empty subtitle is covered.
        db.insertBaseItem(new StringTriple("111", "Bread", "500 g"), sql, SQLiteDatabase.CONFLICT_REPLACE);
        db.insertBaseItem(new StringTriple("222", "Tea", "100 g"), sql, SQLiteDatabase.CONFLICT_REPLACE);
        db.insertBaseItem(new StringTriple("333", "Brie", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
        shadowOf(main).clickMenuItem(R.id.menu_item_base);
        intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(ListDBActivity.class, intent).setup().get();
        // listAdapter stays null until the background load delivers, so the tests cannot read rows
        // before this point.
        waitFor(() -> activity.listAdapter != null);
    }

    private ListView listView() {
        return activity.findViewById(R.id.list_view);
    }

    /** The rows shown as "barcode name size". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.listAdapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row. For Brie this gives "333
            // Brie " with a trailing space, because its size is empty.
            View row = activity.listAdapter.getView(i, null, listView());
            rows.add(text(row, R.id.txt_item_code) + " " + text(row, R.id.text_view_inventory_display_title) + " "
                    + text(row, R.id.text_view_inventory_display_subtitle));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void waitForRows(int count) throws InterruptedException {
        waitFor(() -> activity.listAdapter.getCount() == count);
    }

    @Test
    public void listsEveryBaseItem() {
        // The list view's adapter counts header views as well as items, so it reports more than
        // the three seeded items.
        assertTrue(listView().getAdapter().getCount() > 3);
        assertEquals(Arrays.asList("111 Bread 500 g", "222 Tea 100 g", "333 Brie "), rows());
    }

    @Test
    public void searchFiltersOnSubmitAndShowsAllWhenClearedOrLeft() throws Exception {
        // Setting the text without submitting leaves all three rows. Only a submit filters: "Br"
        // matches Bread and Brie, and an empty query brings every row back.
        activity.searchView.setQuery("Br", false);
        idle();
        assertEquals(3, activity.listAdapter.getCount());
        activity.searchView.setQuery("Br", true);
        waitForRows(2);
        activity.searchView.setQuery("", false);
        waitForRows(3);
        View field = activity.searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        // While the search field has focus, scanEnabled is off, so typed digits go to the search.
        // Clearing the focus turns it back on, and the list returns to all three rows.
        field.requestFocus();
        assertFalse(activity.scanEnabled);
        activity.searchView.setQuery("222", true);
        waitForRows(1);
        field.clearFocus();
        assertTrue(activity.scanEnabled);
        waitForRows(3);
    }

    private void scan222() {
        // Only key-down events are sent: three digits and then Enter, which ends the code.
        for (int key : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
    }

    @Test
    public void aScannedCodeIsSearchedWithTheSuccessSound() throws Exception {
        scan222();
        assertEquals("222", activity.searchView.getQuery().toString());
        waitForRows(1);
        // The pool is a static field of SoundPlayer, read reflectively so that the shadow can
        // count how often the bell played.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundPlayer.class, "soundPool");
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.door_bell).size());
        // a scan while the base is still loading
        List<Runnable> loading = new ArrayList<>();
        // Captures the new screen's async tasks instead of running them, so the scan arrives while
        // listAdapter is still null. The executor is restored before the captured loads run, and
        // the screen must not finish.
        ShadowPausedAsyncTask.overrideExecutor(loading::add);
        activity = Robolectric.buildActivity(ListDBActivity.class, intent).setup().get();
        scan222();
        ShadowPausedAsyncTask.overrideExecutor(null);
        loading.forEach(Runnable::run);
        waitFor(() -> activity.listAdapter != null);
        assertFalse(activity.isFinishing());
    }

    private Dialog tap(int index) {
        // List view positions count header views first, so item index 1 becomes the header count
        // plus 1.
        int position = index + listView().getHeaderViewsCount();
        listView().performItemClick(listView().getAdapter().getView(position, null, listView()), position, 0);
        idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTappedItemIsEditedOrDeletedAndTheListReloads() throws Exception {
        // Index 1 is Tea. Saving a new name reloads the list. Deleting index 0, Bread, leaves two
        // rows and removes 111 from the base.
        Dialog dialog = tap(1);
        assertEquals("222", text(dialog.findViewById(android.R.id.content), R.id.txt_barcode_label));
        assertEquals("Tea", ((EditText) dialog.findViewById(R.id.edit_item_name)).getText().toString());
        assertEquals("100 g", ((EditText) dialog.findViewById(R.id.edit_item_comment)).getText().toString());
        ((EditText) dialog.findViewById(R.id.edit_item_name)).setText("Green tea");
        dialog.findViewById(R.id.dialog_btn_ok).performClick();
        waitFor(() -> rows().contains("222 Green tea 100 g"));
        tap(0).findViewById(R.id.dialog_btn_delete).performClick();
        waitForRows(2);
        assertNull(db.findBaseItem(db.getReadableDatabase(), "111"));
    }

    /** A finger's tap on the list's row at that position, through the list's touch handling. */
    private void touch(int position) {
        // getChildAt indexes the laid-out children, and child 0 is the header row.
        View row = listView().getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // A down at 0 ms and an up at 50 ms, 4 px in from the left edge, make a short tap. Idling
        // the looper for a second lets the list's delayed click handling run.
        listView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, y, 0));
        listView().dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 4, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTapOnTheHeaderRowOpensNothingAndATapOnAnItemOpensIt() {
        touch(0);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());
        // Child 2 is the second item, 222, because the header takes child 0.
        touch(2);
        assertEquals("222", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txt_barcode_label));
    }

    @Test
    public void clearDatabaseEmptiesTheBaseAndReloads() throws Exception {
        // the options menu as the action bar holds it
        Object panel = ReflectionHelpers.callInstanceMethod(activity.getDelegate(), "getPanelState",
                ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // The panel state's menu field holds the options menu as the appcompat delegate built it.
        // The matching entry is found by its title and performed as a tap would.
        Menu menu = ReflectionHelpers.getField(panel, "menu");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (activity.getString(R.string.menu_clear_database).equals(item.getTitle().toString())) {
                ((androidx.appcompat.view.menu.MenuBuilder) menu).performItemAction(item, 0);
            }
        }
        // Clearing empties both the shown list and the base table.
        waitForRows(0);
        assertEquals(0, db.getAllBaseItems().getCount());
    }
}
