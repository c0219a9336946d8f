package rules;

import java.util.ArrayList;
import java.util.List;

public class RuleList<T extends ExtensionRule> {
    private final List<T> rules = new ArrayList<>();

    public void addRule(T rule) {
        rules.add(rule);
    }

    /**
     * The value of each rule, in the order the rules were added.
     */
    public List<String> getValues() {
        List<String> values = new ArrayList<>();
        for (T rule : rules) {
            values.add(rule.getValue());
        }
        return values;
    }
}
