/*
 * Imports a delimited text file from a content Uri into the database as a background AsyncTask,
 * either as item base rows (mode 1) or as remains of one inventory (mode 2). The file is read
 * twice: the first pass detects the charset and counts line breaks to scale progress, and the
 * second splits each line into up to three fields and inserts them in transactions committed every
 * 1000 lines. Progress goes to the Handler as int[] {state, percent, message resource}. Failures
 * cancel the task, and onCancelled then sends state 2 with the error resource. A partial wake lock
 * is held during the whole load.
 */
package app.audit;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.mozilla.universalchardet.CharsetListener;
import org.mozilla.universalchardet.Constants;
import org.mozilla.universalchardet.UniversalDetector;

public class DatabaseLoadTask extends AsyncTask {
    /**
     * True selects CONFLICT_IGNORE so existing rows survive, false selects CONFLICT_REPLACE; only
     * base item inserts use it.
     */
    private boolean keepExisting;
    /**
     * Sent by onCancelled; file-not-found and IO errors overwrite it, and any other exception
     * keeps this default.
     */
    private int errorMessageRes = R.string.load_error;
    private int mode = 1;       //1 - item base import, 2 - remains import into the given inventory
    private long inventId = 0;
    Context context;
    Uri fileUri;
    Handler handler;

    public DatabaseLoadTask(Uri _fileUri, Context _context, boolean keepExisting){
        this.fileUri = _fileUri;
        this.context = _context;
        this.keepExisting = keepExisting;
    }

    /**
     * Selects mode 2, in which the remains of this inventory are deleted before the file is
     * imported.
     */
    public DatabaseLoadTask(Uri _fileUri, Context _context, boolean keepExisting, long _inventId){
        this.fileUri = _fileUri;
        this.context = _context;
        this.keepExisting = keepExisting;
        this.mode = 2;
        this.inventId = _inventId;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    protected Void loadFile(Handler... _handler) {
        BufferedReader reader = null;
        SQLiteDatabase db = null;
        // An execute call without a Handler fails here, before the try block, so no cancel message
        // is sent.
        this.handler = _handler[0];

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "com.example.wordlist:loaddb");

        try {
            String logString = "load file: " + fileUri;
            Log.d("LoadDataBaseFromFileTas", logString);
            FirebaseCrashlytics.getInstance().log(logString);

            String charset = "utf-8";

            int conflictPolicy = SQLiteDatabase.CONFLICT_REPLACE;
            if (keepExisting) conflictPolicy = SQLiteDatabase.CONFLICT_IGNORE;


            wl.acquire();

            AuditDatabase myDbHelper = new AuditDatabase(context);

            InputStream inputStream = context.getContentResolver()
                    .openInputStream(fileUri);
            String delimiter = ",";
            int lines;
            if (null == inputStream) throw new FileNotFoundException("ContentResolver returned null");
            else {
                // An explicit Integer[] is passed so that onProgressUpdate can cast its values
                // back to Integer[]; 0 reports the "started" state.
                publishProgress(new Integer[]{0});
                int numberOfLines[] = new int[1];
                // Detection reads the stream to its end, so it is closed and the Uri opened again
                // for the parsing pass.
                charset = detectCharset(inputStream,numberOfLines);
                Log.d("LoadDataBaseFromFileTas", "detected charset: " + charset + ", numberOfLines:" + numberOfLines[0]);
                lines = numberOfLines[0];

                inputStream.close();

                inputStream = context.getContentResolver()
                        .openInputStream(fileUri);
            }
            if (null == inputStream) throw new FileNotFoundException("ContentResolver returned null on the second request");
            else {
                reader = new BufferedReader(new InputStreamReader(inputStream, charset));
                String line;
                String[] words;

                SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);

                // String.split treats this preference value as a regular expression, not as a
                // literal character.
                delimiter = appPrefs.getString("download_delim", ",");
                db = myDbHelper.getWritableDatabase();
                if (mode == 2)
                    myDbHelper.deleteRemains(inventId, db);


                int counter = 0;
                int p0 = 0;
                while ((line = reader.readLine()) != null) {

                    if (counter == 0) {
                        db.beginTransaction();
                    }
                    StringTriple strings;
                    // The limit of 3 keeps further delimiters inside the third field:
                    // "A1,Bolt,M6,steel" gives "A1", "Bolt", "M6,steel".
                    words = line.split(delimiter, 3);

                    switch (words.length) {
                        case 3:
                            strings = new StringTriple(words[0], words[1], words[2]);
                            break;
                        case 2:
                            strings = new StringTriple(words[0], words[1], "");
                            break;
                        case 1:
                            strings = new StringTriple(words[0], "", "");
                            break;
                        default:
                            strings = new StringTriple("", "", "");
                    }

                    if (this.mode != 2)
                        myDbHelper.insertBaseItem(strings, db, conflictPolicy);
                    else {
                        int amount = 0;

                        // Remains need at least a code and an amount, so one-field lines are
                        // skipped.
                        if (words.length > 1){

                            // All whitespace is removed before parsing: " 1 200 " becomes 1200,
                            // and text that isn't a number leaves the amount at 0 while the row is
                            // still inserted.
                            String s = words[1].replaceAll("\\s", "").trim();
                            try {
                                amount = Integer.valueOf(s);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }

                            myDbHelper.insertRemains(inventId, words[0], amount, db);
                        }
                    }
                    counter ++;
                    // Committing every 1000 lines keeps each transaction bounded, and the next
                    // batch begins at once so that the loop always runs inside one.
                    if (counter % 1000 == 0) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                        db.beginTransaction();
                    }
                    // a file without line breaks has no counted lines
                    int p = lines > 0 ? counter * 100/lines : 1;

                    if (p == 0) p = 1;
                    if (p == 100) p = 99;
                    if (!(p0 == p)) {
                        p0 = p;
                        publishProgress(new Integer[]{p});
                    }
                }
                // an empty file started no transaction
                if (counter > 0) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                db.close();
                // updateProgress turns 100 into the success message for the current mode.
                publishProgress(new Integer[]{100});
                Log.d("LoadDataBaseFromFileTas", "database loaded");

                SimpleDateFormat df1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                String date = df1.format(new Date());

                // commit writes the update time synchronously on this background thread.
                appPrefs.edit().putString("dbUpdateDatePref", date).commit();
            }
        } catch (FileNotFoundException e) {
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                errorMessageRes = R.string.file_not_found;
                e.printStackTrace();
                // cancel(false) makes AsyncTask call onCancelled instead of onPostExecute, which
                // sends the error state.
                cancel(false);
            }

        } catch (IOException io){
            {
                FirebaseCrashlytics.getInstance().recordException(io);
                errorMessageRes = R.string.IO_error;
                io.printStackTrace();
                cancel(false);
            }
        } catch (Exception e) {
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                cancel(false);
            }

        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // after a failure the rows of the unfinished batch are rolled back
            if (db != null && db.isOpen()) {
                if (db.inTransaction()) db.endTransaction();
                db.close();
            }
            wl.release();
        }
        return null;
    }

    /**
     * Reads the whole stream in 32 KB chunks. It feeds the detector only until the detector is
     * done, but counts CR and LF bytes in every chunk. The line count is the larger of the two
     * counts, so a CRLF file with 3 lines gives 3, as does a file using CR or LF alone. With no
     * detection the charset falls back to utf-8, and MacCyrillic is replaced by windows-1251.
     */
    private String detectCharset(InputStream inputStream, int numberOfLines[]) throws IOException {
        UniversalDetector detector = new UniversalDetector(new CharsetListener() {
            @Override
            public void report(String s) {
                Log.d("LoadDataBaseFromFileTas", "charset detection callback: "+s);
            }
        });
        int BUFFER_SIZE = 32768;
        byte[] buffer = new byte[BUFFER_SIZE];
        long start = System.currentTimeMillis();
        Log.d("LoadDataBaseFromFileTas", "start: "+start);
        int readBytes;
        int probes = 0;
        int crs = 0;
        int lfs = 0;
        boolean displayedTime = false;
        int j;
        String charset = null;
        while((readBytes = inputStream.read(buffer))>-1)
        {
            if (!detector.isDone())
            {
                detector.handleData(buffer, 0, readBytes);
                probes ++;
            }
            else if (!displayedTime){
                Log.d("LoadDataBaseFromFileTas", "charset detector is done at: " + (System.currentTimeMillis() - start)+", with probes "+ probes);
                displayedTime = true;
            }

            // count line breaks only in the bytes read this time
            for (j = 0; j<readBytes;j++){
                 if (buffer[j] == 13) {
                     crs++;
                 }
                 if (buffer[j] == 10) {
                     lfs++;
                 }
            }

        }
        // Signals end of input so that a detector that has not yet decided can report its best
        // guess.
        detector.dataEnd();
        charset = detector.getDetectedCharset();

        Log.d("LoadDataBaseFromFileTas", "probes: "+probes + ", detected: "+charset +
                ",crs: "+ crs + ", lfs: "+ lfs +", detection time: "+ (System.currentTimeMillis()- start));
        if (null == charset)
            charset = "utf-8";
        else if (Constants.CHARSET_MACCYRILLIC.equals(charset)){
            charset = Constants.CHARSET_WINDOWS_1251;
        }

        numberOfLines[0] = Math.max(crs, lfs);
        return charset;
    }

    /**
     * Turns each published percentage into a message for the handler.
     */
    protected void updateProgress(Integer... progress)
    {
        // loadStatus: state (0 - started, 1 - loading), progress percent, message resource
        Message msg = new Message();

        // The default message resource stays for intermediate progress; at 100 it is replaced
        // according to the mode.
        int[] loadStatus = new int[]{0, 0, R.string.file_uploaded};
        if (progress[0] == 0){
            loadStatus[0] = 0;
            loadStatus[1] = progress[0];
        }else {
            loadStatus[0] = 1;
            loadStatus[1] = progress[0];

            if (progress[0] == 100) {
                if(mode == 1)
                    loadStatus[2] = R.string.word_list_updated;
                else if (mode == 2)
                    loadStatus[2] = R.string.status_loaded;
            }
        }

        msg.obj = loadStatus;
        handler.sendMessage(msg);
    }
    @Override
    protected Object doInBackground(Object[] objects) {
        // The cast needs the execute argument array to be a Handler[]; its first element becomes
        // the progress handler.
        return loadFile((Handler[]) objects);
    }


    @Override
    protected void onCancelled() {
        Message msg = new Message();
        // State 2 marks failure; the message carries the resource chosen by the catch block that
        // cancelled the task.
        msg.obj = new int[]{2, 100, errorMessageRes};
        handler.sendMessage(msg);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }


}
