/*
 * Stand-in for a listener of the billing library: part of the billing stand-in.
 */
package billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsResult;

public interface ProductDetailsListener {
    void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult result);
}
