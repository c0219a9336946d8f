package app.audit;

public class WordRecord {
    public String word;
    public String translation;
    public long createdAt;
    public long updatedAt;
    int status = 0;

    public WordRecord(){
        this("","", 0, 0);
    }

    public WordRecord(String word, String translation, long createdAt, long updatedAt){
        this.word = word;
        this.translation = translation;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public WordRecord(String word, String translation, long createdAt, long updatedAt, int status){
        this.word = word;
        this.translation = translation;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
        this.status = status;
    }
}
