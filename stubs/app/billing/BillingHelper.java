// Stand-in for the store's billing, which is not rebuilt here: it finds nothing owned and answers
// every purchase as unpaid. It never sets a purchase flag.
package app.billing;

import android.app.Activity;
import android.widget.Toast;

import ixneza.revisor.free.R;

public class BillingHelper {
    private final Activity activity;

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks for owned purchases: the stand-in owns none, so no flag changes.
     */
    public void startChecks() {
    }

    /**
     * Tells the user the purchase is not available; nothing is bought.
     */
    public void buyProduct(String productId) {
        Toast.makeText(activity, R.string.purchase_not_available, Toast.LENGTH_SHORT).show();
    }
}
