/*
 * Shows a bottom-sheet numeric keypad for entering a whole amount and returns the confirmed value
 * through the fragment result API. showInputAmount registers a result listener on the given
 * FragmentManager under a fixed request key, then shows a new sheet whose arguments carry the
 * starting amount. When the view is created, setupViews wires the digit, backspace, cancel and
 * confirm buttons to the amount field. Confirming parses the field, posts the number under the
 * same key to the parent fragment manager and dismisses, and onResult passes it on to the caller's
 * listener. The dialog is forced to the expanded state each time it is shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.databinding.InputAmountBinding;

public class InputAmountSheet extends BottomSheetDialogFragment {
    private InputAmountBinding binding;
    private static final String REQUEST_KEY = InputAmountSheet.class.getCanonicalName() + ".REQUEST";
    private static final String RESULT_AMOUNT_KEY = InputAmountSheet.class.getCanonicalName() + ".KEY_RESULT_AMOUNT";
    private static final String INITIAL_AMOUNT_KEY = InputAmountSheet.class.getCanonicalName() + ".KEY_INITIAL_AMOUNT";
    public static String TAG = "InputAmountBottomSheet";

    public interface OnAmountEnteredListener {
        void onAmountEntered(int amount);
    }

    public static void showInputAmount(FragmentManager fm, LifecycleOwner lifecycleOwner, int initialAmount, OnAmountEnteredListener listener) {
        // The listener is registered before the sheet is shown and is bound to lifecycleOwner, so
        // the result posted by onConfirmClick under REQUEST_KEY is delivered to it.
        fm.setFragmentResultListener(REQUEST_KEY, lifecycleOwner, (requestKey, result) -> onResult(listener, requestKey, result));
        InputAmountSheet bottomSheet = new InputAmountSheet();
        Bundle bundle = new Bundle();
        bundle.putInt(INITIAL_AMOUNT_KEY, initialAmount);
        bottomSheet.setArguments(bundle);
        bottomSheet.show(fm, TAG);
    }

    private void bindButtons() {
        bindDigitButton(binding.button0, 0);
        bindDigitButton(binding.button1, 1);
        bindDigitButton(binding.button2, 2);
        bindDigitButton(binding.button3, 3);
        bindDigitButton(binding.button4, 4);
        bindDigitButton(binding.button5, 5);
        bindDigitButton(binding.button6, 6);
        bindDigitButton(binding.button7, 7);
        bindDigitButton(binding.button8, 8);
        bindDigitButton(binding.button9, 9);
        binding.buttonBackspace.setOnClickListener(this::onBackspaceClick);
    }

    /**
     * Each lambda captures its own digit, so one handler method serves all ten buttons.
     */
    private void bindDigitButton(View view, int digit) {
        view.setOnClickListener(v -> onDigitClick(digit, v));
    }

    /**
     * Drops the last character, but a field of one character or fewer becomes "0" instead of
     * empty, e.g. "125" becomes "12" and "7" becomes "0".
     */
    private void onBackspaceClick(View v) {
        String text = binding.editAmount.getText().toString().trim();
        binding.editAmount.setText(text.length() <= 1 ? "0" : text.substring(0, text.length() - 1));
    }

    /**
     * Appends the digit unless text is selected or the field is exactly "0", in which case the
     * digit replaces it: "12" plus 3 gives "123", and "0" plus 5 gives "5", so no leading zero
     * appears.
     */
    private void onDigitClick(int digit, View v) {
        String digitString = String.valueOf(digit);
        String text = binding.editAmount.getText().toString();
        if (!binding.editAmount.hasSelection() && !text.trim().equalsIgnoreCase("0")) {
            binding.editAmount.getText().append(digitString);
        } else {
            binding.editAmount.setText(digitString);
        }
    }

    private void setupViews() {
        bindButtons();
        // Missing arguments fall back to an amount of 0.
        int initialAmount = getArguments() != null ? getArguments().getInt(INITIAL_AMOUNT_KEY) : 0;
        binding.editAmount.setText(String.valueOf(initialAmount));
        // With everything selected, the first digit pressed replaces the initial amount through
        // the hasSelection branch of onDigitClick.
        binding.editAmount.selectAll();
        binding.editAmount.setOnClickListener(this::onAmountFieldClick);
        binding.buttonCancel.setOnClickListener(this::onCancelClick);
        binding.amountContainer.setClickable(false);
        binding.buttonConfirm.setOnClickListener(this::onConfirmClick);
    }

    /**
     * Moves the cursor to the end, which clears the selection so that later digits append instead
     * of replacing.
     */
    private void onAmountFieldClick(View v) {
        binding.editAmount.setSelection(binding.editAmount.getText().length());
    }

    private void onCancelClick(View v) {
        dismiss();
    }

    /**
     * A value that does not fit in an int, such as "99999999999", throws here; it is recorded and
     * the sheet stays open without posting a result.
     */
    private void onConfirmClick(View v) {
        int input;
        try {
            input = Integer.parseInt(binding.editAmount.getText().toString());
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_AMOUNT_KEY, input);
        // Posts on the parent fragment manager, which reaches the listener from showInputAmount
        // when the sheet was shown with that same manager.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, bundle);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // Expands the sheet fully once the dialog appears, so the keypad is visible without
        // dragging.
        dialog.setOnShowListener(d -> expandOnShow(dialog, d));
        return dialog;
    }

    private static void expandOnShow(BottomSheetDialog dialog, DialogInterface dialogInterface) {
        BottomSheetBehavior<FrameLayout> behavior = dialog.getBehavior();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Results under any other key are ignored; otherwise the amount is read back with the same key
     * that onConfirmClick wrote.
     */
    private static void onResult(OnAmountEnteredListener listener, String requestKey, Bundle result) {
        if (!REQUEST_KEY.equals(requestKey)) {
            return;
        }
        listener.onAmountEntered(result.getInt(RESULT_AMOUNT_KEY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding has to exist before setupViews, because every view lookup there goes through
        // it.
        binding = InputAmountBinding.inflate(inflater, container, false);

        setupViews();

        return binding.getRoot();
    }

}
