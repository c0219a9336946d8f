/*
 * Robolectric tests of the import and export tasks against a real AuditDatabase. run starts a task
 * with a main-looper handler, as runTask does, collects its int[]{state, percent, message} reports
 * until one reaches 100, and fails if any thread threw. The tests cover item-base imports
 * (delimiter, column counts, charsets), a remains import shown in ListActivity, a missing file,
 * and exports to a plain folder and to a document tree. FolderProvider serves the tree export from
 * a cache folder. Files are written to the cache dir and passed as file Uris.
 */
package app.audit;

import android.app.Application;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ixneza.revisor.free.TestSupport;
import ixneza.revisor.free.activities.ListActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final AuditDatabase db = new AuditDatabase(context);

    /**
     * Runs the task as the main screen does and returns the messages it sends, the last at 100;
     * an exception that escapes the task's thread (which would end the app) fails the test.
     */
    private List<int[]> run(AsyncTask task) throws InterruptedException {
        List<int[]> messages = new ArrayList<>();
        List<Throwable> escaped = new ArrayList<>();
        // A default handler catches exceptions thrown on the task's worker thread, which would
        // otherwise end the process, so they can be asserted on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> escaped.add(e));
        Handler handler = new Handler(Looper.getMainLooper(), msg -> messages.add((int[]) msg.obj));
        task.execute(new Handler[]{handler});
        // Waits until the last message collected reports 100 percent, the point at which the main
        // screen would dismiss its dialog.
        TestSupport.waitFor(() -> !messages.isEmpty() && messages.get(messages.size() - 1)[1] == 100);
        // Gives the worker thread a moment to finish after its last message, so an exception
        // thrown after reporting 100 is still caught.
        Thread.sleep(50);
        assertEquals(new ArrayList<>(), escaped);
        return messages;
    }

    private Uri file(String name, byte[] content) throws IOException {
        File file = new File(context.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private String[] baseItem(String barcode) {
        // The returned array is {name, extra, barcode}, as the asserts show, for example {"Bread",
        // "500 g", "111"}.
        return db.findBaseItem(db.getReadableDatabase(), barcode);
    }

    private long newList(String inventory, String list) {
        // createInventory and createList return a SparseArray whose first value is the created
        // record, so its id is read through valueAt(0).
        long inventId = ((data.GroupData) db.createInventory(inventory).valueAt(0)).id;
        return ((WordRecord) db.createList(list, inventId).valueAt(0)).id;
    }

    @Test
    public void importsTheItemBaseWithTheSetDelimiterAndReportsProgress() throws Exception {
        Uri uri = file("base.csv", "111;Bread;500 g\n222;Tea\n".getBytes(StandardCharsets.UTF_8));
        // a delimiter that fails while the rows are read leaves the database free for the next import
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("download_delim", "(").commit();
        List<int[]> messages = run(new DatabaseLoadTask(uri, context, false));
        assertArrayEquals(new int[]{2, 100, R.string.load_error}, messages.get(messages.size() - 1));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("download_delim", ";").commit();
        messages = run(new DatabaseLoadTask(uri, context, false));
        // A successful load starts with state 0 at 0 percent and ends with state 1 at 100; a
        // failed one ends with state 2 at 100.
        assertArrayEquals(new int[]{0, 0, R.string.file_uploaded}, messages.get(0));
        assertArrayEquals(new int[]{1, 100, R.string.word_list_updated}, messages.get(messages.size() - 1));
        assertArrayEquals(new String[]{"Bread", "500 g", "111"}, baseItem("111"));
        // A row with only two fields gets an empty extra: "222;Tea" stores {"Tea", "", "222"}.
        assertArrayEquals(new String[]{"Tea", "", "222"}, baseItem("222"));
        // A successful base import also stores an update date under dbUpdateDatePref.
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString("dbUpdateDatePref", null));
    }

    @Test
    public void readsEveryColumnCountAndCharset() throws Exception {
        Charset cp1251 = Charset.forName("windows-1251");
        String russian = "Молоко пастеризованное,1 л\n";
        // No delimiter is set here, and the comma is used: the fourth column joins the third, so
        // "1,A,B,C" stores extra "B,C", a bare "2" gets empty fields, and the blank line is stored
        // under the empty barcode.
        run(new DatabaseLoadTask(file("columns.csv", "1,A,B,C\n2\n\n".getBytes(StandardCharsets.UTF_8)), context, false));
        assertArrayEquals(new String[]{"A", "B,C", "1"}, baseItem("1"));
        assertArrayEquals(new String[]{"", "", "2"}, baseItem("2"));
        assertArrayEquals(new String[]{"", "", ""}, baseItem(""));

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            text.append(100 + i).append(',').append(russian);
        }
        // Twenty lines in windows-1251, a single short line in it, UTF-8, and UTF-8 with a byte
        // order mark must all read back the same text; with the mark, the barcode is still "9".
        run(new DatabaseLoadTask(file("cp1251.csv", text.toString().getBytes(cp1251)), context, false));
        assertEquals("Молоко пастеризованное", baseItem("119")[0]);
        run(new DatabaseLoadTask(file("short1251.csv", ("7,Сыр\n").getBytes(cp1251)), context, false));
        assertEquals("Сыр", baseItem("7")[0]);
        run(new DatabaseLoadTask(file("utf8.csv", ("8," + russian).getBytes(StandardCharsets.UTF_8)), context, false));
        assertEquals("Молоко пастеризованное", baseItem("8")[0]);
        byte[] bom = ("\ufeff9," + russian).getBytes(StandardCharsets.UTF_8);
        run(new DatabaseLoadTask(file("bom.csv", bom), context, false));
        assertEquals("Молоко пастеризованное", baseItem("9")[0]);
    }

    @Test
    public void importsRemainsShownInTheListScreen() throws Exception {
        long listId = newList("Store", "Shelf");
        long inventId = ((data.GroupData) db.getInventories().get(0)).id;
        SQLiteDatabase sql = db.getWritableDatabase();
        // Remains stored earlier under "old" must be gone after the import, which leaves two rows
        // in the remains table.
        db.insertRemains(inventId, "old", 3, sql);
        db.insertBaseItem(new StringTriple("111", "Bread", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
        db.addScannedItem(sql, "111", listId, -1);
        db.insertBaseItem(new StringTriple("333", "Salt", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
        db.addScannedItem(sql, "333", listId, -1);
        // " 1 2" is stored as 12 with its spaces dropped, "many" as 0, and "333", which has no
        // amount column, gets no row.
        List<int[]> messages = run(new DatabaseLoadTask(file("remains.csv",
                "111, 1 2\n222,many\n333\n".getBytes(StandardCharsets.UTF_8)), context, false, inventId));
        assertArrayEquals(new int[]{1, 100, R.string.status_loaded}, messages.get(messages.size() - 1));
        Cursor remains = db.getReadableDatabase().query("remains", new String[]{"barcode", "amount"}, null, null, null, null, "barcode");
        assertEquals(2, remains.getCount());
        remains.moveToNext();
        assertEquals("111 12", remains.getString(0) + " " + remains.getInt(1));
        remains.moveToNext();
        assertEquals("222 0", remains.getString(0) + " " + remains.getInt(1));

        ListActivity screen = Robolectric.buildActivity(ListActivity.class,
                new android.content.Intent(context, ListActivity.class).putExtra("List_ID", listId)).setup().get();
        ListView rows = screen.findViewById(R.id.list_view);
        // The row at adapter position 1 is Bread's, which shows its remains of 12 in
        // txt_extra_count.
        View first = rows.getAdapter().getView(1, null, rows);
        assertEquals("12", ((TextView) first.findViewById(R.id.txt_extra_count)).getText().toString());
        // the row view handed on to an item without remains shows none
        TextView remain = rows.getAdapter().getView(2, first, rows).findViewById(R.id.txt_extra_count);
        assertEquals("", remain.getText().toString());
    }

    @Test
    public void aMissingFileEndsInTheErrorMessage() throws Exception {
        // A file Uri whose file does not exist ends in state 2 with file_not_found rather than an
        // exception escaping the task.
        List<int[]> messages = run(new DatabaseLoadTask(Uri.fromFile(new File(context.getCacheDir(), "none.csv")), context, true));
        assertArrayEquals(new int[]{2, 100, R.string.file_not_found}, messages.get(messages.size() - 1));
    }

    /**
     * Each barcode is added to the base and scanned once into the new list, so a barcode given
     * twice counts as 2.
     */
    private void listWithItems(String name, long inventId, String... barcodes) {
        long listId = ((WordRecord) db.createList(name, inventId).valueAt(0)).id;
        SQLiteDatabase sql = db.getWritableDatabase();
        for (String barcode : barcodes) {
            db.insertBaseItem(new StringTriple(barcode, "", ""), sql, SQLiteDatabase.CONFLICT_REPLACE);
            db.addScannedItem(sql, barcode, listId, -1);
        }
    }

    @Test
    public void exportsOneFilePerListWithItemsToAFolder() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("upload_delim", ";").commit();
        long inventId = ((data.GroupData) db.createInventory("Store").valueAt(0)).id;
        // The tab in "Shelf\t1" is a control character, so the file name is "Shelf_1"; the list
        // has three scans, which appear as "(3)".
        listWithItems("Shelf\t1", inventId, "111", "111", "222");
        listWithItems("Empty", inventId);
        File dir = new File(context.getCacheDir(), "out");
        dir.mkdirs();
        List<int[]> messages = run(new UploadListsTask(Uri.fromFile(dir), context, inventId));
        assertArrayEquals(new int[]{1, 100, R.string.msg_data_successfully_saved}, messages.get(messages.size() - 1));
        // The empty list produces no file.
        assertArrayEquals(new String[]{"Shelf_1 (3).csv"}, dir.list());
        // Each file starts with a byte order mark and holds one "barcode;count" line per barcode,
        // each ending in CRLF, with repeated scans summed: 111 scanned twice gives "111;2".
        assertEquals("\ufeff111;2\r\n222;1\r\n",
                new String(Files.readAllBytes(new File(dir, "Shelf_1 (3).csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void exportsToATreeUri() throws Exception {
        File root = new File(context.getCacheDir(), "tree");
        root.mkdirs();
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under the authority the tree Uri names, and points it at the
        // temporary folder.
        Robolectric.buildContentProvider(FolderProvider.class).create(info).get().root = root;
        long inventId = ((data.GroupData) db.createInventory("Store").valueAt(0)).id;
        listWithItems("Shelf", inventId, "111");
        // The tree's document id "." stands for the provider's root folder; no delimiter is set,
        // so the line uses a comma.
        run(new UploadListsTask(DocumentsContract.buildTreeDocumentUri("test.documents", "."), context, inventId));
        assertEquals("\ufeff111,1\r\n", new String(Files.readAllBytes(new File(root, "Shelf (1).csv").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void anExportErrorEndsInTheErrorMessage() throws Exception {
        long inventId = ((data.GroupData) db.createInventory("Store").valueAt(0)).id;
        listWithItems("Shelf", inventId, "111");
        // The target folder was never created, so the export ends in state 2 with the saving-error
        // message.
        List<int[]> messages = run(new UploadListsTask(Uri.fromFile(new File(context.getCacheDir(), "missing/dir")), context, inventId));
        assertArrayEquals(new int[]{2, 100, R.string.msg_an_error_occurred_saving_data}, messages.get(messages.size() - 1));
    }

    /** A document provider over one folder, as the system's folder picker hands one on. */
    public static class FolderProvider extends DocumentsProvider {
        File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Creates an empty file named displayName in root and uses that name as the document id,
         * so openDocument can find the file again.
         */
        @Override
        public String createDocument(String parentId, String mimeType, String displayName) throws FileNotFoundException {
            try {
                new File(root, displayName).createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return displayName;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // Opens the file under root with the mode the caller asked for, parsed into
            // ParcelFileDescriptor flags.
            return ParcelFileDescriptor.open(new File(root, documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean isChildDocument(String parentId, String documentId) {
            // Every document counts as inside the tree, so no access check rejects the export.
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // The query methods return empty cursors that have only their id column.
            return new MatrixCursor(new String[]{DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }

        @Override
        public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
            return new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID});
        }
    }
}
