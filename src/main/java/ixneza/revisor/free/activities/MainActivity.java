/*
 * Hosts the lists fragment and, when the inflated layout has an items container, a second fragment
 * beside it in two-pane mode. Activity results are passed on to the lists fragment by its tag.
 * Scanned codes are ignored, and the activity's own options menu is left empty. onCreate also
 * moves an old single-value preference into a list preference, sets two length preferences and
 * deletes the old keys, so this migration runs only while the old key still exists.
 */
package ixneza.revisor.free.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ixneza.revisor.free.R;
import ixneza.revisor.free.common.dialogs.StringListPreference;

import app.audit.AllListsFragment;
import app.audit.WordListFragment;

import rules.RuleList;
import rules.ExtensionRule;

public class MainActivity extends BaseScanActivity {
    private static final byte[] key = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Scans are received but ignored on this screen.
     */
    @Override
    protected void onBarcodeFound(String code) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The lists fragment is found by the tag it is given in onCreate.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("fragmentAllLists");
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.root_fragment);
        // Whether the inflated layout has items_container decides the two-pane mode and whether an
        // items fragment is added.
        boolean twoPane = findViewById(R.id.items_container) != null;
        FragmentManager fm = getSupportFragmentManager();
        AllListsFragment fragmentAllLists = (AllListsFragment) fm.findFragmentByTag("fragmentAllLists");
        // After recreation the existing fragment is reused; a new one is set up to add
        // options-menu items.
        if (fragmentAllLists == null) {
            fragmentAllLists = new AllListsFragment();
            fragmentAllLists.setHasOptionsMenu(true);
        }
        fragmentAllLists.setTwoPane(twoPane);
        // The same tag is used on each creation, so the lookup in onActivityResult keeps working.
        fm.beginTransaction().replace(R.id.lists_container, fragmentAllLists, "fragmentAllLists").commit();
        if (twoPane) {
            WordListFragment fragmentItems = new WordListFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.items_container, fragmentItems, "fragmentItems").commit();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String good_rule = preferences.getString("prefix_weight_good", null);
        // Example: a stored value "5" becomes a single rule ".5" saved under the list key.
        // Removing the old key afterwards stops this branch from running on the next start.
        if (good_rule != null) {
            RuleList<ExtensionRule> rules = new RuleList<ExtensionRule>();
            ExtensionRule oldRule = new ExtensionRule("." + good_rule);
            rules.addRule(oldRule);
            StringListPreference.saveList(this, "prefix_list_weight_good", rules);
            SharedPreferences.Editor editor = preferences.edit();
            // Both values are stored as strings, and apply writes them without blocking onCreate.
            editor.putString("prefix_length", "2");
            editor.putString("last_checksum_length", "1");
            editor.remove("prefix_weight_good");
            editor.remove("prefix_numerable_good");
            editor.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clears any items already in the menu; returning true still lets the menu be displayed.
        menu.clear();
        return true;
    }

}
