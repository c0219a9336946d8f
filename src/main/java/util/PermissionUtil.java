package util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ixneza.revisor.free.RevisorApplication;

/**
 * The amount-input settings of the list screen.
 */
public abstract class PermissionUtil {

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RevisorApplication.getInstance());
    }

    public static boolean isAmountInputAllowed() {
        return preferences().getBoolean("amount_input", false);
    }

    public static boolean isAmountForAllEnabled() {
        return preferences().getBoolean("amount_for_all", false);
    }

    /**
     * Amount for all only counts while amount input itself is on.
     */
    public static boolean isAmountForAllAllowed() {
        return isAmountInputAllowed();
    }
}
