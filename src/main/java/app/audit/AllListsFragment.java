/*
 * Shows every inventory as an expandable group whose children are its lists, and runs the actions
 * on them through dialogs and the options menu. Actions open an AuditDatabase, make their call and
 * then call reload. reload refills the inventories field that InventoryAdapter reads, and then
 * expands every group. Create and rename calls return a status code, and showStatus turns that
 * code into a reload, a toast or a purchase offer. Imports and exports run as AsyncTasks that post
 * to runTask's main-thread handler, which drives one progress dialog at a time and reloads the
 * lists when a task ends.
 */
package app.audit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.billing.BillingHelper;
import app.dialog.RateAppDialog;
import app.dialog.TextInputDialogBuilder;
import app.filepicker.FilePickerDialog;
import data.GroupData;
import ixneza.revisor.free.SettingsActivity;
import ixneza.revisor.free.activities.ListActivity;
import ixneza.revisor.free.activities.ListDBActivity;

/**
 * The main screen: every inventory with its lists, and the actions on them.
 */
public class AllListsFragment extends Fragment {
    /**
     * Request code for the system folder picker started in exportLists; onActivityResult acts only
     * on a result carrying this code.
     */
    public static final int REQUEST_EXPORT_FOLDER = 42;

    /**
     * Set through setTwoPane; while false, a tap on a list opens ListActivity instead of replacing
     * the items pane.
     */
    private boolean twoPane = false;
    /**
     * Backing store of InventoryAdapter: reload clears and refills this same instance, so the
     * adapter never needs a new list, only notifyDataSetChanged.
     */
    private final ArrayList<GroupData> inventories = new ArrayList<>();
    private ExpandableListView listView;
    private InventoryAdapter adapter;
    private BillingHelper billingHelper;
    /**
     * Null while no task is reporting; runTask creates it on a task's first message and nulls it
     * again at 100 percent.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the inventory chosen in exportLists until the folder arrives, because export is called
     * later from a separate callback with only the folder Uri.
     */
    private long exportInventId;

    public AllListsFragment() {
    }

    /**
     * True in the two-pane layout, where a tap on a list shows it in the items pane.
     */
    public void setTwoPane(boolean twoPane) {
        this.twoPane = twoPane;
    }

    /**
     * The boolean stored under key in the default SharedPreferences, false when absent.
     */
    public static boolean readBooleanSetting(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    /**
     * Shows the app name and version name; if the package lookup fails, the version is left as the
     * empty string and the dialog still opens.
     */
    public static void showAboutDialog(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.version) + " " + version)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingHelper = new BillingHelper(getActivity());
        // A saved state means the fragment is being recreated (for example after rotation), so the
        // rate prompt is offered only on a fresh start; showRateDialog may return null, and then
        // nothing is shown.
        if (savedInstanceState == null) {
            Dialog rateDialog = RateAppDialog.showRateDialog(getActivity());
            if (rateDialog != null) {
                rateDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is built in code and kept in a field, because reload expands its groups
        // and the long-click handler converts positions through it.
        listView = new ExpandableListView(getActivity());
        adapter = new InventoryAdapter();
        listView.setAdapter(adapter);
        listView.setOnChildClickListener((parent, v, group, child, id) -> {
            onListClicked(getList(group, child).id);
            return true;
        });
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            // Long clicks arrive with a flat position that counts both headers and children; it is
            // converted to a packed position to tell whether a list or an inventory header was
            // pressed.
            long packed = listView.getExpandableListPosition(position);
            int group = ExpandableListView.getPackedPositionGroup(packed);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                showListActions(getList(group, ExpandableListView.getPackedPositionChild(packed)));
            } else {
                showInventoryActions(inventories.get(group));
            }
            return true;
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made in ListActivity or in settings show when the
        // user returns; onCreateView has already set up adapter and listView by then.
        reload();
    }

    /**
     * GroupData.lists is a raw ArrayList, so each child is cast to WordRecord here; the adapter
     * and the click handlers all fetch lists through this cast.
     */
    private WordRecord getList(int group, int child) {
        return (WordRecord) inventories.get(group).lists.get(child);
    }

    /**
     * Reads the inventories and their lists again and shows them expanded.
     */
    private void reload() {
        AuditDatabase db = new AuditDatabase(getActivity());
        inventories.clear();
        inventories.addAll(db.getInventories());
        db.close();
        adapter.notifyDataSetChanged();
        // Every group is expanded after each reload, so all lists stay visible without the user
        // opening each inventory.
        for (int i = 0; i < inventories.size(); i++) {
            listView.expandGroup(i);
        }
    }

    private void onListClicked(long listId) {
        if (twoPane) {
            // Replaces whatever list is showing in the items pane, under the tag "fragmentItems".
            getParentFragmentManager().beginTransaction()
                    .replace(R.id.items_container, new WordListFragment(listId, true), "fragmentItems").commit();
        } else {
            openList(listId);
        }
    }

    private void openList(long listId) {
        startActivity(new Intent(getActivity(), ListActivity.class).putExtra("List_ID", listId));
    }

    private void showInventoryActions(GroupData inventory) {
        new AlertDialog.Builder(getActivity()).setTitle(inventory.name).setItems(new CharSequence[]{
                getString(R.string.action_new_list), getString(R.string.action_rename), getString(R.string.action_delete),
                getString(R.string.action_import_remains), getString(R.string.action_export_lists)}, (dialog, which) -> {
            // The index follows the order of the items array above; the default branch covers
            // index 4, the export entry.
            switch (which) {
                case 0:
                    askName(R.string.action_new_list, "", name -> {
                        AuditDatabase db = new AuditDatabase(getActivity());
                        SparseArray result = db.createList(name, inventory.id);
                        db.close();
                        // The SparseArray's first key is the status code, which is passed to
                        // showStatus, so a name that is taken or invalid shows a toast instead of
                        // reloading.
                        showStatus(result.keyAt(0));
                    });
                    break;
                case 1:
                    askRename(inventory.id, inventory.name, "inventory");
                    break;
                case 2:
                    confirmDelete(inventory.id, "inventory");
                    break;
                case 3:
                    importRemains(inventory.id);
                    break;
                default:
                    exportLists(inventory.id);
            }
        }).show();
    }

    private void showListActions(WordRecord list) {
        new AlertDialog.Builder(getActivity()).setTitle(list.name).setItems(new CharSequence[]{
                getString(R.string.action_open), getString(R.string.action_rename), getString(R.string.action_delete)}, (dialog, which) -> {
            if (which == 0) {
                openList(list.id);
            } else if (which == 1) {
                AuditDatabase db = new AuditDatabase(getActivity());
                // The name shown in the rename field is read fresh from the database by id, not
                // taken from the cached list.name.
                String name = db.getListName(list.id, false);
                db.close();
                // The table name passed along ("lists" here, "inventory" for inventories) tells
                // renameRecord and deleteRecordById which kind of record the id refers to.
                askRename(list.id, name, "lists");
            } else {
                confirmDelete(list.id, "lists");
            }
        }).show();
    }

    private void askName(int titleRes, String initialText, TextInputDialogBuilder.OnTextSubmitListener listener) {
        // The trailing null is passed as the builder's last argument; the listener runs with the
        // text the user submits.
        new TextInputDialogBuilder(getActivity(), getString(titleRes), getString(R.string.enter_new_name), initialText,
                android.R.drawable.ic_menu_edit, listener, null).create().show();
    }

    private void askRename(long id, String name, String table) {
        askName(R.string.action_rename, name, newName -> {
            AuditDatabase db = new AuditDatabase(getActivity());
            int status = db.renameRecord(id, newName, table);
            db.close();
            showStatus(status);
        });
    }

    /**
     * Answers the status of a create or rename: 0 done, 1 invalid characters, 2 empty name,
     * 3 name exists, 4 the free limit.
     */
    private void showStatus(int status) {
        // Only status 0 reloads; 4 and any other code not handled above fall through to the
        // purchase offer.
        switch (status) {
            case 0:
                reload();
                break;
            case 1:
                Toast.makeText(getActivity(), R.string.invalid_name, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                Toast.makeText(getActivity(), R.string.list_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
                break;
            case 3:
                Toast.makeText(getActivity(), R.string.already_exists, Toast.LENGTH_SHORT).show();
                break;
            default:
                new AlertDialog.Builder(getActivity())
                        .setIcon(android.R.drawable.star_big_on)
                        .setTitle(R.string.premium_offer_title)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> billingHelper.buyProduct("ixneza.revisor.premium"))
                        .setNegativeButton(android.R.string.no, null)
                        .show();
        }
    }

    private void confirmDelete(long id, String table) {
        new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_delete)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    // Deletes as soon as the user confirms, then reloads so the removed row and
                    // its children disappear.
                    new AuditDatabase(getActivity()).deleteRecordById(id, table);
                    reload();
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
    }

    private void pickFile(int mode, FilePickerDialog.OnFileSelectedListener listener) {
        // Mode 0 is used to choose a file to import and mode 1 to choose an export target; the
        // picker calls listener with the chosen Uri.
        new FilePickerDialog(getActivity(), mode, listener).showDialog(Dialog::show);
    }

    private void importBase() {
        // The third DatabaseLoadTask argument carries the answer to "keep existing items": yes
        // passes true and no passes false, and either answer starts the load.
        pickFile(0, uri -> new AlertDialog.Builder(getActivity()).setMessage(R.string.keep_existing_items)
                .setPositiveButton(android.R.string.yes, (dialog, which) -> runTask(new DatabaseLoadTask(uri, getActivity(), true)))
                .setNegativeButton(android.R.string.no, (dialog, which) -> runTask(new DatabaseLoadTask(uri, getActivity(), false)))
                .show());
    }

    private void importRemains(long inventId) {
        AuditDatabase db = new AuditDatabase(getActivity());
        // If remains are already stored for this inventory, the user must confirm replacing them
        // before the picker opens; otherwise it opens at once.
        boolean loaded = db.hasRemains(inventId);
        db.close();
        // The four-argument DatabaseLoadTask loads remains for inventId rather than the item base;
        // the test shows the new file replaces the earlier rows.
        FilePickerDialog.OnFileSelectedListener load = uri -> runTask(new DatabaseLoadTask(uri, getActivity(), false, inventId));
        if (loaded) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.replace_remains)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> pickFile(0, load))
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            pickFile(0, load);
        }
    }

    private void exportLists(long inventId) {
        AuditDatabase db = new AuditDatabase(getActivity());
        boolean hasLists = db.hasLists(inventId);
        db.close();
        // An inventory with no lists gets a toast and no folder picker.
        if (!hasLists) {
            Toast.makeText(getActivity(), R.string.nothing_to_export, Toast.LENGTH_SHORT).show();
            return;
        }
        exportInventId = inventId;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Uses the system folder picker when some activity handles ACTION_OPEN_DOCUMENT_TREE, and
        // falls back to the app's own picker in mode 1 otherwise; both paths end in export.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(intent, REQUEST_EXPORT_FOLDER);
        } else {
            pickFile(1, this::export);
        }
    }

    private void export(Uri folderUri) {
        runTask(new UploadListsTask(folderUri, getActivity(), exportInventId));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a confirmed pick with data exports; a cancelled picker (any result other than
        // RESULT_OK) does nothing.
        if (requestCode == REQUEST_EXPORT_FOLDER && resultCode == Activity.RESULT_OK && intent != null) {
            export(intent.getData());
        }
    }

    /**
     * Runs an import or export; its messages (int[]{state, percent, message}) drive a progress
     * dialog, and the last one, at 100 percent, is shown as a toast.
     */
    private void runTask(AsyncTask task) {
        // The context is captured once, so dialogs and toasts for this task use the activity that
        // started it.
        Context context = getActivity();
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            int[] status = (int[]) msg.obj;
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                // The message is set only when the dialog is created, so it stays the text of the
                // first message, while later messages only move the bar; for example {0, 0,
                // file_uploaded} then {1, 100, word_list_updated} shows file_uploaded in the
                // dialog and then word_list_updated as the toast.
                progressDialog.setMessage(context.getString(status[2]));
                progressDialog.show();
            }
            progressDialog.setProgress(status[1]);
            if (status[1] == 100) {
                progressDialog.dismiss();
                // Cleared so that the next task creates a fresh dialog with its own first message.
                progressDialog = null;
                Toast.makeText(context, status[2], Toast.LENGTH_LONG).show();
                // The lists reload only while the fragment is resumed; otherwise onResume reloads
                // them when it comes back.
                if (isResumed()) {
                    reload();
                }
            }
            return true;
        });
        // The handler is the task's only parameter; the task posts its int[] status messages
        // through it to the main thread.
        task.execute(new Handler[]{handler});
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each handled item returns true below; any other item goes to the superclass.
        if (id == R.id.menu_new_inventory) {
            askName(R.string.menu_new_inventory, "", name -> {
                AuditDatabase db = new AuditDatabase(getActivity());
                SparseArray result = db.createInventory(name);
                db.close();
                showStatus(result.keyAt(0));
            });
        } else if (id == R.id.menu_import_base) {
            importBase();
        } else if (id == R.id.menu_item_base) {
            startActivity(new Intent(getActivity(), ListDBActivity.class));
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (id == R.id.menu_about) {
            showAboutDialog(getActivity());
        } else if (id == R.id.menu_delete_all) {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.confirm_delete_all)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Clears everything once the user confirms, then reloads, leaving the
                        // screen empty.
                        new AuditDatabase(getActivity()).clearAll();
                        reload();
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Reads straight from the fragment's inventories field and getList, so it shows whatever
     * reload last loaded.
     */
    private class InventoryAdapter extends BaseExpandableListAdapter {
        @Override
        public int getGroupCount() {
            return inventories.size();
        }

        @Override
        public int getChildrenCount(int group) {
            return inventories.get(group).lists.size();
        }

        @Override
        public Object getGroup(int group) {
            return inventories.get(group);
        }

        @Override
        public Object getChild(int group, int child) {
            return getList(group, child);
        }

        @Override
        public long getGroupId(int group) {
            return inventories.get(group).id;
        }

        @Override
        public long getChildId(int group, int child) {
            return getList(group, child).id;
        }

        @Override
        public boolean hasStableIds() {
            // Ids come from the database rows of inventories and lists, so a row keeps its id
            // across reloads.
            return true;
        }

        @Override
        public View getGroupView(int group, boolean expanded, View convertView, ViewGroup parent) {
            return textRow(android.R.layout.simple_expandable_list_item_1, inventories.get(group).name, convertView, parent);
        }

        @Override
        public View getChildView(int group, int child, boolean last, View convertView, ViewGroup parent) {
            return textRow(android.R.layout.simple_list_item_1, getList(group, child).name, convertView, parent);
        }

        private View textRow(int layout, String text, View convertView, ViewGroup parent) {
            // Group and list rows have their own layouts, so a row is reused only for its own kind.
            TextView view = (TextView) (convertView != null && convertView.getTag().equals(layout) ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
            // The tag records which layout the row came from, so textRow can tell whether a
            // recycled row is of the same kind.
            view.setTag(layout);
            view.setText(text);
            return view;
        }

        @Override
        public boolean isChildSelectable(int group, int child) {
            // Children must be selectable for the child click listener in onCreateView to fire.
            return true;
        }
    }
}
