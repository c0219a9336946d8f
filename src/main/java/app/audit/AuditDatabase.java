/*
 * Keeps a local SQLite store of inventories, the count lists inside each inventory, the items
 * counted on each list, a base catalog of known items, and the expected remains for each
 * inventory. A scan goes through addScannedItem, then findBaseItem, then addItemToList.
 * findBaseItem looks the barcode up through buildBarcodeWhere. addItemToList adds the scanned
 * amount to the list row and reads the matching remain. Weight barcodes are recognised by
 * isWeightBarcode from shared preferences (prefix list, prefix length, item code length, checksum
 * length); the item code then drives LIKE matching, and the trailing digits give the amount.
 * Methods without a database parameter open and close their own connection, while methods that
 * take an SQLiteDatabase leave opening, closing and transactions to the caller.
 */
package app.audit;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import ixneza.revisor.free.R;
import ixneza.revisor.free.common.dialogs.StringListPreference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import data.GroupData;

public class AuditDatabase extends SQLiteOpenHelper {
    /**
     * Set once in the constructor; used to read default shared preferences, show toasts and
     * resolve string resources.
     */
    private Context context;

    /**
     * result holds name, size and barcode at indexes 0 to 2, as returned by findBaseItem;
     * weightAmount of 0 or more is added as given, while a negative value means the amount is read
     * from the scanned code; for example an existing row with amount 3 and a plain barcode gives 3
     * + 1 = 4, written back under the same item_id.
     */
    private ListItem addItemToList(SQLiteDatabase db, Long list_id, String[] result, ListItem listItem, int weightAmount) {
        String barcode = result[2];

        int amount = 0;
        int item_id = 0;
        int remain = 0;
        ContentValues values = new ContentValues();

        // check if already exist in items
        WhereClause items_barcode = buildBarcodeWhere(barcode, false, false);
        // The barcode clause is parenthesized and its args come first, so list_id is appended last
        // to match the trailing " and list_id=?" placeholder.
        List<String> itemsArgs = new ArrayList<>(Arrays.asList(items_barcode.args));
        itemsArgs.add(String.valueOf(list_id));

        Cursor cursor1 = db.query("items",
                new String[]{"items.amount", "items.item_id"},
                items_barcode.clause + " and list_id=?",
                itemsArgs.toArray(new String[0]),
                null, null, null);

        if (cursor1.moveToFirst()) {
            if (!cursor1.isNull(0)) {
                amount = cursor1.getInt(0);
            }
            if (!cursor1.isNull(1)) {
                item_id = cursor1.getInt(1);
            }
        } else {
            // No row for this barcode in the list yet, so the flag switches the write below to an
            // insert; when a row exists the flag is left as the caller set it.
            listItem.setChecked(true);
        }
        cursor1.close();

        // check remains
        WhereClause remains_barcode = buildBarcodeWhere(barcode, false, false);
        List<String> remainsArgs = new ArrayList<>(Arrays.asList(remains_barcode.args));
        remainsArgs.add(String.valueOf(list_id));

        // Looks up the remain for this barcode in the inventory that owns the list; only the first
        // row is read and remain stays 0 when nothing matches.
        Cursor cursorRemains = db.query("remains",
                new String[]{"amount"},
                remains_barcode.clause + " AND invent_id in (select invent_id from lists where list_id= ? )",
                remainsArgs.toArray(new String[0]),
                null, null, null);
        if (cursorRemains.moveToFirst() && !cursorRemains.isNull(0)) {
            remain = cursorRemains.getInt(0);
        }
        cursorRemains.close();

        values.put("barcode", barcode);
        values.put("name", result[0]);
        values.put("list_id", list_id);
        values.put("size", result[1]);

        if (weightAmount > -1) {
            amount = amount + weightAmount;
        } else {
            // Prefers listItem.code, the code as scanned, because result[2] is the catalog barcode
            // and only the scanned code carries the weight digits.
            amount = amount + parseWeightAmount(this.context, TextUtils.isEmpty(listItem.code) ? barcode : listItem.code);
        }

        values.put("amount", amount);

        if (listItem.isChecked()) {
            db.insert("items", null, values);
        } else {
            values.put("item_id", item_id);
            // Passing the existing item_id makes replace overwrite that row instead of adding a
            // second row for the same barcode.
            db.replace("items", null, values);
        }
        listItem.title = result[0];
        listItem.subtitle = result[1];
        // From here the item reports the catalog barcode, not the scanned one, and quantity is the
        // new running total.
        listItem.code = barcode;
        listItem.quantity = amount;
        listItem.extraCount = remain;
        return listItem;
    }

    /**
     * Returns 1 for any barcode that isWeightBarcode rejects; for a weight barcode it reads the
     * digits between the item code and the checksum, e.g. with defaults prefix 2, code 6, checksum
     * 1 and "22" in the prefix list, "2212345600250" gives substring(8, 12) = "0025", so 25.
     */
    public static int parseWeightAmount(Context context, String barcode) {
        int amount = 1;
        if (isWeightBarcode(context, barcode, true)) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            int codeLength;
            int prefixLength;
            int checkSumLength;
            try {
                // The lengths are stored as strings with defaults 6, 2 and 1; a value that does
                // not parse falls back to the amount 1.
                codeLength = Integer.parseInt(sharedPref.getString("code_of_weight_good", "6"));
                prefixLength = Integer.parseInt(sharedPref.getString("prefix_length", "2"));
                checkSumLength = Integer.parseInt(sharedPref.getString("last_checksum_length", "1"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return amount;
            }
            // isWeightBarcode has already required length minus checksum to exceed prefix plus
            // code, so this range holds at least one character.
            String strAmount = barcode.substring(prefixLength + codeLength, barcode.length() - checkSumLength);
            try {
                amount = Integer.parseInt(strAmount);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // Non-digit characters in the amount part show a format error and leave the amount
                // at 1.
                Toast.makeText(context, context.getString(R.string.strWeightFormatError), Toast.LENGTH_SHORT).show();
            }
        }

        return amount;
    }


    /**
     * Pairs an SQL fragment with its selection args so callers can append their own conditions and
     * args in matching order.
     */
    private class WhereClause {
        final String clause;
        final String[] args;

        WhereClause(String clause, String[] args) {
            this.clause = clause;
            this.args = args;
        }
    }

    /**
     * Builds a parenthesized WHERE fragment and its bound args in placeholder order. The toast
     * flag is passed on to isWeightBarcode. matchSize adds the size column as a second match when
     * double barcodes are enabled.
     */
    private WhereClause buildBarcodeWhere(String barcode, boolean matchSize, boolean toast) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        List<String> selectionArgs = new ArrayList<>();
        StringBuilder selection = new StringBuilder();

        if (isWeightBarcode(context, barcode, toast)) {
            int codeOfGoodLength;
            int prefixLength;
            try {
                codeOfGoodLength = Integer.parseInt(sp.getString("code_of_weight_good", "6"));
                prefixLength = Integer.parseInt(sp.getString("prefix_length", "2"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // When the lengths do not parse, only an exact barcode match is returned, without
                // the size alternative below.
                return new WhereClause("barcode = ?", new String[]{barcode});
            }
            // Cuts out the item code after the prefix, e.g. "2212345600250" with prefix 2 and code
            // 6 gives "123456".
            String itemCode = barcode.substring(prefixLength, codeOfGoodLength + prefixLength);

            selection.append("(");
            List<String> likingClause = new ArrayList<>();

            // match the item code placed at any offset from 0 up to the prefix length
            for (int i = prefixLength; i >= 0; i--) {
                String s = buildLikePattern(i, itemCode);
                likingClause.add("barcode LIKE ?");
                selectionArgs.add(s);
            }
            selection.append(String.join(" OR ", likingClause));
            selection.append(")");

        } else {
            selection.append("barcode = ?");
            selectionArgs.add(barcode);
        }

        if (sp.getBoolean("double_barcode", false)) {
            // Only findBaseItem asks for this; the items and remains queries pass false, and
            // remains has no size column to match.
            if (matchSize) {
                selection.append(" OR size = ?");
                selectionArgs.add(barcode);
            }
        }

        // The outer parentheses keep the OR terms grouped when callers append " and ..." after the
        // fragment.
        String selectionStr = "(" + selection.toString() + ")";
        return new WhereClause(selectionStr, selectionArgs.toArray(new String[0]));
    }

    // 0 - valid, 1 - invalid characters, 2 - too brief, 3 - already exists
    private int validateName(SQLiteDatabase db, String name, String targetName) {
        final String prohibitedChars = "|\\?*<\":;>+[]/'~`!@#$%^&+,.()\n";

        // Blank or whitespace-only names return 2 before the database is queried.
        if (name.trim().compareToIgnoreCase("") == 0) {
            return 2;
        }
        // Checks for the exact same name in the given table, so renames and new records are
        // compared only within one table.
        Cursor c = db.query(targetName,
                new String[]{"name"},
                " name=? ",
                new String[]{name}, null, null, null);
        // The duplicate check runs before the character check, so a duplicate name that also has
        // prohibited characters returns 3.
        if (c.moveToFirst()) {
            c.close();
            return 3;
        }

        // Any single prohibited character anywhere in the name gives 1.
        for (int i = 0; i < prohibitedChars.length(); i++) {
            if (name.contains(prohibitedChars.subSequence(i, i + 1))) {
                c.close();
                return 1;
            }
        }
        c.close();
        return 0;
    }

    /**
     * Each underscore in LIKE matches exactly one character and the trailing % matches the rest,
     * e.g. offset 1 and "123456" give "_123456%".
     */
    private String buildLikePattern(int offset, String code) {
        StringBuilder pattern = new StringBuilder();
        for (int j = 0; j < offset; j++) {
            pattern.append("_");
        }
        return pattern.append(code).append("%").toString();
    }

    private String currentTimestamp() {
        // Locale.US keeps ASCII digits whatever the device locale; this is the date text stored
        // for lists and inventories.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * A barcode counts as a weight barcode only if both settings are on, it starts with one of the
     * configured prefixes, and it is long enough to hold an amount after prefix and item code.
     */
    private static boolean isWeightBarcode(Context context, String barcode, boolean toast) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean resolveAmount = sp.getBoolean("support_of_weight_products", false) && AllListsFragment.readBooleanSetting(context, "mfqoiwhejbnmcbsi");
        if (!resolveAmount) {
            return false;
        }

        Iterator<String> iterator = StringListPreference.getValues(context, "prefix_list_weight_good").iterator();
        boolean matches = false;
        String regex = "";
        while (iterator.hasNext()) {
            // Each configured prefix is used as a regular expression followed by ".*", and
            // String.matches needs the whole string to match, so this is a starts-with test; any
            // one matching prefix sets the flag.
            regex = iterator.next() + ".*";
            if (barcode.matches(regex)) {
                matches = true;
            }
        }
        android.util.Log.d("dbg", "Barcode: " + barcode + " regexp " + regex + " matching: " + matches);
        if (!matches) {
            return false;
        }

        int codeOfGoodLength;
        int prefixLength;
        int checkSumLength;
        try {
            codeOfGoodLength = Integer.parseInt(sp.getString("code_of_weight_good", "6"));
            prefixLength = Integer.parseInt(sp.getString("prefix_length", "2"));
            checkSumLength = Integer.parseInt(sp.getString("last_checksum_length", "1"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        // Strictly greater leaves at least one amount digit; with defaults 6, 2 and 1 the barcode
        // must have at least 10 characters, so a 13-digit code passes.
        if (barcode.length() - checkSumLength > prefixLength + codeOfGoodLength) {
            return true;
        } else {
            // findBaseItem and parseWeightAmount pass true, while the items and remains lookups in
            // addItemToList pass false, so a short weight barcode shows the error once per scan
            // rather than three times.
            if (toast)
                Toast.makeText(context, context.getString(R.string.strWeightFormatError), Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public AuditDatabase(Context context) {
        // Database file "audit.db" at schema version 8; an older version number on disk triggers
        // onUpgrade.
        super(context, "audit.db", null, 8);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the full version 8 schema, with invent_id already on lists, so a fresh install
        // needs no migration.
        String SQL_CREATE_LISTS = "CREATE TABLE lists ( list_id INTEGER PRIMARY KEY, date TEXT, name TEXT, invent_id INTEGER );";
        String SQL_CREATE_ITEM_BASE = "CREATE TABLE items_base ( barcode TEXT PRIMARY KEY, name TEXT, size TEXT );";
        String SQL_CREATE_ITEMS = "CREATE TABLE items ( item_id INTEGER PRIMARY KEY, list_id INTEGER, barcode TEXT, name TEXT, size TEXT, amount INTEGER );";
        String SQL_CREATE_INVENTORY = "CREATE TABLE inventory ( invent_id INTEGER PRIMARY KEY, date TEXT, name TEXT );";
        String SQL_CREATE_REMAINS = "CREATE TABLE remains ( remains_id INTEGER PRIMARY KEY, invent_id INTEGER, barcode TEXT, amount INTEGER );";

        db.execSQL(SQL_CREATE_LISTS);
        db.execSQL(SQL_CREATE_ITEM_BASE);
        db.execSQL(SQL_CREATE_ITEMS);
        db.execSQL(SQL_CREATE_INVENTORY);
        db.execSQL(SQL_CREATE_REMAINS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Migrates only from version 7: adds inventory and remains, creates one inventory named
        // "1", and attaches every existing list to it.
        if (oldVersion == 7 && newVersion > 7) {
            db.beginTransaction();

            String SQL_CREATE_INVENTORY = "CREATE TABLE inventory ( invent_id INTEGER PRIMARY KEY, date TEXT, name TEXT );";
            String SQL_CREATE_REMAINS = "CREATE TABLE remains ( remains_id INTEGER PRIMARY KEY, invent_id INTEGER, barcode TEXT, amount INTEGER );";
            db.execSQL(SQL_CREATE_INVENTORY);
            db.execSQL(SQL_CREATE_REMAINS);

            String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            ContentValues inventory = new ContentValues();
            inventory.put("name", "1");
            inventory.put("date", currentDate);
            long inventId = db.insert("inventory", null, inventory);

            db.execSQL("alter table lists add column invent_id INTEGER;");

            ContentValues cv = new ContentValues();
            cv.put("invent_id", inventId);
            // A null where clause updates every row, so all lists from version 7 end up in the new
            // inventory.
            db.update("lists", cv, null, null);

            db.setTransactionSuccessful();
            db.endTransaction();

        } else {
            onCreate(db);
        }
    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on
     * downgrade, so a lower version opens with the schema left as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Builds one GroupData per inventory row, each carrying its lists; column indexes follow the
     * inventory CREATE order: 0 invent_id, 1 date, 2 name.
     */
    public ArrayList getInventories() {
        ArrayList inventories = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("inventory",
                null, null
                , null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                long invent_id = cursor.getLong(0);
                String inventName = cursor.getString(2);
                String inventDate = cursor.getString(1);
                // Reuses the open database for the nested list query; it is closed only after the
                // loop.
                ArrayList arrayList = queryListsForInventory(invent_id, db);
                GroupData groupData = new GroupData(inventName, invent_id, inventDate, arrayList);
                inventories.add(groupData);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return inventories;
    }

    public Cursor getAllBaseItems() {
        return searchBaseItems(null);
    }

    /**
     * A null filter returns the whole catalog; otherwise the filter is matched as a substring of
     * barcode or name, and any % or _ in it acts as a LIKE wildcard.
     */
    public Cursor searchBaseItems(String filter) {
        SQLiteDatabase db = this.getReadableDatabase();
        String selection = filter==null ? null :
        					"( barcode LIKE ? or name like ? )";
        String[] selectionArgs = filter == null ? null :
                new String[]{"%" + filter + "%", "%" + filter + "%"};
        // The barcode is aliased to _id as CursorAdapter requires; the database stays open because
        // the caller owns the returned cursor.
        return db.query("items_base",
                new String[]{"barcode as _id", "name", "size"},
                selection,
                selectionArgs, null, null, null);
    }
    /**
     * Finds an item in the base by barcode (or by size when double barcodes are enabled).
     *
     * @return null or array of 3 strings: 0:name, 1:size, 2:barcode
     */
    public String[] findBaseItem(SQLiteDatabase db, String barcode) {

        String[] resultArray = null;

        // search in base by barcode
        WhereClause whereClause = buildBarcodeWhere(barcode, true, true);
        // Only the first row is used; with weight LIKE patterns several catalog items can match,
        // and the query sets no order among them.
        Cursor cursor = db.query("items_base",
                new String[]{"name", "size", "barcode"},
                whereClause.clause,
                whereClause.args,
                null, null, null);

        if (cursor.moveToFirst()) {
            // was found by barcode
            resultArray = new String[3];
            resultArray[0] = cursor.getString(0);
            resultArray[1] = cursor.getString(1);
            resultArray[2] = cursor.getString(2);
        }

        cursor.close();
        return resultArray;
    }

    public String getListName(Long listId, boolean showAmount) {
        String listName = "";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("lists",
                new String[]{"name"},
                " list_id=\"" + listId + "\" "
                , null, null, null, null);
        if (cursor.moveToFirst()) {
            listName = cursor.getString(0);
        }
        cursor.close();

        // sum(amount) is NULL when the list has no items, so the " (total)" suffix is added only
        // for a list with items and only when showAmount is set.
        Cursor cursor1 = db.query("items",
                new String[]{"sum(amount) as amount"},
                " list_id=\"" + listId + "\" "
                , null, null, null, null);
        if (cursor1.moveToFirst()) {
            String amount = cursor1.getString(0);
            if (amount != null) {
                if (showAmount) {
                    listName = listName + " (" + amount + ")";
                }
            }
        }
        cursor1.close();
        db.close();
        return listName;
    }

    /**
     * Joins each item to the remain for the same barcode in the list's inventory; the left join
     * keeps items that have no remain, and each matching remains row yields its own entry.
     */
    public ArrayList getListItems(Long listId) {
        ArrayList listItems = new ArrayList();
        String table = "lists inner join items on ( items.list_id=lists.list_id )  "
                + "left join remains on (items.barcode = remains.barcode and lists.invent_id=remains.invent_id)";

        String priColumns[] = new String[]{"items.name", "items.size", "items.barcode", "items.amount", "remains.amount as remain"};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query(table,
                priColumns,
                "(items.list_id=" + listId + ") ",
                null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                ListItem listItem = new ListItem(String.valueOf(0),
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2),
                        cursor.getInt(3),
                        cursor.getInt(4)); // remain value
                listItems.add(listItem);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return listItems;
    }

    public void deleteBaseItem(String item) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("items_base",
                " barcode=?", new String[]{item});
        db.close();
    }

    public void deleteRecord(String id, String table) {
        SQLiteDatabase db = this.getWritableDatabase();
        deleteRecordInDatabase(id, table, db);
        db.close();
    }

    /**
     * For "inventory" it deletes each list of that inventory through a recursive call with
     * "lists", then the inventory row and its remains; any other table value deletes the list with
     * that id and its items.
     */
    public void deleteRecordInDatabase(String id, String table, SQLiteDatabase db) {
        String whereItems = " list_id" + "='" + id + "'";
        if ("inventory".equals(table)) {

            Cursor c = db.query("lists",
                    null, " invent_id=" + id + " "
                    , null, null, null, null);

            if (c.moveToFirst()) {
                do {
                    // Column 0 of lists is list_id, which the recursive call uses to delete the
                    // list and its items.
                    String listId = c.getString(0);

                    deleteRecordInDatabase(listId, "lists", db);

                } while (c.moveToNext());
            }
            c.close();

            db.delete("inventory",
                    " invent_id" + "='" + id + "'", null);

            db.delete("remains",
                    " invent_id" + "='" + id + "'", null);

        } else {
            db.delete("lists",
                    whereItems, null);

            //delete all items from list
            db.delete("items",
                    whereItems, null);
        }
    }


    /**
     * Uses the caller's database, so it can run inside the caller's transaction before new remains
     * are inserted.
     */
    public void deleteRemains(long inventId, SQLiteDatabase db) {
        db.delete("remains",
                " invent_id" + "='" + String.valueOf(inventId) + "'", null);
    }

    /**
     * Empties every table except items_base, so the catalog is kept.
     */
    public void clearAll() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("inventory", null, null);
        db.delete("remains", null, null);
        db.delete("lists", null, null);
        db.delete("items", null, null);
        db.close();
    }

    public void clearBaseItems() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("items_base",
                null, null);
        db.close();
    }

    /**
     * Deletes every row of this barcode in the list, not only one.
     */
    public void deleteListItem(String barcode, long listId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("items",
                " list_id=? and barcode=?", new String[]{String.valueOf(listId), barcode});
        db.close();
    }

    /**
     * barcode is the primary key of items_base, so conflictAlgorithm decides what happens to a
     * duplicate barcode.
     */
    public long insertBaseItem(StringTriple strTriple, SQLiteDatabase db, int conflictAlgorithm) {
        ContentValues values = new ContentValues();
        values.put("barcode", strTriple.first);
        values.put("name", strTriple.second);
        values.put("size", strTriple.third);
        // Returns the new row id, or -1 when the row was not inserted, for example when the
        // conflict algorithm is CONFLICT_IGNORE and the barcode exists.
        return db.insertWithOnConflict("items_base", null, values, conflictAlgorithm);
    }

    /**
     * remains has no uniqueness on barcode, so inserting the same barcode twice for an inventory
     * adds a second row.
     */
    public long insertRemains(long inventId, String barcode, int amount, SQLiteDatabase db) {
        ContentValues values = new ContentValues();
        values.put("barcode", barcode);
        values.put("amount", amount);
        values.put("invent_id", inventId);
        return db.insert("remains", null, values);
    }

    /**
     * @return 0- Successfully renamed  1-invalid name 2-too brief name 3-exists
     */
    public int renameRecord(Long id, String name, String from) {
        SQLiteDatabase db = this.getWritableDatabase();

        int validationResult = validateName(db, name, from);

        if (validationResult == 0) {
            ContentValues cv = new ContentValues();
            cv.put("name", name);
            db.update(from, cv, ("inventory".equals(from) ? " invent_id=" : " list_id=") + id + " ", null);
        }

        db.close();
        return validationResult;
    }

    /**
     * Sets the amount outright instead of adding to it; when the barcode is not yet on the list a
     * new row is inserted with null name and size.
     */
    public void setListItemAmount(String barcode, long listId, int amount) {
        String name, size;

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.query("items",
                new String[]{"amount", "item_id", "name", "size"},
                " list_id=? and barcode=? ",
                new String[]{String.valueOf(listId), barcode}, null, null, null);

        int item_id = 0;
        name = null;
        size = null;
        if (cursor.moveToFirst()) {
            item_id = cursor.getInt(1);
            name = cursor.getString(2);
            size = cursor.getString(3);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        values.put("barcode", barcode);
        values.put("name", name);
        values.put("list_id", listId);
        values.put("size", size);
        values.put("amount", amount);

        // An item_id above 0 marks an existing row to overwrite, because the cursor gave no row
        // otherwise.
        if (item_id > 0) {
            values.put("item_id", item_id);
            db.replace("items", null, values);
        } else {
            db.insert("items", null, values);
        }

        db.close();
    }

    /**
     * Returns a single-entry SparseArray whose key is the status: 0 to 3 from validateName, or 4
     * when 5 lists already exist. date and id are set only when the name was accepted. The count
     * is only checked while the setting is false. Otherwise countAmount stays 0 and there is no
     * limit.
     */
    public SparseArray createList(String name, long invent_id) {

        SQLiteDatabase db = this.getWritableDatabase();

        SparseArray<WordRecord> sparseArray = new SparseArray();
        WordRecord wordRecord = new WordRecord();
        wordRecord.name = name;
        wordRecord.inventId = invent_id;

        int countAmount = 0;
        int validationResult;

        // The count is skipped while this setting is true, leaving countAmount at 0 and removing
        // the five-list limit.
        if (!AllListsFragment.readBooleanSetting(context, "jncnwonoiqmwefjncjwe")) {
            Cursor cursor = db.query("lists",
                    new String[]{"count(*)"},
                    null
                    , null, null, null, null);

            if (cursor.moveToFirst()) {
                countAmount = cursor.getInt(0);
            }
            cursor.close();
        }

        if (countAmount < 5) {

            wordRecord.date = currentTimestamp();
            validationResult = validateName(db, name, "lists");
            if (validationResult == 0) {
                ContentValues values = new ContentValues();
                values.put("date", wordRecord.date);
                values.put("name", wordRecord.name);
                values.put("invent_id", wordRecord.inventId);
                // insert returns the new list_id, or -1 if the insert fails.
                wordRecord.id = db.insert("lists", null, values);
            }
        } else {
            // limit of records reached
            validationResult = 4;
        }

        db.close();
        // The status is the only key, so the caller gets the status and the record together.
        sparseArray.put(validationResult, wordRecord);
        return sparseArray;
    }

    /**
     * Mirrors createList for the inventory table: status 0 to 3 from validateName or 4 at five
     * inventories, with date and id filled in only when the name is accepted.
     */
    public SparseArray createInventory(String name) {

        SparseArray<GroupData> sparseArray = new SparseArray();
        SQLiteDatabase db = this.getWritableDatabase();

        GroupData groupData = new GroupData();
        groupData.name = name;

        int countAmount = 0;
        int validationResult;

        if (!AllListsFragment.readBooleanSetting(context, "jncnwonoiqmwefjncjwe")) {
            Cursor cursor = db.query("inventory",
                    new String[]{"count(*)"},
                    null
                    , null, null, null, null);

            if (cursor.moveToFirst()) {
                countAmount = cursor.getInt(0);
            }
            cursor.close();
        }

        if (countAmount < 5) {

            validationResult = validateName(db, name, "inventory");
            if (validationResult == 0) {

                groupData.date = currentTimestamp();

                ContentValues values = new ContentValues();
                values.put("date", groupData.date);
                values.put("name", groupData.name);
                groupData.id = db.insert("inventory", null, values);
            }
        } else {
            // limit of records reached
            validationResult = 4;
        }
        sparseArray.put(validationResult, groupData);
        return sparseArray;
    }

    /**
     * Returns null when the barcode is not in the catalog unless both adding absent items and the
     * "dct_simple_mode" scan mode are on; in that case the item is added with " " as name and
     * size.
     */
    public ListItem addScannedItem(SQLiteDatabase db, String barcode, Long listId, int count) {

        ListItem result = null;
        String[] itemProperties = findBaseItem(db, barcode);
        ListItem listItem = new ListItem();
        if (itemProperties != null) {
            listItem.code = barcode;
            result = addItemToList(db, listId, itemProperties, listItem, count);
        } else {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            boolean addAbsentItem = sp.getBoolean("add_absent_items", false);
            boolean isModeDCT = sp.getString("scan_mode", "").equals("dct_simple_mode");

            if (addAbsentItem && isModeDCT) {
                itemProperties = new String[]{" ", " ", barcode};
                result = addItemToList(db, listId, itemProperties, listItem, count);
            }
        }

        return result;
    }

    /**
     * Uses the caller's database; a list with no items sums to NULL.
     */
    public int getListTotalAmount(Long listId, SQLiteDatabase db) {
        int result = 0;

        Cursor cursor1 = db.query("items",
                new String[]{"sum(amount) as amount"},
                " list_id=\"" + listId + "\" "
                , null, null, null, null);
        if (cursor1.moveToFirst()) {
            result = cursor1.getInt(0);
        }
        cursor1.close();

        return result;
    }

    public ArrayList getInventoryLists(long inventoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList lists = queryListsForInventory(inventoryId, db);
        db.close();
        return lists;
    }

    /**
     * Reads lists by column position: 0 list_id, 1 date, 2 name, 3 invent_id; for a list with
     * items the name gets its total as " (n)" and the total is also passed to WordRecord.
     */
    public ArrayList queryListsForInventory(long inventId, SQLiteDatabase db) {
        ArrayList listsData = new ArrayList();
        Cursor cursor = db.query("lists",
                null, " invent_id=" + String.valueOf(inventId) + " "
                , null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(0);
                Cursor cursor1 = db.query("items",
                        new String[]{"sum(amount) as amount"},
                        " list_id=\"" + id + "\" "
                        , null, null, null, null);
                if (cursor1.moveToFirst()) {
                    String amount = cursor1.getString(0);
                    String listName = cursor.getString(2);
                    if (amount != null) {
                        listName = listName + " (" + amount + ")";
                        WordRecord wordRecord = new WordRecord(listName,
                                cursor.getString(1),
                                cursor.getLong(0),
                                cursor.getLong(3),
                                Integer.parseInt(amount));
                        listsData.add(wordRecord);
                    } else {
                        WordRecord wordRecord = new WordRecord(listName,
                                cursor.getString(1),
                                cursor.getLong(0),
                                cursor.getLong(3));
                        listsData.add(wordRecord);
                    }
                }
                cursor1.close();
            } while (cursor.moveToNext());

        }
        cursor.close();
        return listsData;
    }

    /**
     * The inner join means this is true only when some list of the inventory has at least one
     * item; empty lists alone give false.
     */
    public boolean hasLists(long invent_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("lists inner join items on lists.list_id = items.list_id",
                null, " invent_id=" + String.valueOf(invent_id) + " "
                , null, null, null, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        db.close();
        return result;
    }

    public boolean hasRemains(long invent_id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.query("remains",
                null, " invent_id=" + String.valueOf(invent_id) + " "
                , null, null, null, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        db.close();
        return result;
    }

    /**
     * Converts the numeric id and goes through deleteRecord, so an "inventory" table value deletes
     * that inventory's lists, items and remains as well.
     */
    public void deleteRecordById(long id, String table) {
        deleteRecord(String.valueOf(id), table);
    }
}
