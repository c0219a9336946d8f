/*
 * Builds an AlertDialog that lists one directory's contents so the user can walk the file tree and
 * pick a file, or in mode 1 the directory itself. showDialog creates the adapter and fills it from
 * external storage or the system root. It then adds a ".." header row and hands the built dialog
 * to a callback. Clicks go through itemClickListener, which either calls changeDirectory to refill
 * the shared adapter and retitle the dialog, or reports a Uri to the OnFileSelectedListener.
 * currentPath always holds the directory shown, and showDialog must run before any click because
 * clicks use adapter and dialog.
 */
package app.filepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import ixneza.revisor.free.R;

/**
 * A Dialog to select a file or directory from storage.
 */
public class FilePickerDialog extends AlertDialog.Builder {

    private AlertDialog dialog;
    // 1: the current directory is selected instead of a file
    private int mode;
    private final Context context;
    private String currentPath = "/";

    public interface OnFileSelectedListener {
        public void onFileSelected(Uri fileUri);
    }

    public interface OnDialogCreatedListener {
        public void onDialogCreated(AlertDialog dialog);
    }

    OnFileSelectedListener fileListener;
    private FileEntryAdapter adapter;

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
            // ListView position 0 is the header row added in showDialog, so the adapter index of
            // every other row is position - 1.
            if(position == 0) {
                // up button
                File parent = new File(currentPath).getParentFile();
                // getParentFile returns null at the filesystem root, where tapping ".." does
                // nothing.
                if(parent != null) {
                    changeDirectory(parent);
                }
            } else {
                final FileEntry entry = (FileEntry) adapter.getItem(position - 1);
                // The icon id doubles as the entry type, as set in populateEntries.
                if(entry.iconResId == R.drawable.ic_folder) {
                    File newDir = new File(currentPath, entry.name);
                    changeDirectory(newDir);
                } else if(entry.iconResId == R.drawable.ic_file) {
                    // In mode 1, tapping a file reports the directory that holds it, not the file
                    // itself.
                    if(mode == 1) {
                        fileListener.onFileSelected(Uri.fromFile(new File(currentPath)));
                    } else {
                        fileListener.onFileSelected(Uri.fromFile(new File(currentPath, entry.name)));
                    }
                    dialog.dismiss();
                }
            }
        }

    };

    private void populateEntries(File dir) {
        // A missing or non-directory path returns before clear, so the previous listing stays in
        // the adapter.
        if(!dir.exists() || !dir.isDirectory()) {
            return;
        }

        adapter.clear();
        File[] files = dir.listFiles();
        // listFiles returns null when the directory can't be read; the adapter is already cleared,
        // so the list then shows only the header row.
        if(files == null || files.length == 0) {
            return;
        }

        try {
            // The second sort is stable, so directories come first and each group keeps the name
            // order from this first sort.
            Arrays.sort(files); // sort by name
            // dirs first:
            Arrays.sort(files, (f1, f2) -> compareDirsFirst(f1, f2));
            for (File f : files) {
                int icon = f.isDirectory() ? R.drawable.ic_folder : R.drawable.ic_file;
                adapter.add(new FileEntry(f.getName(), icon));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void changeDirectory(File dir) {
        currentPath = dir.getAbsolutePath();
        populateEntries(dir);
        // dialog is the instance built in showDialog; this method is only reached from item clicks
        // made after that.
        dialog.setTitle(currentPath);
        adapter.notifyDataSetChanged();
    }

    private void onOkClicked(DialogInterface dialog, int which) {
        // OK reports a choice only in mode 1, as the current directory; in other modes a file is
        // picked by tapping it.
        if(mode == 1) {
            fileListener.onFileSelected(Uri.fromFile(new File(currentPath)));
        }
    }

    private static void onCancelClicked(DialogInterface dialog, int which) {

    }

    /**
     * Returns 0 for two directories or two files, so it orders only the two groups and leaves
     * names to the earlier sort.
     */
    private static int compareDirsFirst(File f1, File f2) {
        if(f1.isDirectory() && !f2.isDirectory()) {
            return -1;
        }
        if(!f1.isDirectory() && f2.isDirectory()) {
            return 1;
        }
        return 0;
    }

    public FilePickerDialog(Context context, int mode, OnFileSelectedListener fileListener) {
        super(context);
        this.mode = mode;
        this.context = context;
        this.fileListener = fileListener;
    }

    public void showDialog(OnDialogCreatedListener listener) {

        ArrayList<FileEntry> entries = new ArrayList<FileEntry>();
        adapter = new FileEntryAdapter(context, android.R.layout.simple_list_item_1, entries);

        File initialDir = null;
        // Parsed as mounted || (read-only && mode == 0): read-write storage is used in any mode,
        // read-only storage only in mode 0, otherwise the listing starts at the system root.
        boolean canRead = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ||
        		Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED_READ_ONLY) && mode == 0;
        if(canRead) {
            initialDir = Environment.getExternalStorageDirectory();
        } else {
            initialDir = Environment.getRootDirectory();
        }
        currentPath = initialDir.getAbsolutePath();
        // The adapter is filled before the ListView exists; the list picks the entries up when
        // setAdapter runs.
        populateEntries(initialDir);
        setTitle(currentPath);

        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.MATCH_PARENT);
        ListView lv = new ListView(context);
        lv.setLayoutParams(params);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView upItem = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, lv, false);
        upItem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_up, 0, 0, 0);
        int drawablePadding = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
        upItem.setCompoundDrawablePadding(drawablePadding);
        upItem.setText("..");
        // The header is added before setAdapter, and it shifts every click position by one.
        lv.addHeaderView(upItem);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(itemClickListener);

        setView(lv);

        this.setPositiveButton(android.R.string.ok, (dialog, which) -> onOkClicked(dialog, which));
        
        this.setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancelClicked(dialog, which));
        // The built dialog is kept for dismiss and setTitle in later clicks; it is passed to the
        // listener but not shown here.
        dialog = super.create();
        listener.onDialogCreated(dialog);
    }
}
