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
        super(context, c, true);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView position = (TextView) view.findViewById(R.id.text_view_inventory_display_position);
        TextView word = (TextView) view.findViewById(R.id.txt_item_code);
        TextView translation = (TextView) view.findViewById(R.id.text_view_inventory_display_title);
        TextView status = (TextView) view.findViewById(R.id.text_view_inventory_display_subtitle);

        position.setText(String.valueOf(cursor.getPosition() + 1));
        word.setText(cursor.getString(0) != null
                ? cursor.getString(0) : "");
        translation.setText(cursor.getString(1) != null
                ? cursor.getString(1) : "");
        status.setText(cursor.getString(2) != null
                ? cursor.getString(2) : "");
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();

        View v = inflater.inflate(R.layout.list_item, parent, false);
        View v2 = v.findViewById(R.id.check);
        if (v2 != null)
            v2.setVisibility(View.GONE);

        View v1 = v.findViewById(R.id.stats);
        if (v1 != null)
            v1.setVisibility(View.GONE);

        return v;
    }
}
