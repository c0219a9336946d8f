/*
 * Renders each FileEntry as a single-line list row: the base ArrayAdapter supplies or recycles the
 * TextView, and getView sets the entry's icon left of its name.
 */
package app.filepicker;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The {@link ArrayAdapter} used to show the files (as {@link FileEntry}) in the 
 * {@link FilePickerDialog}.
 *
 */
public class FileEntryAdapter extends ArrayAdapter {

    private int resourceId;
    private Context context;

    public FileEntryAdapter(Context context, int resource, ArrayList<FileEntry> entries) {
        super(context, resource, entries);
        this.context = context;
        this.resourceId = resource;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent builds the row from the layout given at construction, which must be a bare
        // TextView for the cast below; a recycled row has its icon and text overwritten.
        View view = super.getView(position, convertView, parent);
        TextView tv = (TextView) view;
        FileEntry entry = (FileEntry) getItem(position);
        tv.setCompoundDrawablesWithIntrinsicBounds(entry.iconResId, 0, 0, 0);
        // 2dp in pixels, rounded: density 1.5 gives 3.0 + 0.5 = 3.5, truncated to 3.
        int drawablePadding = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
        tv.setCompoundDrawablePadding(drawablePadding);
        tv.setText(entry.name);
        return view;
    }
    
}
