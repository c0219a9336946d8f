package ixneza.revisor.free.common.dialogs;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import rules.RuleList;

/**
 * A list of rule values kept under one key of the default SharedPreferences, as a JSON array so
 * that their order and any character in them survive.
 */
public abstract class StringListPreference {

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
