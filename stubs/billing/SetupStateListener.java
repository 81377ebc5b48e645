/*
 * Stand-in for the billing library's connection listener: part of the billing stand-in.
 */
package billing;

import com.android.billingclient.api.BillingResult;

public interface SetupStateListener {
    void onSetupFinished(BillingResult billingResult);

    void onServiceDisconnected();
}
