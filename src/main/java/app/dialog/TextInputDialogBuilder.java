/*
 * An AlertDialog.Builder whose create() builds a single-line text field prefilled with
 * initialText, applies the title, message and icon, and adds OK and Cancel buttons. OK passes the
 * field's text to the submit listener and then calls the optional completion listener. Pressing
 * Enter or the IME Done action clicks OK in code, and the submitted flag limits this to once. Key
 * handlers read the dialog field that create() assigns, and setShowInputView only has an effect if
 * called before create().
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class TextInputDialogBuilder extends AlertDialog.Builder {
    private String title;
    private String message;
    private String initialText;
    private int iconResId;
    /**
     * 1 adds the text field as the dialog's view; any other value leaves it out.
     */
    private int showInputView = 1;

    OnTextSubmitListener listener;
    OnSubmittedListener dismissListener;

    private Context context;
    private AlertDialog dialog;

    /**
     * Set on the first keyboard submit and never cleared, so Enter and Done together cannot click
     * OK twice.
     */
    private Boolean submitted = false;

    public TextInputDialogBuilder(Context context, String title, String message, String initialText, int iconResId,
                                  OnTextSubmitListener listener, OnSubmittedListener dismissListener) {
        super(context);
        this.context = context;
        this.title = title;
        this.listener = listener;
        this.message = message;
        this.initialText = initialText;
        this.iconResId = iconResId;
        this.dismissListener = dismissListener;
    }

    public interface OnTextSubmitListener {
        void onTextSubmitted(String text);
    }

    public interface OnSubmittedListener {
        void onComplete();
    }

    /**
     * Reads the text at click time; the completion listener runs only after the submit listener
     * has returned, and only if one was given.
     */
    private void submitText(final EditText input, DialogInterface dialogInterface, int which) {
        String text = input.getText().toString();
        listener.onTextSubmitted(text);
        if (dismissListener != null) {
            dismissListener.onComplete();
        }
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    @Override
    public AlertDialog create() {
        final EditText input = new EditText(context);
        input.setText(initialText);
        input.setSingleLine(true);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action triggers a submit; returning false lets the default editor
                // handling go on.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    synchronized (submitted) {
                        View yesBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (yesBtn != null && !submitted) {
                            submitted = true;
                            yesBtn.performClick();
                        }
                    }
                }
                return false;
            }
        });

        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is always consumed, even when the OK button is missing or the dialog was
                // already submitted.
                if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
                    synchronized (submitted) {
                        View yesBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (yesBtn != null && !submitted) {
                            submitted = true;
                            yesBtn.performClick();
                        }
                    }
                    return true;
                }

                // Остальные клавиши не обрабатываются.
                if ((keyCode != KeyEvent.KEYCODE_UNKNOWN || event.getAction() != KeyEvent.ACTION_DOWN
                        || event.getScanCode() != 148 && event.getScanCode() != 87
                        && event.getScanCode() != 88 && event.getScanCode() != 59 && event.getScanCode() != 60
                        && event.getScanCode() != 61)
                        && ((keyCode != 139 && keyCode != 140 && keyCode != 141 && keyCode != 131 && keyCode != 132
                        && keyCode != 133 && keyCode != 112 && keyCode != 113 && keyCode != 114
                        || event.getAction() != KeyEvent.ACTION_DOWN)
                        && ((keyCode != KeyEvent.KEYCODE_UNKNOWN || event.getAction() != KeyEvent.ACTION_UP
                        || event.getScanCode() != 148 && event.getScanCode() != 87
                        && event.getScanCode() != 88 && event.getScanCode() != 59 && event.getScanCode() != 60
                        && event.getScanCode() != 61)
                        && (keyCode == 139 || keyCode == 140 || keyCode == 141 || keyCode == 131 || keyCode == 132
                        || keyCode == 133 || keyCode == 112 || keyCode == 113 || keyCode == 114)))) {
                    event.getAction();
                }
                // Every key other than Enter is left to the default handling.
                return false;
            }
        });

        // initialText must not be null, since its length places the cursor at the end of the
        // prefilled text.
        input.setSelection(initialText.length());
        this.setMessage(this.message)
                .setTitle(this.title)
                .setIcon(this.iconResId);
        if (showInputView == 1) {
            this.setView(input);
        }
        // AlertDialog buttons dismiss the dialog after their click handler runs, so submitText
        // does not dismiss it itself.
        this.setPositiveButton(android.R.string.ok, (dialogInterface, which) -> submitText(input, dialogInterface, which))
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> dismissDialog(dialogInterface, which));

        // The dialog is kept so that the key handlers can find its positive button.
        dialog = super.create();
        return dialog;
    }

    /**
     * Must be called before create(), which reads the value only once.
     */
    public void setShowInputView(int showInputView) {
        this.showInputView = showInputView;
    }
}
