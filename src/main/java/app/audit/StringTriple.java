/*
 * Groups three strings as public fields, each set once by the constructor.
 */
package app.audit;

public class StringTriple {
    public String first, second, third;

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
