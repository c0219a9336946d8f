package app.filepicker;

/**
 * A simple class representing a file entry that will be stored in the {@link FileEntryAdapter}.
 */
public class FileEntry {

    /**
     * FilePickerDialog compares iconResId with fixed ids to tell folders from files.
     */
    public FileEntry(String name, int iconResId) {
        this.name = name;
        this.iconResId = iconResId;
    }

    public String name;
    public int iconResId;
}
