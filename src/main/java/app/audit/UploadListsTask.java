/*
 * Exports each list of one inventory that has items to its own CSV file in a chosen folder, on a
 * background thread, and reports progress to a Handler. execute must get the Handler as its first
 * argument, which doInBackground passes to exportLists. exportLists creates each file through
 * createOutputFile and publishes a percentage after each list. showProgress and onCancelled turn
 * progress or failure into int-array messages of state, percentage and string resource for that
 * Handler, and both the finish path and the cancel path drop the Context.
 */
package app.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import androidx.documentfile.provider.DocumentFile;
import util.FileNameSanitizer;

public class UploadListsTask extends AsyncTask {

    private Handler handler;
    Context context;
    private final Uri outputUri;
    private final long inventId;

    public UploadListsTask(Uri outputUri, Context context, long inventId){

        this.outputUri = outputUri;
        this.context = context;
        this.inventId = inventId;
    }

    /**
     * Creates fileName inside uri and opens it in "wa" (write-append) mode, returning its
     * descriptor. It returns null when the folder, the file or the descriptor cannot be obtained,
     * but a failing DocumentFile createFile throws through requireNonNull instead.
     */
    private FileDescriptor createOutputFile(Uri uri, String fileName){
        DocumentFile f;
        Uri fileUri;
        FileDescriptor fd;
        // A tree URI gets the file through DocumentFile; otherwise
        // uri.getPath() is taken as a directory.
        if (android.provider.DocumentsContract.isTreeUri(uri)){
            f = DocumentFile.fromTreeUri(context, outputUri);
            if (f == null)
                return null;
            f = f.createFile("text/plain", fileName);
            Objects.requireNonNull(f);
            fileUri = f.getUri();
        } else {
            File file = new File(uri.getPath(), fileName);
            try {
                file.createNewFile();
                fileUri =  Uri.fromFile(file);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        try {
            fd = context.getContentResolver().
                    openFileDescriptor(fileUri, "wa").
                    getFileDescriptor();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return fd;
    }
    
    protected Void exportLists(Handler... params) {
        // params[0] is handler
        this.handler = params[0];
        PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"example.revisor.free:pm_TAG");
        // A partial wake lock keeps the CPU running with the screen off, and the timeout frees it
        // by itself if the release below is never reached.
        wl.acquire(10 * 60 * 1000L /*10 minutes*/);

        AuditDatabase db = new AuditDatabase(context);
        ArrayList<WordRecord> lists = db.getInventoryLists(inventId);
        int numLists=lists.size();

        String fileName;
        FileDescriptor fd;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The field delimiter comes from the "upload_delim" preference and is a comma when that is
        // unset.
        String csvDelimiter = prefs.getString("upload_delim", ",");

        for (int i = 0; i < numLists; i++) {
            WordRecord list = lists.get(i);
            // Only lists with items are exported, one CSV file each.
            if (list.amount > 0) {
                // Need to export current list items to a text file
                fileName = FileNameSanitizer.sanitize(list.name);
                fileName += ".csv";
                Log.d("UploadListsToFilesTask", "File: " + outputUri + fileName);
                try {
                    Log.d("UploadListsToFilesTask", "Creating a file: \"" + fileName +
                            "\" in a directory: \"" + outputUri + "\"");
                    fd = createOutputFile(outputUri, fileName);
                    // A null descriptor becomes FileNotFoundException so it takes the same failure
                    // path as a write error.
                    if (fd == null) throw new FileNotFoundException(fileName);
                    BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fd));
                    // The first character written is a byte-order mark, so readers can tell the
                    // text encoding.
                    bufferedWriter.write('\ufeff');

                    // get the items of this list
                    ArrayList<ListItem> listItems = db.getListItems(list.id);
                    for (int j = 0; j < listItems.size(); j++) {
                        ListItem listItem = listItems.get(j);
                        // Each line is code, delimiter, quantity and CRLF; code 4601 with
                        // delimiter ";" and quantity 5 gives "4601;5\r\n".
                        String line = listItem.code + csvDelimiter + listItem.quantity + "\r\n";
                        bufferedWriter.write(line);
                        Log.d("UploadListsToFilesTask", listItem.code + csvDelimiter + listItem.quantity);
                    }
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed file is logged, reported to Crashlytics, and cancels the task, so
                    // onCancelled runs in place of onPostExecute and posts the error message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    wl.release();
                    this.cancel(true);
                    }
                }
            // Integer division over all lists, counting skipped empty ones: with 4 lists this
            // posts 0, 25, 50 and 75, then 100 after the loop.
            publishProgress(new Integer[]{i * 100 / numLists});
            }

        publishProgress(new Integer[]{100});
        db.close();
        // the catch above has already released it when a file failed
        if (wl.isHeld()) wl.release();
        return null;
    }

    /**
     * Reached only when the export was not cancelled; it drops the task's Context reference.
     */
    protected void finishExport(Void result) {
        super.onPostExecute(result);
        context = null;
    }

    /**
     * Builds the message {state, percentage, text}, with state 0 only at 0%. For example, 0 gives
     * {0, 0, saving}, 50 gives {1, 50, saving} and 100 gives {1, 100, success}.
     */
    protected void showProgress(Integer... values) {
        Message msg = new Message();
        Integer percentage = values[0];
        // Message payload: state flag, percentage, string resource
        int[] params = new int[]{0, percentage, R.string.msg_saving_data};
        if (percentage > 0) {
            params[0] = 1;
            if (percentage == 100)
                params[2] = R.string.msg_data_successfully_saved;
        }
        msg.obj = params;
        handler.sendMessage(msg);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return exportLists((Handler[]) objects);
    }

    @Override
    protected void onPostExecute(Object result) {
        finishExport((Void) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        showProgress((Integer[]) values);
    }

    @Override
    protected void onCancelled(){
        Message msg = new Message();
        // State 2 with the error text at 100% lets the receiver tell a failure from a successful
        // finish.
        msg.obj = new int[]{2, 100, R.string.msg_an_error_occurred_saving_data};
        handler.sendMessage(msg);
        context = null;
    }


}
