package ixneza.revisor.free.common.dialogs;

import android.content.Context;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import rules.ExtensionRule;
import rules.RuleList;

/**
 * A list of rule values kept under one key of the default SharedPreferences, as a JSON array so
 * that their order and any character in them survive. As a settings entry it is typed as one text,
 * the values separated by commas.
 */
public class StringListPreference extends EditTextPreference {

    public StringListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        RuleList<ExtensionRule> rules = new RuleList<ExtensionRule>();
        for (String part : value.split(",")) {
            if (!part.trim().isEmpty()) {
                rules.addRule(new ExtensionRule(part.trim()));
            }
        }
        saveList(getContext(), getKey(), rules);
        return true;
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return TextUtils.join(", ", getValues(getContext(), getKey()));
    }

    public static void saveList(Context context, String key, RuleList rules) {
        JSONArray array = new JSONArray();
        for (Object value : rules.getValues()) {
            array.put(value);
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, array.toString()).apply();
    }

    /**
     * The saved values, one string each; an empty list when nothing is saved under the key.
     */
    public static List<String> getValues(Context context, String key) {
        List<String> values = new ArrayList<>();
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
        if (saved == null) {
            return values;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                values.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return values;
    }
}
