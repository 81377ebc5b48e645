/*
 * Stand-in for the billing library's client: a plain stand-in of the store, not the real library,
 * and it answers unpaid. Setup answers OK; every product asked for has details at one price; no
 * purchase is owned, so a consume answers not owned; a purchase flow starts, and the store then
 * answers from the main looper that the user cancelled.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.ProductDetailsListener;
import billing.PurchaseQuery;
import billing.PurchaseUpdateListener;
import billing.PurchasesQueryListener;
import billing.SetupStateListener;

import com.quavorio.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public final class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_NOT_OWNED = 8;

    private final PurchaseUpdateListener purchaseListener;
    private boolean ready = false;

    private BillingClient(PurchaseUpdateListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /** A new builder. */
    public static Builder e(Context context) {
        return new Builder();
    }

    /** Connects to the store. */
    public void h(SetupStateListener listener) {
        ready = true;
        listener.onSetupFinished(new BillingResult(OK));
    }

    /** Whether the client is connected. */
    public boolean c() {
        return ready;
    }

    /** Ends the connection. */
    public void b() {
        ready = false;
    }

    /** Answers the details of every product asked for. */
    public void f(QueryProductDetailsParams params, ProductDetailsListener listener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            details.add(new ProductDetails(product.productId, "Product " + product.productId,
                    "Description of " + product.productId,
                    new ProductDetails.OneTimePurchaseOfferDetails("€0.99", 990000L, "EUR")));
        }
        listener.onProductDetailsResponse(new BillingResult(OK), new QueryProductDetailsResult(details));
    }

    /** Answers the owned purchases: none. */
    public void g(PurchaseQuery query, PurchasesQueryListener listener) {
        listener.onPurchasesQueried(new BillingResult(OK), new ArrayList<>());
    }

    /** Consumes a purchase: nothing is owned. */
    public void a(ConsumeRequest request, ConsumeListener listener) {
        listener.onConsumeResponse(new BillingResult(ITEM_NOT_OWNED), request.getPurchaseToken());
    }

    /** Starts the purchase screen; the user cancels it. */
    public BillingResult d(Activity activity, BillingFlowParams params) {
        new Handler(Looper.getMainLooper()).post(
                () -> purchaseListener.onPurchasesUpdated(new BillingResult(USER_CANCELED), null));
        return new BillingResult(OK);
    }

    public static final class Builder {
        private PurchaseUpdateListener purchaseListener;

        /** Sets the listener of purchase flows. */
        public Builder c(PurchaseUpdateListener listener) {
            this.purchaseListener = listener;
            return this;
        }

        /** Sets the pending-purchases parameters. */
        public Builder b(PendingPurchasesParams params) {
            return this;
        }

        /** Builds the client. */
        public BillingClient a() {
            return new BillingClient(purchaseListener);
        }
    }
}
