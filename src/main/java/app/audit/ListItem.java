/*
 * Plain data holder for one row of an inventory list: a key, display title and subtitle, item
 * code, quantity and extra count, plus a checked flag kept separately from the constructor
 * arguments.
 */
package app.audit;

public class ListItem {
    public String key;
    public String title;
    public String subtitle;
    public String code;
    public int quantity;
    public int extraCount;
    private boolean checked = false;

    /**
     * Starts every string as empty text and both counts at zero, so no field begins null.
     */
    public ListItem(){
        this("", "", "", "", 0, 0);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ListItem(String key, String title, String subtitle,
                    String code, int quantity, int extraCount) {
        this.key = key;
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        this.quantity = quantity;
        this.extraCount = extraCount;
    }
}
