/*
 * Holds a named, dated record with its own id, the id of the inventory it belongs to, and an
 * amount. The four-argument constructor leaves the amount at 0, and the no-argument one also uses
 * empty strings and zero ids.
 */
package app.audit;

public class WordRecord {
    public String name;
    public String date;
    public long id;
    public long inventId;
    int amount = 0;

    public WordRecord(){
        this("","", 0, 0);
    }

    public WordRecord(String name, String date, long id, long inventId){
        this.name = name;
        this.date = date;
        this.id = id;
        this.inventId = inventId;
    }

    public WordRecord(String name, String date, long id, long inventId, int amount){
        this.name = name;
        this.date = date;
        this.id = id;
        this.inventId = inventId;
        this.amount = amount;
    }
}
