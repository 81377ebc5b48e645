/*
 * Stand-in for a listener of the billing library: part of the billing stand-in.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface ConsumeListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
