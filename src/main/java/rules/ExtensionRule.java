package rules;

/**
 * A rule written with a leading dot, such as ".21": its value is the text after the dot, "21".
 */
public class ExtensionRule {
    private final String value;

    public ExtensionRule(String rule) {
        this.value = rule.startsWith(".") ? rule.substring(1) : rule;
    }

    public String getValue() {
        return value;
    }
}
