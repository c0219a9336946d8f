/*
 * Binds database cursor rows to list_item views, showing the 1-based row position and the first
 * three columns, with the check and stats views hidden.
 */
package app.audit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.widget.CursorAdapter;

public class WordCursorAdapter extends CursorAdapter {

    public WordCursorAdapter(Context context, Cursor c, int flags) {
        // The flags argument is ignored; true is passed as the auto-requery flag.
        super(context, c, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView position = view.findViewById(R.id.text_view_inventory_display_position);
        TextView code = view.findViewById(R.id.txt_item_code);
        TextView name = view.findViewById(R.id.text_view_inventory_display_title);
        TextView size = view.findViewById(R.id.text_view_inventory_display_subtitle);

        // Cursor position 0 is shown as "1".
        position.setText(String.valueOf(cursor.getPosition() + 1));
        // A null column is shown as an empty string.
        code.setText(cursor.getString(0) != null
                ? cursor.getString(0) : "");
        name.setText(cursor.getString(1) != null
                ? cursor.getString(1) : "");
        size.setText(cursor.getString(2) != null
                ? cursor.getString(2) : "");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The context must be an Activity, or this cast fails.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View v = inflater.inflate(R.layout.list_item, parent, false);
        // Either view may be missing from the layout, so each is hidden only if found.
        View check = v.findViewById(R.id.check);
        if (check != null)
            check.setVisibility(View.GONE);

        View stats = v.findViewById(R.id.stats);
        if (stats != null)
            stats.setVisibility(View.GONE);

        return v;
    }
}
