/*
 * Wraps the views of the amount-entry layout, with ten digit buttons, backspace, cancel, confirm,
 * the amount field and its container, in one object whose fields are looked up once by id. inflate
 * builds the layout and returns the binding, and getRoot hands back the root LinearLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import ixneza.revisor.free.R;

/**
 * View binding of res/layout/input_amount.xml, written by hand as the build has no binding
 * generator.
 */
public final class InputAmountBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button button0, button1, button2, button3, button4, button5, button6, button7, button8, button9;
    public final Button buttonBackspace, buttonCancel, buttonConfirm;
    public final EditText editAmount;
    public final LinearLayout amountContainer;

    /**
     * Each field is found by id under the root; an id the layout lacks leaves its field null.
     */
    private InputAmountBinding(LinearLayout rootView) {
        this.rootView = rootView;
        button0 = rootView.findViewById(R.id.button_0);
        button1 = rootView.findViewById(R.id.button_1);
        button2 = rootView.findViewById(R.id.button_2);
        button3 = rootView.findViewById(R.id.button_3);
        button4 = rootView.findViewById(R.id.button_4);
        button5 = rootView.findViewById(R.id.button_5);
        button6 = rootView.findViewById(R.id.button_6);
        button7 = rootView.findViewById(R.id.button_7);
        button8 = rootView.findViewById(R.id.button_8);
        button9 = rootView.findViewById(R.id.button_9);
        buttonBackspace = rootView.findViewById(R.id.button_backspace);
        buttonCancel = rootView.findViewById(R.id.button_cancel);
        buttonConfirm = rootView.findViewById(R.id.button_confirm);
        editAmount = rootView.findViewById(R.id.edit_amount);
        amountContainer = rootView.findViewById(R.id.amount_container);
    }

    public static InputAmountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.input_amount, parent, attachToParent);
        // With attachToParent, inflate returns the parent rather than the new layout, so the root
        // is taken as the parent's last child, the one just added.
        return new InputAmountBinding((LinearLayout) (attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : root));
    }

    @Override
    public LinearLayout getRoot() {
        return rootView;
    }
}
