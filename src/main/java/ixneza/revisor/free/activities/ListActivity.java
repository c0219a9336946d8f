/*
 * Shows one inventory list and adds scanned barcodes to it. Barcodes come from the built-in camera
 * scanner, from an external scanner app through onActivityResult, or from a typed-in dialog. All
 * of them go to onBarcodeFound, which checks the item limit and the optional amount input.
 * processBarcode then writes the scan through AuditDatabase and updates the matching adapter row.
 * While the not-found dialog is open, the noBarcodeDialogShown flag blocks further scans; the flag
 * and the camera's visibility survive rotation through the saved state, and preferences read in
 * onResume control scrolling and sounds.
 */
package ixneza.revisor.free.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import ixneza.revisor.free.R;
import ixneza.revisor.free.SettingsActivity;

import app.audit.AllListsFragment;
import app.audit.AuditDatabase;
import app.audit.ListItem;
import app.audit.ListItemAdapter;
import app.audit.SoundPlayer;
import app.audit.StringTriple;

import app.billing.BillingHelper;

import app.dialog.InputAmountSheet;

import java.util.ArrayList;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import util.PermissionUtil;

import com.google.zxing.Result;

public class ListActivity extends BaseScanActivity {
    protected ListView listView;
    private Menu menu;
    private BillingHelper premiumManager;
    private ListItemAdapter adapter;
    /**
     * Read from the "List_ID" intent extra in loadList, with 0 when the extra is absent; every
     * database call on this screen is keyed by it.
     */
    private Long listId;
    private TextView titleView;
    /**
     * Row data shared with the adapter, which is built over this list; processBarcode replaces
     * entries in it by position and then notifies the adapter.
     */
    private ArrayList items = null;
    /**
     * Holds the id of the purchase item that onCreateOptionsMenu adds only when the saved flag is
     * false; the default branch of onOptionsItemSelected compares against it.
     */
    private int customMenuItemId = 0;
    private View cameraView;
    private ZXingScannerView.ResultHandler scanResultHandler;
    private ZXingScannerView scannerView;
    /**
     * True while the not-found dialog is open; camera results are dropped, and onBarcodeFound only
     * plays the not-found sound, until OK clears it.
     */
    private boolean noBarcodeDialogShown = false;
    /**
     * Barcode shown as the not-found dialog's message, kept so the dialog can be rebuilt with the
     * same text after a restart.
     */
    private String noBarcodeText = "";
    private boolean scrollToScanned = true;
    private boolean smoothScrollToScanned = true;
    protected boolean soundOnSuccessScan = true;
    private boolean soundOnItemNotInList = true;
    private boolean useExternalScanner = false;
    /**
     * Request code for the external scanner; onActivityResult accepts a result only when it
     * carries this code.
     */
    private int scanRequestCode = 10;
    /**
     * Set when the add dialog saves an item, so that the next onBarcodeFound skips the success
     * sound once and then clears it.
     */
    private boolean scannedFromDialog = false;
    private boolean editMode = false;

    public ListActivity() {
    }

    /**
     * Order matters here: cameraView and the scanner must exist before the saved state can turn
     * the camera back on, and listView must be found before loadList attaches the header, footer
     * and adapter to it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_list);
        this.setupToolbar();
        this.premiumManager = new BillingHelper(this);
        this.premiumManager.startChecks();
        this.cameraView = this.findViewById(R.id.camera_container);
        this.initScanner();
        if (savedInstanceState != null) {
            // Restores the blocking not-found state; loadList reopens the dialog when this flag is
            // true.
            this.noBarcodeDialogShown = savedInstanceState.getBoolean("isnoBarcodedialog");
            this.noBarcodeText = savedInstanceState.getString("noBarcodedialogText");
            // The key is written only while the camera was visible, so a missing key reads as
            // false and the camera stays as the layout has it.
            if (savedInstanceState.getBoolean("isCameraOn", false)) {
                this.toggleCamera();
            }
        }

        this.listView = this.findViewById(R.id.list_view);
        this.loadList();
    }

    /**
     * Preferences are read again on every resume, so changes made in SettingsActivity apply as
     * soon as the user returns. SoundPlayer is set up here and released in onPause, so sounds can
     * play only while the screen is in front.
     */
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.scrollToScanned = prefs.getBoolean("scroll_to_scanned", true);
        this.smoothScrollToScanned = prefs.getBoolean("smooth_scroll_to_scanned", true);
        this.soundOnSuccessScan = prefs.getBoolean("sound_on_success_scan", true);
        this.soundOnItemNotInList = prefs.getBoolean("sound_on_item_not_in_list", true);
        this.useExternalScanner = prefs.getBoolean("use_external_bcs", false);
        SoundPlayer.getInstance();
        SoundPlayer.init(this);
        SoundPlayer.loadSounds();
        // The camera shown when the screen paused is opened again.
        if (this.cameraView.getVisibility() == View.VISIBLE) this.startCamera();
    }

    protected void onPause() {
        super.onPause();
        SoundPlayer.release();
        // The camera is given back while the screen is not in front, and on rotation or close.
        if (this.cameraView.getVisibility() == View.VISIBLE) this.stopCamera();
    }

    private void setupToolbar() {
        this.getSupportActionBar().setBackgroundDrawable(this.getResources().getDrawable(R.drawable.bg_action_bar));
    }

    public void onDestroy() {
        super.onDestroy();
    }



    /**
     * Flips the adapter between view and edit mode. The menu title is set to the label of the
     * opposite action: leaving edit mode shows "edit list", and entering it shows "end edit".
     * notifyDataSetChanged redraws every row in the new mode.
     */
    private void toggleMode(MenuItem item) {
        boolean wasEditMode = this.adapter.isEditMode();
        item.setTitle(wasEditMode ? R.string.action_edit_list : R.string.action_end_edit);
        editMode=wasEditMode;
        this.adapter.setEditMode(!wasEditMode);
        Log.d("ListActivity","Change mode.  before adapter.notifyDataSetChanged();");
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Adds a new row at the end of the list. When scrolling is on, it selects and checks the last
     * adapter index; for example, with 4 rows already present, the new row lands at index 4, which
     * getCount() - 1 gives after the add.
     */
    private void appendItem(ListItem scannedItem) {
        this.adapter.add(scannedItem);
        if (this.scrollToScanned) {
            this.listView.setItemChecked(this.adapter.getCount() - 1, true);
            this.listView.setSelection(this.adapter.getCount() - 1);
            this.adapter.notifyDataSetChanged();
            if (this.smoothScrollToScanned) {
                this.listView.smoothScrollToPosition(this.adapter.getCount() - 1);
            }
        }

    }

    /**
     * Writes one scan to the list and mirrors the result in the UI. A non-null returned item
     * either joins the end of the list or replaces the existing row with the same code. A null
     * item means the barcode is not in the list. The nested handlers close the SQLite handle and
     * then the helper, on both normal and failing paths. Any Exception ends in a crash report and
     * a "database locked" toast; the same reporting path also catches a Throwable that is not an
     * Exception.
     */
    private void processBarcode(String barcode, int amount) {
        try {
            AuditDatabase db = new AuditDatabase(this);

            try {
                SQLiteDatabase writableDb = db.getWritableDatabase();

                try {
                    ListItem scannedItem = db.addScannedItem(writableDb, barcode, this.listId, amount);
                    // The name is reloaded after every scan, so the header and the window title
                    // show whatever the database returns after the change.
                    String list_name = db.getListName(this.listId, true);
                    this.titleView.setText(list_name);
                    this.setTitle(list_name);
                    if (scannedItem != null) {
                        // The key is the row's index in the adapter; a new row gets the current
                        // count, the index it will take once appended.
                        scannedItem.key = String.valueOf(this.adapter.getCount());
                        // A checked returned item is handled as a new row: its checked mark is
                        // cleared before it is appended, so the row is not shown as checked.
                        if (scannedItem.isChecked()) {
                            scannedItem.setChecked(false);
                            appendItem(scannedItem);
                        } else {
                            // For a row that already exists, its position is found by barcode, and
                            // the updated item takes that slot in the shared list; the key is
                            // reset to the same position.
                            int pos = this.adapter.findPosition(scannedItem.code);
                            scannedItem.key = String.valueOf(pos);
                            this.items.set(pos, scannedItem);
                            this.adapter.notifyDataSetChanged();
                            if (this.scrollToScanned) {
                                this.listView.setItemChecked(pos, true);
                                this.listView.setSelection(pos);
                                this.adapter.notifyDataSetChanged();
                                if (this.smoothScrollToScanned) {
                                    this.listView.smoothScrollToPosition(pos);
                                }
                            }
                        }
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        boolean showPopupIfNotInList = prefs.getBoolean("add_absent_items", false);
                        // The add-item popup appears only when the absent-items preference is on,
                        // the scan mode is not the simple mode, and the extra stored setting is
                        // true; in every other case the blocking not-found dialog is shown
                        // instead.
                        boolean dctSimpleMode = "dct_simple_mode".equals(prefs.getString("scan_mode", ""));
                        if (showPopupIfNotInList && !dctSimpleMode
                                && AllListsFragment.readBooleanSetting(this, "mnwhqpnfmsbsiwoen")) {
                            Dialog dialog = createAddDialog(barcode);
                            dialog.show();
                        } else {
                            Toast.makeText(this, getString(R.string.items_not_found) + ": " + barcode, Toast.LENGTH_SHORT).show();
                            // Stored before the dialog is built, because showNoBarcodeDialog uses
                            // this field as its message and onSaveInstanceState saves it.
                            this.noBarcodeText = barcode;
                            this.showNoBarcodeDialog();

                            if (this.soundOnItemNotInList) {
                                SoundPlayer.play(3, 1.0F);
                            }
                        }
                    }
                } catch (Throwable t) {
                    if (writableDb != null) {
                        try {
                            writableDb.close();
                        } catch (Throwable suppressed) {
                            t.addSuppressed(suppressed);
                        }
                    }

                    throw t;
                }

                if (writableDb != null) {
                    writableDb.close();
                }
            } catch (Throwable t) {
                try {
                    db.close();
                } catch (Throwable suppressed) {
                    t.addSuppressed(suppressed);
                }

                throw t;
            }

            db.close();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, R.string.database_locked, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Hides the camera and releases it when it is showing. Otherwise it shows the camera if the
     * permission is held, which is always the case before Android M, where permissions are granted
     * at install. When the permission is missing, it requests it with code 3, and
     * onRequestPermissionsResult shows the camera if the user grants it.
     */
    private void toggleCamera() {
        if (this.cameraView.getVisibility() == View.VISIBLE) {
            this.cameraView.setVisibility(View.GONE);
            this.stopCamera();
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || this.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            this.showCameraView();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
                // Explains the need with a toast before the system prompt, only when the platform
                // reports that a rationale should be shown.
                Toast.makeText(this, R.string.need_permission_camera, Toast.LENGTH_SHORT).show();
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 3);
        }

    }

    private void initScanner() {
        this.scannerView = this.findViewById(R.id.scanner_view);
        // The handler keeps the last accepted barcode and its time. A repeat counts only if it
        // follows the last accepted read, so the window does not slide on ignored reads. For
        // example, with the code read at 1000 ms, a repeat at 1500 ms is ignored (500 < 750),
        // while one at 1800 ms is accepted (800 ≥ 750).
        this.scanResultHandler = new ZXingScannerView.ResultHandler() {
            private long lastScanTime=0;
            private String lastBarcode;

            public void handleResult(Result rawResult) {
                // Scanning is started again before anything else, so the camera keeps reading even
                // when this result is then ignored.
                scannerView.scanForResult(ListActivity.this.scanResultHandler);
                if (!noBarcodeDialogShown) {
                    String barcode = rawResult.getText();
                    if (!TextUtils.isEmpty(barcode)) {
                        // ignore the same barcode read again within 750 ms
                        if (barcode.equals(lastBarcode) && (SystemClock.elapsedRealtime()-lastScanTime< 750)) {
                            return;
                        }
                        // Recorded only when a read is accepted, so ignored repeats do not extend
                        // the window.
                        lastBarcode = barcode;
                        lastScanTime = SystemClock.elapsedRealtime();
                        Log.d("ListActivity", "barcodeFound from camera: " + barcode);
                        onBarcodeFound(barcode);
                    }


                }
            }
        };
        this.scannerView.setResultHandler(this.scanResultHandler);
    }

    private void processBarcodeAt(String barcode, int amount) {
        this.processBarcode(barcode, amount);
    }

    private void onListItemClicked(AdapterView parent, View view, int position, long id) {
        Log.d("ListActivity", "Item Clicked");
        this.listView.setSelection(position - 1);
        this.listView.setItemChecked(position - 1, true);
        this.adapter.notifyDataSetChanged();

    }

    /**
     * Starts the purchase flow through BillingHelper when the user accepts the offer dialog.
     */
    private void onPremiumConfirmed(DialogInterface dialog, int which) {
        this.premiumManager.buyProduct("ixneza.revisor.premium");
    }

    private static void onDismissClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void stopCamera() {
        this.scannerView.stopCamera();
    }

    private void startCamera() {
        this.scannerView.startCamera();
    }

    private void showCameraView() {
        this.cameraView.setVisibility(View.VISIBLE);
        this.startCamera();
    }

    /**
     * Builds a dialog that cannot be cancelled, so only its OK button clears noBarcodeDialogShown.
     * The flag is set just before show, which makes every scan from then on hit the blocked
     * branch.
     */
    private void showNoBarcodeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.items_not_found).setMessage(this.noBarcodeText).setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> noBarcodeDialogShown = false);
        Dialog noBarcodeDialog = dialog.create();
        noBarcodeDialog.setCancelable(false);
        this.noBarcodeDialogShown = true;
        noBarcodeDialog.show();
    }

    /**
     * Asks an installed scanner app to scan, with the result returned to onActivityResult. When no
     * app handles the intent, the failure is reported and a dialog offers to open the scanner
     * app's store page; cancel does nothing.
     */
    private void launchExternalScanner() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");

        try {
            this.startActivityForResult(intent, this.scanRequestCode);
        } catch (ActivityNotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.install_scanner_dialog_title).setIcon(android.R.drawable.ic_dialog_alert).setMessage(R.string.install_scanner_dialog_message);
            builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
                Intent storeIntent = new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.google.zxing.client.android"));
                ListActivity.this.startActivity(storeIntent);
            });

            builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            });
            builder.create().show();
        }

    }

    /**
     * Lets the user rename the list, prefilled with the current name. The database is opened once
     * to read the name and again inside the OK handler to rename, and each helper is closed after
     * use. A code outside 0 to 3 falls through the switch with no message.
     */
    public void showEditListDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        EditText text = new EditText(this);
        dialog.setIcon(android.R.drawable.ic_menu_edit);
        AuditDatabase db = new AuditDatabase(this);
        String list_name = db.getListName(this.listId, false);
        db.close();
        text.setText(list_name);
        dialog.setMessage(this.getString(R.string.list_name) + ": " + list_name).setTitle(R.string.enter_new_name).setView(text);
        dialog.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
            String name = text.getText().toString();
            AuditDatabase database = new AuditDatabase(this);
            // Result codes: 0 is a successful rename and the title is reloaded, 1 is a name with
            // invalid characters, 2 is an empty name, 3 is a duplicate name.
            int result = database.renameRecord(this.listId, name, "lists");
            switch (result) {
                case 0:
                    name = database.getListName(this.listId, true);
                    this.setTitle(name);
                    this.titleView.setText(name);
                    break;
                case 1:
                    Toast.makeText(this, R.string.invalid_name, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, R.string.list_name_cannot_be_empty, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(this, R.string.already_exists, Toast.LENGTH_SHORT).show();
            }

            database.close();
        });
        dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
        });
        dialog.create().show();
        // Asks for focus after show, so the field is ready for typing as soon as the dialog
        // appears.
        text.requestFocus();
    }

    /**
     * Opens the barcode dialog in add mode; with name and comment both null, the title, the
     * missing delete button and the follow-up scan all take the add path.
     */
    protected Dialog createAddDialog(String forBarcode) {
        return this.createBarcodeDialog(forBarcode, null, null);
    }

    /**
     * Shared add and edit dialog for a base item. Passing a name or a comment switches the title
     * to edit. Only a non-null name shows the delete button.
     */
    protected Dialog createBarcodeDialog(String barcode, String name, String comment) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_base_item);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.setTitle(name != null||comment != null?R.string.title_edit_item:R.string.title_add_item);
        TextView labelView = dialog.findViewById(R.id.txt_barcode_label);
        EditText nameText = dialog.findViewById(R.id.edit_item_name);
        EditText commentText = dialog.findViewById(R.id.edit_item_comment);
        nameText.setText(name != null ? name : "");
        commentText.setText(comment != null ? comment : "");
        Button okButton = dialog.findViewById(R.id.dialog_btn_ok);
        Button cancelButton = dialog.findViewById(R.id.dialog_btn_cancel);
        Button deleteButton = dialog.findViewById(R.id.dialog_btn_delete);
        labelView.setText(barcode);
        okButton.setOnClickListener(view -> {
            StringTriple triple = new StringTriple(barcode, nameText.getText().toString(), commentText.getText().toString());
            AuditDatabase db = new AuditDatabase(ListActivity.this);
            SQLiteDatabase writableDb = db.getWritableDatabase();
            // CONFLICT_REPLACE overwrites an existing base item with the same barcode, so saving
            // in edit mode replaces the old name and comment.
            db.insertBaseItem(triple, writableDb, SQLiteDatabase.CONFLICT_REPLACE);
            writableDb.close();
            db.close();
            scannedFromDialog = true;
            // In add mode the barcode is sent through onBarcodeFound again. The item now exists in
            // the base, so the scan takes the normal path, and the flag set above keeps the
            // success sound silent.
            if (name == null && comment == null) {
                Log.d("ListActivity", "add barcode from dialog: " + barcode);
                ListActivity.this.onBarcodeFound(barcode);
            }
            dialog.dismiss();
        });
        cancelButton.setOnClickListener(view -> dialog.dismiss());
        if (name != null) {
            deleteButton.setVisibility(View.VISIBLE);
            // Deletes the base item for this barcode. A locked database is reported with a toast.
            // The helper is closed in finally, and the dialog is dismissed whether the delete
            // worked or not.
            deleteButton.setOnClickListener(view -> {
                AuditDatabase db = new AuditDatabase(ListActivity.this);

                try {
                    SQLiteDatabase writableDb = db.getWritableDatabase();
                    db.deleteBaseItem(barcode);
                    writableDb.close();
                } catch (SQLiteDatabaseLockedException e) {
                    e.printStackTrace();
                    Toast.makeText(ListActivity.this, R.string.database_locked, Toast.LENGTH_SHORT).show();
                } finally {
                    db.close();
                }

                dialog.dismiss();
            });
        }

        return dialog;
    }

    /**
     * Builds the list screen: it reopens a pending not-found dialog, loads the rows, inflates the
     * header and footer, wires the add, edit and delete buttons, and sets the title. The adapter
     * is attached last. If the rows cannot be read, the list starts empty with a toast; if the
     * name cannot be read, the title is blank.
     */
    protected void loadList() {
        if (this.noBarcodeDialogShown) {
            this.showNoBarcodeDialog();
        }

        this.listId = this.getIntent().getLongExtra("List_ID", 0L);
        AuditDatabase db = new AuditDatabase(this);
        // Rows are loaded only when none are held yet, so a second call keeps the current list
        // instead of reading it again.
        if (this.items == null) {
            try {
                this.items = db.getListItems(this.listId);
            } catch (Exception e) {
                Toast.makeText(this, R.string.database_locked, Toast.LENGTH_SHORT).show();
                this.items = new ArrayList();
            }
        }

        View headerView = this.getLayoutInflater().inflate(R.layout.inventory_list_header, this.listView, false);
        View buttons = this.getLayoutInflater().inflate(R.layout.list_footer, this.listView, false);
        this.titleView = headerView.findViewById(R.id.inventory_list_header_txt_view_inventory_list_name);
        Button buttonAdd = buttons.findViewById(R.id.btn_add_item);
        // Manual entry: the typed text is passed to onBarcodeFound as if it had been scanned. An
        // empty text goes through the same path as any other text.
        buttonAdd.setOnClickListener(view -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(ListActivity.this);
            EditText text = new EditText(ListActivity.this);
            text.setSingleLine();
            dialog.setTitle(R.string.enter_barcode).setView(text).setIcon(android.R.drawable.ic_menu_edit);
            DialogInterface.OnClickListener okAction = (dialogInterface, id) -> {
                String barcode = text.getText().toString();
                Log.d("ListActivity", "barcode entered in dialog: " + barcode);
                ListActivity.this.onBarcodeFound(barcode);
                dialogInterface.dismiss();
            };
            dialog.setPositiveButton(android.R.string.ok, okAction);
            dialog.setNegativeButton(android.R.string.cancel, (dialogInterface, id) -> {
            });
            AlertDialog alertDialog = dialog.create();
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            // The Done key runs the same action as OK, which also dismisses the dialog.
            text.setImeOptions(EditorInfo.IME_ACTION_DONE);
            text.setImeActionLabel("wtf", EditorInfo.IME_ACTION_DONE);
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        okAction.onClick(alertDialog, 0);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            alertDialog.show();
        });
        Button buttonEdit = this.findViewById(R.id.btn_edit_list);
        // Uses the menu stored by onCreateOptionsMenu to find the edit-mode item, so this button
        // relies on the options menu having been created first. Focus is moved to the root view
        // before the mode changes.
        buttonEdit.setOnClickListener(view -> {
            MenuItem editListMenuItem = ListActivity.this.menu.findItem(R.id.action_edit_list_mode);
            view.getRootView().requestFocusFromTouch();
            toggleMode(editListMenuItem);
        });
        // Shown in edit mode only: deletes this list after a confirmation and closes the screen.
        this.findViewById(R.id.btn_inventory_listDelete).setOnClickListener(view ->
                new AlertDialog.Builder(ListActivity.this).setMessage(R.string.confirm_delete)
                        .setPositiveButton(android.R.string.yes, (dialogInterface, id) -> {
                            new AuditDatabase(ListActivity.this).deleteRecordById(this.listId, "lists");
                            ListActivity.this.finish();
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show());

        String list_name;
        try {
            list_name = db.getListName(this.listId, true);
        } catch (Exception e) {
            Toast.makeText(this, R.string.database_locked, Toast.LENGTH_SHORT).show();
            list_name = "";
        }

        this.titleView.setText(list_name);
        this.setTitle(list_name);
        db.close();

        // The header and footer are added before setAdapter, which older platform versions
        // require.
        // Not selectable: a tap on the title row is no item click.
        this.listView.addHeaderView(headerView, null, false);
        this.listView.addFooterView(buttons);
        // setItemChecked only marks a row when a choice mode is set.
        this.listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.listView.setDividerHeight(0);
        // The adapter works over the same items list that processBarcode and the clean-list action
        // use; the trailing false is passed to ListItemAdapter as given.
        this.adapter = new ListItemAdapter(this, R.layout.list_item, this.items, this.listId, headerView, false);
        this.listView.setAdapter(this.adapter);
        this.listView.setClickable(false);
        this.listView.setFocusable(false);
        this.listView.setFocusableInTouchMode(false);
        // With the list itself not clickable or focusable, focus goes to the views inside the
        // rows, such as their input fields.
        this.listView.setItemsCanFocus(true);
        this.listView.setOnItemClickListener((parent, view, position, id) -> ListActivity.this.onListItemClicked(parent, view, position, id));
    }

    @Override
    protected void onBarcodeFound(String barcode) {
        if (this.noBarcodeDialogShown) {
            if (this.soundOnItemNotInList) {
                SoundPlayer.play(3, 1.0F);
            }

        } else {
            int listItemsCount;
            boolean baseItemFound;
            try {
                AuditDatabase db = new AuditDatabase(this);

                try {
                    SQLiteDatabase writableDb = db.getWritableDatabase();

                    try {
                        // The success sound plays before the database reads, so the user hears a
                        // beep even if the scan is later refused by the limit.
                        if (this.soundOnSuccessScan && !scannedFromDialog) {
                            SoundPlayer.play(1, 1.0F);
                        }
                        scannedFromDialog = false;
                        Log.d("ListActivity", barcode);
                        listItemsCount = db.getListTotalAmount(this.listId, writableDb);
                        baseItemFound = db.findBaseItem(writableDb, barcode) != null;
                    } catch (Throwable t) {
                        if (writableDb != null) {
                            try {
                                writableDb.close();
                            } catch (Throwable suppressed) {
                                t.addSuppressed(suppressed);
                            }
                        }

                        throw t;
                    }

                    if (writableDb != null) {
                        writableDb.close();
                    }
                } catch (Throwable t) {
                    try {
                        db.close();
                    } catch (Throwable suppressed) {
                        t.addSuppressed(suppressed);
                    }

                    throw t;
                }

                db.close();
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(this, R.string.database_locked, Toast.LENGTH_SHORT).show();
                return;
            }

            boolean isSavedPremium = AllListsFragment.readBooleanSetting(this, "jncnwonoiqmwefjncjwe");
            boolean isNeedAddAmount = false;
            // With the saved flag false, scanning stops once the list total reaches 10. For
            // example, at a total of 9 the scan goes on and may bring the total to 10, and the
            // next scan is refused with the offer dialog.
            if ((listItemsCount >= 10) && !isSavedPremium) {
                Toast.makeText(this, R.string.premium_need_for_item, Toast.LENGTH_SHORT).show();
                showPremiumDialog();
                return;
            }
            if (PermissionUtil.isAmountForAllAllowed() && PermissionUtil.isAmountForAllEnabled()) {
                isNeedAddAmount = true;
            }
            // An amount is asked only when amount input is allowed and either amount-for-all is
            // both allowed and on, or the barcode is already in the base. The sheet starts from
            // parseWeightAmount's value for this barcode, and the chosen amount is written from
            // the sheet's callback, not here.
            if (PermissionUtil.isAmountInputAllowed() && (isNeedAddAmount || baseItemFound)) {
                int lastAmount = AuditDatabase.parseWeightAmount(this, barcode);
                InputAmountSheet.showInputAmount(getSupportFragmentManager(), this, lastAmount,
                        (amount) -> {
                            this.processBarcodeAt(barcode, amount);
                        });
                return;
            } else {
                // Without the amount sheet, the scan is written at once with -1 as the amount.
                this.processBarcodeAt(barcode, -1);
            }
        }
    }

    /**
     * Shows the list emptied by the clean-list action.
     */
    protected void onListReset() {
        // The adapter is emptied after the database rows were deleted, and the header name is read
        // again so the title matches the database.
        this.adapter.clear();
        String list_name = new AuditDatabase(this).getListName(this.listId, true);
        this.titleView.setText(list_name);
        this.setTitle(list_name);
    }

    private void showPremiumDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setIcon(android.R.drawable.star_big_on);
        dialog.setTitle(R.string.premium_offer_title);
        dialog.setPositiveButton(android.R.string.yes, this::onPremiumConfirmed);
        dialog.setNegativeButton(android.R.string.no, ListActivity::onDismissClick);
        dialog.create().show();
    }

    /**
     * Accepts only a successful result carrying scanRequestCode. A cancelled external scan returns
     * another result code and is ignored. The text in the SCAN_RESULT extra then takes the same
     * path as a camera scan.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // scanRequestCode is the code used in launchExternalScanner.
        if (requestCode == this.scanRequestCode && resultCode == RESULT_OK) {
            String barcode = data.getStringExtra("SCAN_RESULT");
            Log.d("ListActivity", "barcode found from external app from Activity result: " + barcode);
            this.onBarcodeFound(barcode);
        }

    }

    /**
     * Builds the options menu and keeps a reference for the edit button in the footer. The
     * purchase item is added only when the saved flag is false, so customMenuItemId keeps its
     * earlier value otherwise. The menu_hidden item is always hidden.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_list, menu);
        boolean isSavedPremium = AllListsFragment.readBooleanSetting(this, "jncnwonoiqmwefjncjwe");
        if (!isSavedPremium) {
            this.customMenuItemId = menu.add(R.string.to_premium_purchase).getItemId();
        }

        MenuItem editEnableViewItem = menu.findItem(R.id.menu_hidden);
        editEnableViewItem.setVisible(false);
        this.menu = menu;
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about:
                AllListsFragment.showAboutDialog(this);
                return true;
            case R.id.menu_camera:
                // The camera menu item does one of two things, depending on the preference read in
                // onResume: it launches the external app or toggles the built-in scanner.
                if (this.useExternalScanner) {
                    this.launchExternalScanner();
                } else {
                    this.toggleCamera();
                }

                return true;
            case R.id.menu_rename_list:
                // Reading the list name can fail while the database is locked, so failures in
                // opening the dialog become a toast.
                try {
                    this.showEditListDialog();
                } catch (Exception e) {
                    Toast.makeText(this, R.string.database_locked, Toast.LENGTH_SHORT).show();
                }

                return true;
            case R.id.menu_settings:
                this.startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_edit_list_mode:
                this.toggleMode(item);
                return true;
            case R.id.menu_action_tobase:
                this.startActivity(new Intent(this, ListDBActivity.class));
                return true;
            case R.id.menu_action_clean_list:
                // Removes every row of this list from the database by barcode, one call per row.
                // onListReset then clears the adapter and refreshes the title.
                AuditDatabase db = new AuditDatabase(this);
                for (Object listItem : this.items) {
                    db.deleteListItem(((ListItem) listItem).code, this.listId);
                }
                db.close();
                this.onListReset();
                return true;
            case R.id.menu_action_item_count:
                // getCount includes the header and footer views, so they are subtracted. For
                // example, 12 views with 1 header and 1 footer give 10 items.
                int rows = this.listView.getCount() - this.listView.getHeaderViewsCount() - this.listView.getFooterViewsCount();
                Toast.makeText(this, getString(R.string.item_count) + rows, Toast.LENGTH_SHORT).show();
                return true;
            default:
                if (item.getItemId() == this.customMenuItemId) {
                    this.showPremiumDialog();
                    return true;
                } else {
                    return super.onOptionsItemSelected(item);
                }
        }
    }

    /**
     * Saves the not-found dialog state and its text so that onCreate and loadList can show the
     * dialog again. The camera flag is stored only when the camera is showing.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isnoBarcodedialog", this.noBarcodeDialogShown);
        outState.putString("noBarcodedialogText", this.noBarcodeText);
        if (this.cameraView.getVisibility() == View.VISIBLE) {
            outState.putBoolean("isCameraOn", true);
        }

        super.onSaveInstanceState(outState);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 matches the request made in toggleCamera. An empty grantResults array, which is
        // returned when the request is interrupted, is treated as a denial.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.showCameraView();
            } else {
                Toast.makeText(this, R.string.need_permission_camera, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
