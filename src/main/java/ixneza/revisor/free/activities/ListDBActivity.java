/*
 * Lists every base item from AuditDatabase, filters it through a search view, and turns scanned
 * codes into search queries. CursorLoadTask runs the query on a background thread and installs the
 * cursor on the UI thread. The first load builds the adapter and click handling, and later loads
 * only swap the cursor. Every load and the clear-database task run on the serial executor, so a
 * reload queued after a clear sees the cleared table. The database opened in onCreate is closed in
 * onDestroy.
 */
package ixneza.revisor.free.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.FilterQueryProvider;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import ixneza.revisor.free.R;

import app.audit.AuditDatabase;
import app.audit.SoundPlayer;
import app.audit.WordCursorAdapter;

public class ListDBActivity extends ListActivity {
    /**
     * Stays null until the first CursorLoadTask finishes, which is why the search handlers check
     * for null.
     */
    WordCursorAdapter listAdapter;
    private AuditDatabase database;
    private Context context;

    /**
     * Reloads the list; it is started at creation, after an item dialog closes and after the
     * database is cleared.
     */
    class CursorLoadTask extends AsyncTask<Void, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Void... v) {
            return loadCursor(v);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            applyCursor(result);
        }

        protected Cursor loadCursor(Void... v) {
            return database.getAllBaseItems();
        }

        protected void applyCursor(Cursor cursor) {
            // Only the first load creates the adapter and wires the filter and click listeners, so
            // they are never attached twice.
            if (listAdapter == null) {
                listAdapter = new WordCursorAdapter(context, cursor, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
                listAdapter.setFilterQueryProvider(new FilterQueryProvider() {
                    @Override
                    public Cursor runQuery(CharSequence constraint) {
                        // The filter runs this query off the UI thread; a cleared filter passes
                        // null as the constraint.
                        return database.searchBaseItems(constraint == null ? null : constraint.toString());
                    }
                });
                listView.setAdapter(listAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView parent, View view, int position, long id) {
                        // Values are read back from the row's views, so this relies on the row
                        // layout having these three ids.
                        String barcode = ((TextView) view.findViewById(R.id.txt_item_code)).getText().toString();
                        String name = ((TextView) view.findViewById(R.id.text_view_inventory_display_title)).getText().toString();
                        String comment = ((TextView) view.findViewById(R.id.text_view_inventory_display_subtitle)).getText().toString();
                        Dialog dialog = createBarcodeDialog(barcode, name, comment);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Reloads the list every time the dialog closes, however it was
                                // dismissed.
                                new CursorLoadTask().executeOnExecutor(CursorLoadTask.SERIAL_EXECUTOR);
                            }
                        });
                        dialog.show();
                    }
                });

            } else {
                // changeCursor also closes the previous cursor, so an old cursor is never used
                // after a reload.
                listAdapter.changeCursor(cursor);
            }
        }
    }

    @Override
    protected void onListReset() {
    }

    @Override
    protected void onBarcodeFound(String code) {
        // Shows the code, opens the search field and submits the code as a query; submitting goes
        // through onQueryTextSubmit, which filters the list.
        Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
        // searchMenuItem and searchView are set only once onCreateOptionsMenu has run.
        if (searchMenuItem != null) searchMenuItem.expandActionView();
        searchView.setQuery(code, true);
        if (soundOnSuccessScan) SoundPlayer.play(1, 1.0f);

    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        database = new AuditDatabase(this);
        context = this;
        // The first load goes on the serial executor, so any task queued later runs after it.
        new CursorLoadTask().executeOnExecutor(CursorLoadTask.SERIAL_EXECUTOR);
    }

    SearchView searchView;
    MenuItem searchMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Removes two entries of the inherited menu that this screen does not use.
        menu.removeItem(R.id.menu_action_tobase);
        menu.removeItem(R.id.menu_action_clean_list);
        MenuItem counterMenuItem = menu.findItem(R.id.menu_action_item_count);
        // A value of 0 is SHOW_AS_ACTION_NEVER, which moves the counter into the overflow menu.
        MenuItemCompat.setShowAsAction(counterMenuItem, 0);

        searchMenuItem = menu.findItem(R.id.menu_search);
        searchMenuItem.setVisible(true);
        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                Log.d("ListDBActivity", newText);
                // Only clearing the text resets the filter; other edits filter nothing until the
                // query is submitted. Returning false keeps SearchView's default handling.
                if (newText.equalsIgnoreCase("")) {
                    if (listAdapter != null) listAdapter.getFilter().filter(null);
                }
                return false;
            }

            @Override

            public boolean onQueryTextSubmit(String query) {
                Log.d("ListDBActivity", query);
                // A query submitted or scanned before the first load has no adapter to filter.
                if (listAdapter == null) return false;
                if (query.equalsIgnoreCase("")) listAdapter.getFilter().filter(null);
                else listAdapter.getFilter().filter(query);
                return false;
            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Leaving the search field drops the filter and shows the full list again.
                if (!hasFocus && listAdapter != null) {
                    listAdapter.getFilter().filter(null);
                }
                // While the field has focus, scanning is off, so typed keys reach the search field
                // instead of the scan buffer.
                scanEnabled = !hasFocus;
            }
        });


        MenuItem clearItem = menu.add(R.string.menu_clear_database);
        clearItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Runs on the same serial executor as the loads, so the reload started in
                // onClearDone follows the finished clear.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... v) {
                        long time = System.currentTimeMillis();
                        database.clearBaseItems();
                        Log.d("dbg", "Database cleared in " + String.valueOf(System.currentTimeMillis() - time) + "Ms");
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onClearDone(result);
                    }

                    protected void onClearDone(Void result) {
                        new CursorLoadTask().executeOnExecutor(CursorLoadTask.SERIAL_EXECUTOR);
                    }

                }.executeOnExecutor(CursorLoadTask.SERIAL_EXECUTOR);
                return true;
            }
        });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.close();
    }
}
