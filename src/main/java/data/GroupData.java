package data;

import java.util.ArrayList;

/**
 * One inventory as the main screen shows it: its name, row id, creation date and its lists.
 */
public class GroupData {
    public String name;
    public long id;
    public String date;
    public ArrayList lists;

    public GroupData() {
        this("", 0, "", new ArrayList());
    }

    public GroupData(String name, long id, String date, ArrayList lists) {
        this.name = name;
        this.id = id;
        this.date = date;
        this.lists = lists;
    }
}
