/*
 * Binds list items to ListView rows and turns row gestures into quantity changes. getView fills
 * each row and attaches listeners for plus, minus, delete and the amount editor, and all of them
 * go through updateQuantity. updateQuantity writes the new amount or the deletion to
 * AuditDatabase, updates the adapter, and refreshes the header text and window title with the list
 * name. setEditMode swaps two shared visibility values that getView applies when it next binds a
 * row. A touch on the amount editor records its row so that the next bind of that row gives it
 * focus.
 */
package app.audit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ListItemAdapter extends ArrayAdapter {
    private Context context;
    private int layoutRes;
    private boolean editMode = false;
    /**
     * normalVisibility and editVisibility always hold opposite values (one VISIBLE, one GONE), and
     * setEditMode flips them together.
     */
    private int normalVisibility = View.VISIBLE;
    public int editVisibility = View.GONE;
    /**
     * Stays 0 when the constructor gets a null id; every database call passes it to pick the list.
     */
    private long listId = 0L;
    private View headerView = null;

    /**
     * Set by a touch on a row's amount editor, then read and cleared by the next getView of that
     * row to focus it with all text selected.
     */
    public boolean itemClicked = false;
    public int clickedPosition = 0;
    public boolean readOnly = false;
    /**
     * Keeps at most one delete confirmation open; the dialog's dismiss listener clears it
     * whichever way the dialog closes.
     */
    private boolean dialogShowing = false;

    public ListItemAdapter(Context context, int layoutRes, ArrayList listItems,
                           Long listId, View headerView, boolean readOnly) {
        super(context, layoutRes, listItems);
        this.context = context;
        if (listId != null)
            this.listId = listId;
        this.headerView = headerView;
        this.layoutRes = layoutRes;
        this.readOnly = readOnly;
    }

    /**
     * Applies a new quantity to the item at position: below 1 deletes it from the database and the
     * adapter, otherwise stores it on the item and in the database. It then reloads the list name
     * for the header and the title and rebinds the rows. headerView must not be null and context
     * must be an Activity.
     */
    private void updateQuantity (int position, int quantity, boolean showToast) {
        AuditDatabase db = new AuditDatabase(context);
        ListItem listItem = (ListItem) getItem(position);
        if (showToast)
            Toast.makeText(context, context.getString(R.string.label_quantity) + quantity, Toast.LENGTH_SHORT).show();
        // Zero or a negative value, including a typed 0, deletes without any confirmation here.
        if (quantity < 1) {
            // Deleting
            db.deleteListItem(listItem.code, listId);
            remove(listItem);
        } else {
            // Updating
            listItem.quantity = quantity;
            db.setListItemAmount(listItem.code, listId, quantity);
        }
        // Refresh list name
        String listName = db.getListName(listId, true);
        Activity activity = (Activity) context;
        // Update the header's text view too
        TextView textView = headerView.findViewById(R.id.inventory_list_header_txt_view_inventory_list_name);
        textView.setText(listName);
        // And title of the current window
        activity.setTitle(listName);
        // Then refresh the list itself. It may be updated
        notifyDataSetChanged();
        // The database helper is opened per call and closed only after all reads and writes.
        db.close();
    }

    /**
     * Shows an OK/Cancel dialog with the row number (position + 1) and the item's name, model and
     * code; only OK deletes, by passing 0 to updateQuantity. A call while a dialog from this
     * adapter is still open does nothing.
     */
    private boolean confirmDelete(final int position, final ListItem listItem){
        if (!dialogShowing) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder.
                    setTitle(context.getString(R.string.label_are_you_sure_delete) + " :" + String.valueOf(position + 1) + "?").
                    setMessage(context.getString(R.string.label_goods_name) + "\n" + listItem.title + "\n\n" +
                            context.getString(R.string.label_goods_model) + listItem.subtitle + "\n" +
                            context.getString(R.string.label_goods_barcode) + listItem.code).
                    setIcon(android.R.drawable.ic_delete);
             alertDialogBuilder.
                    setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deleting the particular item
                            updateQuantity(position, 0, true);
                        }
                    });
            alertDialogBuilder.
                    setNegativeButton(R.string.title_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing = false;
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            // Set before show, so a call that arrives before the dialog appears is already
            // refused.
            dialogShowing = true;
            alertDialog.show();
        }
        // Returning false as this event is not processed!
        return false;
    }


    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Returns the index of the first item whose code equals lookupString once both are trimmed and
     * case is ignored; for example " abc " matches "ABC". When nothing matches the result is 0,
     * the same value as a match in the first row.
     */
    public int findPosition(String lookupString){
        int position = 0;
        boolean found = false;
        for (int i = 0; i < getCount() && !found; i++) {
            ListItem listItem = (ListItem) getItem(i);
            if (listItem.code.trim().compareToIgnoreCase(lookupString.trim()) == 0) {
                found = true;
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * Flips the shared visibilities and shows the activity's list delete button only in edit mode.
     * Rows already on screen keep their old look until they are bound again, because this does not
     * call notifyDataSetChanged. The hosting activity's layout must contain that button.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        View deleteListButton = ((Activity) context).findViewById(R.id.btn_inventory_listDelete);
        if (editMode){
            normalVisibility = View.GONE;
            editVisibility = View.VISIBLE;
        } else {
            normalVisibility = View.VISIBLE;
            editVisibility = View.GONE;
        }
        deleteListButton.setVisibility(editVisibility);
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final View viewRow;

        if(convertView == null){
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            viewRow = inflater.inflate(layoutRes, parent, false);
        }
        else{
            viewRow = convertView;
        }
        final ListItem listItem = (ListItem) getItem(position);

        TextView posText = viewRow.findViewById(R.id.text_view_inventory_display_position);
        TextView titleText = viewRow.findViewById(R.id.text_view_inventory_display_title);
        TextView subTitleText = viewRow.findViewById(R.id.text_view_inventory_display_subtitle);
        TextView codeText = viewRow.findViewById(R.id.txt_item_code);
        TextView amountText = viewRow.findViewById(R.id.text_view_inventory_display_amount);
        EditText amountEdit = viewRow.findViewById(R.id.edit_txt_item_amount);
        ImageView deleteView = viewRow.findViewById(R.id.img_view_delete_item);
        deleteView.setVisibility(editVisibility);
        ImageView plusView = viewRow.findViewById(R.id.img_view_plus);
        ImageView minusView = viewRow.findViewById(R.id.img_view_minus);
        // If the list is read only, both -/+ controls must be invisible, and vice versa
        plusView.setVisibility(readOnly? View.GONE : normalVisibility);
        minusView.setVisibility(readOnly? View.GONE : normalVisibility);

        plusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateQuantity(position, listItem.quantity + 1, false);
            }
        });
        minusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minus lowers the amount while it is above 1; at 1 it asks for confirmation
                // instead of dropping to 0.
                if (listItem.quantity > 1) {
                    updateQuantity(position, listItem.quantity - 1, false);
                } else {
                    confirmDelete(position, listItem);
                }
            }
        });
        TextView extraCountView = viewRow.findViewById(R.id.txt_extra_count);

        // A count of 0 or below shows as blank, not as 0.
        if (listItem.extraCount > 0) {
            extraCountView.setText(String.valueOf(listItem.extraCount));
        } else {
            extraCountView.setText("");
        }

        deleteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return confirmDelete(position, listItem);
            }
        });

        // Touching the editor makes it focusable again, since the bind below turns that off for
        // rows that were not touched, and it records this row. Returning false lets the EditText
        // handle the touch itself.
        amountEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d("CurListItemsAdapter", "Touched pos=" + String.valueOf(position));
                EditText editView = ((EditText) view);
                editView.setFocusable(true);
                editView.setFocusableInTouchMode(true);
                editView.requestFocus();
                editView.requestFocusFromTouch();
                clickedPosition = position;
                itemClicked = true;
                return false;
            }
        });

        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                Log.d("CurListItemsAdapter", "editView focus is " + hasFocus);
                // On focus it selects the whole amount so typing replaces it; an editor hidden
                // outside edit mode gives up focus instead.
                if (hasFocus) {
                    EditText editView = ((EditText) view);
                    if (editView.getVisibility() == View.VISIBLE)
                        editView.setSelection(0, editView.length());
                    else
                        editView.clearFocus();
                }
            }
        });

        amountEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editView, int actionId, KeyEvent keyEvent) {
                Log.d("CurListItemsAdapter", "actionId = " + String.valueOf(actionId));
                // Only the Done action commits: the text is parsed and passed to updateQuantity
                // with a toast. Text that is not an integer, such as empty input, changes nothing.
                // Returning false lets the default Done handling run too.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String strQuantity = editView.getText().toString();
                    try {
                        updateQuantity(position, Integer.parseInt(strQuantity), true);
                    } catch (NumberFormatException e){
                        e.printStackTrace();
                    }
                }
                return false;
            }
        });

        amountEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A hardware Enter key is routed into the same Done path and consumed, so it never
                // reaches the text as a newline.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    ((EditText)v).onEditorAction(EditorInfo.IME_ACTION_DONE);
                    return true;
                }
                return false;
            }
        });

        posText.setText(String.valueOf(position + 1));
        titleText.setText(listItem.title);
        subTitleText.setText(listItem.subtitle);
        codeText.setText(listItem.code);
        amountText.setText(String.valueOf(listItem.quantity));
        amountEdit.setText(String.valueOf(listItem.quantity));

        amountText.setVisibility(normalVisibility);
        amountEdit.setVisibility(editVisibility);
        // Only the row recorded by the last editor touch, and only while its editor is visible,
        // takes focus with its text selected. The flag is cleared so later binds of that row do
        // not take focus again. Every other row's editor is made non-focusable, so rebinding
        // during scrolling does not move focus there.
        if (itemClicked && clickedPosition == position && amountEdit.getVisibility() == View.VISIBLE) {
            // Select all
            Log.d("CurListItemsAdapter", "itemClicked and position = " + String.valueOf(position));
            amountEdit.setFocusable(true);
            amountEdit.requestFocusFromTouch();
            amountEdit.setSelection(0, amountEdit.length());
            itemClicked = false;
        } else {
            amountEdit.clearFocus();
            amountEdit.setFocusable(false);
            amountEdit.setFocusableInTouchMode(false);
        }

        int bgColor = R.drawable.bg_list_row_normal;
        // Mark the row selected appropriately
        ListView lv = (ListView) parent;
        // The row at the ListView's checked position gets the selected background. With no checked
        // item that position is INVALID_POSITION (-1), so every row stays normal.
        if (lv.getCheckedItemPosition() == position) {
            bgColor = R.drawable.bg_list_row_selected;
        }
        viewRow.setBackgroundResource(bgColor);

        return viewRow;
    }
}
