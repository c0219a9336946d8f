/*
 * Collects scanned codes from two sources and hands each one to the subclass through
 * onBarcodeFound. A hardware scanner's key events are gathered character by character in
 * barcodeBuffer until Enter arrives. NFC tags reach onNewIntent through foreground dispatch, and
 * the tag ID is sent as a hex string. setupNfc runs in onCreate so that the pending intent and
 * tech lists exist before onResume enables dispatch; onPause disables it again. Subclasses clear
 * scanEnabled to let key events reach normal handling instead of the buffer.
 */
package ixneza.revisor.free.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import util.HexUtil;

public abstract class BaseScanActivity extends AppCompatActivity {
    private PendingIntent pendingIntent;
    private NfcAdapter nfcAdapter;
    /**
     * Each inner array holds one technology, so a tag matching any single entry is dispatched
     * here.
     */
    private String[][] techLists;
    /**
     * Characters received since the last delivered code; it is reset to empty after each delivery.
     */
    private String barcodeBuffer = "";
    /**
     * When false, dispatchKeyEvent skips buffering and passes every key event to default handling,
     * for example while a text field needs the keys.
     */
    protected boolean scanEnabled = true;

    /**
     * Called on the UI thread with either a non-blank keyed code or the hex ID of an NFC tag.
     */
    protected abstract void onBarcodeFound(String barcode);

    private void setupNfc() {
        // SINGLE_TOP delivers tag intents to onNewIntent of the running instance instead of
        // starting a new one. Mutable, since the system adds the tag to this intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
        techLists = new String[][]{
                new String[]{NfcA.class.getName()},
                new String[]{NfcB.class.getName()},
                new String[]{NfcF.class.getName()},
                new String[]{NfcV.class.getName()},
                new String[]{IsoDep.class.getName()},
                new String[]{Ndef.class.getName()},
                new String[]{NdefFormatable.class.getName()},
                new String[]{TagTechnology.class.getName()},
                new String[]{MifareClassic.class.getName()},
                new String[]{MifareUltralight.class.getName()},
                new String[]{NfcBarcode.class.getName()},
        };
        // getDefaultAdapter returns null on devices without NFC, which is why enable and disable
        // both check for null.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    private void enableNfcDispatch() {
        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techLists);
    }

    private void disableNfcDispatch() {
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }


    // Hardware scanners type the code as key events terminated by Enter.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        String skey = null;
        // getUnicodeChar is 0 for keys with no character, such as Shift or arrow keys, so skey
        // stays null and those keys are never appended.
        if (event.getUnicodeChar() != 0) {
            skey = String.valueOf(Character.toChars(event.getUnicodeChar()));
        }
        Log.d("BaseScanActivity", "dispatchKeyEvent: Action: " + actionName(event.getAction()) + " keyEvent:" + KeyEvent.keyCodeToString(event.getKeyCode()) + ", displayLabel:" + skey);
        if (!scanEnabled) return super.dispatchKeyEvent(event);
        int keyCode = event.getKeyCode();
        // Enter is consumed on key down even when nothing is buffered, and its key up falls
        // through to super.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A buffer that is empty or holds only whitespace is not delivered.
            if (!barcodeBuffer.trim().equalsIgnoreCase("")) {
                Log.d("BaseScanActivity", "dispatchKeyEvent: onBarcodeFound after Enter Down");
                onBarcodeFound(barcodeBuffer);
                barcodeBuffer = "";
            }
            return true;
        }
        // Example: a scanner sending 1, 2, 3 and then Enter builds "1", "12", "123", and the Enter
        // step delivers "123". Key up events for characters go to super.
        if (keyCode != 0 && skey != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.d("BaseScanActivity", "dispatchKeyEvent, addSymbol to barcode " + barcodeBuffer + "[" + skey + "]");
            barcodeBuffer += skey;
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Used only to build log text; an unknown action is rendered as its number.
     */
    public static String actionName(int action){
        switch(action){
            case KeyEvent.ACTION_DOWN : return "ACTION_DOWN";
            case KeyEvent.ACTION_UP : return "ACTION_UP";
            case KeyEvent.ACTION_MULTIPLE : return "ACTION_MULTIPLE";
            default : return Integer.toString(action);
        }
    }


    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setupNfc();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents that carry no tag, such as an ordinary relaunch, are ignored.
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tagFromIntent != null) {
            barcodeBuffer = HexUtil.toHexString(tagFromIntent.getId());
            Log.d("BaseScanActivity", "barcode from nfc found: " + barcodeBuffer);
            onBarcodeFound(barcodeBuffer);
            barcodeBuffer = "";
        }
    }

    @Override
    protected void onPause() {
        // Dispatch is disabled before super.onPause because foreground dispatch may only be active
        // while the activity is in the foreground.
        disableNfcDispatch();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lets the activity receive key events even when no focused view would take them, so
        // scanner input reaches dispatchKeyEvent.
        takeKeyEvents(true);
        enableNfcDispatch();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
