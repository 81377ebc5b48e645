/*
 * Connects a native game layer to Google Play Billing for one-time in-app products. init parses an
 * XML product list, restores saved per-product counts from a private file and starts the billing
 * connection, after which product details and owned purchases are queried. A purchase runs from
 * startPurchase through the billing flow to onPurchasesUpdated, where verified purchases are
 * consumed. A successful consume raises the product's pendingCount and saves it, and the game
 * lowers it again through finishPurchase or finishPendingPurchase. Outcomes are queued in
 * pendingResults and reach native code only when update runs, which also drives setup retries,
 * hourly detail refreshes and purchase re-queries.
 */
package com.quavorio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Xml;

import billing.ConsumeListener;
import billing.ConsumeRequest;
import billing.ProductDetailsListener;
import billing.PurchaseQuery;
import billing.PurchaseUpdateListener;
import billing.PurchasesQueryListener;
import billing.SetupStateListener;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.quavorio.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.appsflyer.AppsFlyerLib;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The instance is passed to the billing client builder as its PurchaseUpdateListener and to
 * purchase queries as the PurchasesQueryListener. Its synchronized methods and callbacks share the
 * instance monitor, while products and pendingResults have their own locks.
 */
public class GoogleIAPDevice implements PurchaseUpdateListener, PurchasesQueryListener {
    private final Activity activity;
    private static final String TAG = "IAPDevice";
    /**
     * Set true only by a zero setup result and false on disconnect; it gates startPurchase, the
     * hourly refresh and purchase re-queries.
     */
    private boolean ready;
    /**
     * Keeps update from starting a second setup while one is outstanding; cleared by either setup
     * callback.
     */
    private boolean setupInProgress;
    /**
     * Result of the last finished setup, -1 before any has finished; isLoaded requires it to be
     * zero.
     */
    private int responseCode = -1;
    /**
     * The product whose purchase flow is in flight. While it is non-null, startPurchase answers
     * PurchaseInProgress and update defers purchase re-queries; every path that queues its result
     * also clears it.
     */
    private ProductEntry pendingProduct = null;
    /**
     * Purchases with a consume request outstanding, matched through Purchase equality; a failed
     * add means a duplicate, so the same purchase is not consumed twice at once.
     */
    private final Set<Purchase> consumingPurchases = new HashSet<>();
    /**
     * Filled from the XML in init in document order; every lookup scans it linearly and takes the
     * first match.
     */
    private final List<ProductEntry> products = new ArrayList<>();
    private final List<PendingResult> pendingResults = new ArrayList<>(); // Must only be modified when synchronized on the list
    /**
     * Snapshot rebuilt by getNumPendingPurchases with one entry per unconsumed count, so the
     * indices given to getPendingPurchaseProductId and finishPendingPurchase refer to the latest
     * snapshot.
     */
    private final List<Integer> pendingPurchaseIds = new ArrayList<>();
    /**
     * Counts down by dt in update and is reset after each successful setup, so the first timed
     * refresh comes a full period after details were fetched.
     */
    private float refreshTimer = 60 * 60 * 1000.0f; // Fetch product details every hour.
    /**
     * update sets this to zero while offline, so setup is retried as soon as the network returns.
     */
    private float retryTimer = 10000.0f; // When set up fails, it will attempt to reinitialize every 10 seconds
    private BillingClient billingClient;
    /**
     * Becomes Initialized only after a details query returns details for every product.
     */
    private SetupState setupState = SetupState.NotInitialized;
    private File saveFile = null;
    /**
     * Asks update to re-query owned purchases; set whenever a result is uncertain or an action had
     * to be deferred.
     */
    private boolean needsRefresh = false;

    public GoogleIAPDevice(Activity activity) {
        this.activity = activity;
        // Holds the XOR-encoded counts written by saveCounts and read by loadCounts.
        saveFile = new File(activity.getDir("ioiap", Context.MODE_PRIVATE), "ioiap");

        Log.d(TAG, "Creating Billing client.");
        // The client is only built here; startSetup, which init calls, opens the connection.
        billingClient = BillingClient
                .e(activity)
                .c(this)
                .b(PendingPurchasesParams.c().b().a())
                .a();
    }

    enum SetupState {
        NotInitialized,
        Initialized
    }

    /**
     * outcome holds a PurchaseOutcome ordinal, because that int is what
     * nativeCallbackPurchaseComplete receives.
     */
    static class PendingResult {
        int productId, outcome;
        public PendingResult(int productId, int outcome) {
            this.productId = productId;
            this.outcome = outcome;
        }
    }

    static class ProductInfo {
        String title;
        String description;
        String price;
        /**
         * price in whole currency units.
         */
        float priceAmount;
        String currencyCode;
    }

    /**
     * Holds both the XML mapping and the live billing state; skuDetails must be non-null before
     * startPurchase will launch a flow.
     */
    static class ProductEntry {
        int productId; // Local id
        String sku; // String id
        ProductDetails skuDetails; // Details from the play store.
        ProductInfo details; // Local info for things like traccker.
        int pendingCount; // Number of successful payments yet to be consumed by gameplay
        boolean pending; // True if a payment is pending

        ProductEntry(int productId, String sku) {
            this.productId = productId;
            this.sku = sku;
            this.skuDetails = null;
            this.details = null;
            this.pendingCount = 0;
            this.pending = false;
        }
    }

    /**
     * Native code receives ordinals, so OK is 0, NetworkUnavailable 1 and PendingPayment 5;
     * reordering these changes what native code is told.
     */
    enum PurchaseOutcome {
        OK, NetworkUnavailable, PurchaseInProgress, Failed, Cancelled, PendingPayment
    }

    /**
     * Builds one "inapp" product request per entry; with no products the request list is empty.
     */
    private void queryProductDetails() {
        List<QueryProductDetailsParams.Product> details = new ArrayList<>();
        for(ProductEntry ent : products) {
            details.add(QueryProductDetailsParams.Product.a().b(ent.sku).c("inapp").a());
        }
        querySkuDetails(details);
    }

    private void querySkuDetails(List<QueryProductDetailsParams.Product> skuDetails) {
        QueryProductDetailsParams.Builder builder = QueryProductDetailsParams.a();
        builder.b(skuDetails);
        // The response handler locks the instance, so it does not interleave with the synchronized
        // callbacks and update.
        billingClient.f(builder.a(), new ProductDetailsListener() {
            @Override
            public void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult skuDetailsList) {
                synchronized(GoogleIAPDevice.this){
                    if (result.c() == 0) {
                        //we want to loop through and set the products that were loaded.
                        //if we only loaded certain ones some purchases will fail.
                        for (ProductDetails skuDetail : skuDetailsList.a()) {
                            // A returned product with no matching entry is only logged; entries
                            // that get no detail keep whatever details they had before.
                            ProductEntry ent = findProductBySku(skuDetail.d());
                            if(ent != null) {
                                ProductDetails.OneTimePurchaseOfferDetails priceDetails = skuDetail.b();
                                // Products without one-time offer details are skipped, which
                                // leaves their details null and keeps setupState NotInitialized
                                // below.
                                if(priceDetails == null) {
                                    continue;
                                }
                                ent.details = new ProductInfo();
                                ent.skuDetails = skuDetail;
                                ent.details.title = skuDetail.g();
                                ent.details.description = skuDetail.a();
                                ent.details.price = priceDetails.a();
                                // The first division is integer arithmetic: 4,990,000 becomes
                                // 4990, then dividing by 1000.0 gives 4.99, and 4,990,999 yields
                                // the same 4.99.
                                ent.details.priceAmount = (float) (priceDetails.c() / 1000L / 1000.0);
                                ent.details.currencyCode = priceDetails.d();
                            }
                            else{
                                Log.w(TAG,"querySkuDetailsAsync(): Product '"+skuDetail.d()+"' was not found.");
                            }
                        }
                        // Owned purchases are re-queried straight after each successful details
                        // load, so they are matched against fresh product data.
                        needsRefresh = false;
                        queryPurchases();

                        // Stays initialized only if every product has details.
                        setupState = SetupState.Initialized;
                        for(ProductEntry ent : products) {
                            if(ent.details  == null){
                                setupState = SetupState.NotInitialized;
                                break;
                            }
                        }

                    } else {
                        // A failed query keeps existing details but makes isLoaded false, so
                        // update stops re-querying purchases until a later details query succeeds.
                        setupState = SetupState.NotInitialized;
                    }
                }
            }
        });
    }
    /**
     * The buffer is sized to the file length cast to int, and a short first read is completed in a
     * loop. For example, with a 12-byte file and 8 bytes read first, sizeleft is 4 and those bytes
     * are copied to offset 8. An IOException returns null.
     */
    private byte[] readFileToBytes(File f) {
        int countSize = (int) f.length();
        byte[] bytes = new byte[countSize];
        byte[] tmpBuff = new byte[countSize];
        FileInputStream f1 = null;
        try {
            f1 = new FileInputStream(f);
            int sizeread;
            sizeread = f1.read(bytes, 0, countSize);
            if (sizeread < countSize) {
                int sizeleft = countSize - sizeread;
                while (sizeleft > 0) {
                    int size = f1.read(tmpBuff, 0, sizeleft);
                    System.arraycopy(tmpBuff, 0, bytes, countSize - sizeleft, size);
                    sizeleft -= size;
                }
            }
            f1.close();
        } catch (IOException e) {
            Log.e(TAG, "fullyReadFileToBytes() failed, status " +
                    e.getMessage());
            return null;
        }
        return bytes;
    }

    /**
     * Expects a root inAppPurchases element whose inAppPurchase children carry an integer
     * productId and an androidProductId. A missing or non-numeric productId throws
     * NumberFormatException, which the second catch turns into false, and entries added before
     * that point stay in products.
     */
    private boolean parseProductsXml(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "inAppPurchases");
            // The loop ends at the first end tag it meets. Because nextTag below moves to each
            // element's own end tag, every child must be empty, and the loop stops at the root's
            // end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                if (name.equals("inAppPurchase")) {
                    int productId = Integer.parseInt(parser.getAttributeValue("", "productId"));
                    String androidProductId = parser.getAttributeValue("", "androidProductId");
                    products.add(new ProductEntry(productId, androidProductId));
                }
                // nextTag throws if the element has text or children, which aborts the parse
                // through the catch blocks.
                parser.nextTag();
            }
            return true;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing iap xml!");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Error reading IAP xml! " +e.getMessage());
            return false;
        }
    }

    /**
     * Writes a big-endian int count N followed by N pairs of productId and pendingCount, for
     * products with a positive count only. For example, product 5 with count 2 gives 12 bytes
     * holding 1, 5, 2, which are XORed before writing.
     */
    private void saveCounts() {
        synchronized(products) {
            int countsToSave = 0;
            for (ProductEntry ent : products) {
                if (ent.pendingCount > 0) {
                    countsToSave++;
                }
            }
            ByteBuffer buffer = ByteBuffer.allocate(countsToSave * 8 + 4);
            buffer.putInt(countsToSave);
            for (ProductEntry ent : products) {
                if (ent.pendingCount > 0) {
                    buffer.putInt(ent.productId);
                    buffer.putInt(ent.pendingCount);
                }
            }
            writeFile2(saveFile, xorBytes(buffer.array()));
        }
    }

    /**
     * The flag is set before the async call so that update cannot start an overlapping setup.
     */
    private void startSetup() {
        setupInProgress = true;
        billingClient.h(new SetupStateListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                synchronized(GoogleIAPDevice.this) {
                    int responseCode = billingResult.c();
                    Log.d(TAG, "Setup finished. Response code: "+responseCode);

                    setupInProgress = false;
                    GoogleIAPDevice.this.responseCode = responseCode;
                    // Any non-zero result leaves ready false, so update retries once retryTimer
                    // runs out.
                    if (responseCode == 0) {
                        refreshTimer = 60 * 60 * 1000.0f;
                        ready = true;
                        queryProductDetails();
                    }
                }
            }
            @Override
            public void onServiceDisconnected() {
                synchronized(GoogleIAPDevice.this) {
                    // Dropping ready lets update start a new setup on its retry timer.
                    ready = false;
                    setupInProgress = false;
                }
            }
        });
    }

    /**
     * Truncates and overwrites the file; a null array yields an empty file. Any exception returns
     * false.
     */
    private boolean writeFile2(File f, byte[] bb) {
        FileOutputStream f1 = null;
        try {
            f1 = new FileOutputStream(f);
            if (bb == null) {
                f1.write(new byte[0]);
            } else {
                f1.write(bb);
            }
            f1.close();
        } catch (Exception e) {
            Log.v(TAG, "writeFile(): can't write savegame.");
            return false;
        }
        return true;
    }

    /**
     * Locks the list because update drains it, possibly while other callbacks are adding results.
     */
    private void addResult(int productId, PurchaseOutcome outcome) {
        synchronized(pendingResults) {
            pendingResults.add(new PendingResult(productId, outcome.ordinal()));
        }
    }

    /**
     * If this purchase is already being consumed and the call is for the active product, the
     * active product is reported as PurchaseInProgress at once, and no second consume is sent.
     */
    private void consumePurchase(final Purchase purchase, final boolean allowRetry) {
        if(!consumingPurchases.add(purchase)){
            if(allowRetry && pendingProduct != null) {
                int productId = pendingProduct.productId;
                pendingProduct = null;
                addResult(productId, PurchaseOutcome.PurchaseInProgress);
            }
            return;
        }

        Log.d(TAG, "start consuming.");

        ConsumeRequest consumeParams =
                ConsumeRequest.newBuilder()
                        .setPurchaseToken(purchase.e())
                        .build();

        // The response goes to onConsumeFinished, which removes the purchase from
        // consumingPurchases and reports the result.
        billingClient.a(consumeParams, new ConsumeListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String outToken) {
                onConsumeFinished(billingResult, outToken, purchase, allowRetry);
            }
        });
    }


    /**
     * Returns the first entry with this id, or null.
     */
    private ProductEntry findProductById(int productId) {
        for(ProductEntry ent : products) {
            if(ent.productId == productId) {
                return ent;
            }
        }
        return null;
    }

    /**
     * Returns the first entry whose sku equals the given string, or null.
     */
    private ProductEntry findProductBySku(String sku) {
        for(ProductEntry ent : products) {
            if(ent.sku.equals(sku)) {
                return ent;
            }
        }
        return null;
    }


    /**
     * Reports a connection only when an active network exists and is connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Must run after parseProductsXml, because counts are applied only to product ids that already
     * exist; unknown ids are skipped. A truncated file throws partway through, and the counts
     * applied before that point are kept.
     */
    private void loadCounts() {
        byte[] bytes;
        ByteBuffer buffer;
        synchronized(products) {
            if (!saveFile.exists()) {
                return;
            }
            bytes = readFileToBytes(saveFile);
            // xorBytes passes null through unchanged, so the null check still catches a failed
            // read.
            bytes = xorBytes(bytes);
            if (bytes == null) {
                return;
            }
            try {
                buffer = ByteBuffer.wrap(bytes);
                int countsLoaded = buffer.getInt();
                for (int i = 0; i < countsLoaded; ++i) {
                    int productId = buffer.getInt();
                    int count = buffer.getInt();
                    ProductEntry ent = findProductById(productId);
                    if (ent != null) {
                        ent.pendingCount = count;
                    }
                }
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Requires a non-null skuDetails. A zero launch result means the outcome arrives later in
     * onPurchasesUpdated; a non-zero result means no flow started, so the active product is
     * cleared and a result queued here.
     */
    private void launchBillingFlow(ProductEntry productEntry) {
        BillingFlowParams.ProductDetailsParams billingFlowParams = BillingFlowParams.ProductDetailsParams.b()
                .b(productEntry.skuDetails)
                .a();
        ImmutableList productList = ImmutableList.of(billingFlowParams);
        BillingFlowParams flowParams = BillingFlowParams.b()
                .b(productList)
                .a();

        // startPurchase calls this outside the instance lock.
        int responseCode = billingClient.d(activity, flowParams).c();
        if(responseCode != 0) {
            switch(responseCode) {
                case 2: // Service unavailable
                    Log.d(TAG,"Purchase response SERVICE_UNAVAILABLE");
                    needsRefresh = true;
                    pendingProduct = null;
                    addResult(productEntry.productId, PurchaseOutcome.NetworkUnavailable);
                    break;
                case 7: // Item already owned
                    Log.d(TAG,"Purchase response ITEM_ALREADY_OWNED");
                    needsRefresh = true;
                    pendingProduct = null;
                    addResult(productEntry.productId, PurchaseOutcome.Failed);
                    break;
                default:
                    Log.d(TAG, "Purchase response error: " + responseCode);
                    needsRefresh = true;
                    pendingProduct = null;
                    addResult(productEntry.productId, PurchaseOutcome.Failed);
                    break;
            }
        }
    }

    /**
     * Works in place with a repeating three-byte pattern: indices 0, 3, 6… use the first constant,
     * 1, 4, 7… the second, and 2, 5, 8… the third. XORing twice restores the input, so saveCounts
     * and loadCounts share this method.
     */
    private byte[] xorBytes(byte[] data) {
        if(data == null || data.length == 0){
            return data;
        }

        for (int i = 0; i < data.length; i += 3) {
            data[i] ^= 0xD5;
        }
        for (int i = 1; i < data.length; i += 3) {
            data[i] ^= 0xCA;
        }
        for (int i = 2; i < data.length; i += 3) {
            data[i] ^= 0x64;
        }
        return data;
    }

    /**
     * Results arrive in onPurchasesQueried on this instance.
     */
    private void queryPurchases() {
        PurchaseQuery params = PurchaseQuery.newBuilder().setProductType("inapp").build();
        billingClient.g(params, this);
    }

    @Override
    public synchronized void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int billingResponseCode = billingResult.c();
        Log.d(TAG, "onPurchasesUpdated "+billingResponseCode);
        boolean consuming = false;
        PurchaseOutcome nativeResponse= PurchaseOutcome.Failed; //catch all.
        switch (billingResponseCode) {
            case 0: // OK
                //purchase OR restore purchase
                if (purchases == null) {
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                } else {
                    for (Purchase purchase : purchases) {
                        List<String> skus  = purchase.c();
                        if (skus.isEmpty()){
                            Log.e(TAG,"Purchase with no skus.");
                            needsRefresh = true;
                            continue;
                        }
                        else {
                            // Each purchase is checked against the embedded key, and a bad
                            // signature fails only the active product; other products are skipped
                            // silently.
                            boolean signatureValid =
                                    SignatureVerifier.verifyPurchase(
                                            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlMcRnBmCwHkeF9ajDE9ciQemvp07fakD4kkEGliClR7f99AxWuintXfzHIBcqkE48axBxyIyqTXgcs+CdqWej2rNNkt1cXO2OcqnPM11SHZs1U5DUKtfbXaXQTtLpNc/vbp6jtuugio5ZfTvVMBxoQ41MQQomutwS4p7w9/nXSOe40cv8YdmvIC/StOrmxx3+V4QlOk7aYVTlrCdPvZ/1wT6eLOORnSq1zZDlGEE/Fm+jQSoEnSVy3Bu6K8P+Z89lAlAEgiTB0/2pthbUNXJ7lb1IcVNx8Dy9V94vr4X5L2hiAbPqSU9JocUwsvwVSxn/Y2yekYiFLVqPUwPLsNL+QIDAQAB",
                                            purchase.b(),
                                            purchase.f()
                                    );
                            if (!signatureValid) {
                                Log.w(TAG, "Got a purchase: " + purchase.a() + "; but signature is bad. Skipping...");
                                for(String sku : skus){
                                    ProductEntry productEntry = findProductBySku(sku);
                                    if(productEntry != null) {
                                        if (productEntry == pendingProduct) {
                                            pendingProduct = null;
                                            addResult(productEntry.productId, PurchaseOutcome.Failed);
                                        }
                                    }
                                }
                                continue;
                            }
                            Log.d(TAG, "Got a verified purchase: " + purchase.a());
                            // Pending purchases are marked on their entries and reported as
                            // PendingPayment for the active product; they are not consumed until
                            // they reach the purchased state.
                            if(purchase.d() == 2){ // Pending
                                for(String sku : skus) {
                                    ProductEntry productEntry = findProductBySku(sku);
                                    if (productEntry != null) {
                                        productEntry.pending = true;
                                        if (productEntry == pendingProduct) {
                                            pendingProduct = null;
                                            addResult(productEntry.productId, PurchaseOutcome.PendingPayment);
                                        }
                                    }
                                }
                                continue;
                            }
                            else if(purchase.d() == 1){ // Purchased
                                // activeProduct becomes consumePurchase's allowRetry, so only the
                                // consume of the active product reports a result.
                                boolean activeProduct = false;
                                for(String sku : skus) {
                                    ProductEntry productEntry = findProductBySku(sku);
                                    if(productEntry != null) {
                                        productEntry.pending = false;
                                        if (productEntry == pendingProduct) {
                                            activeProduct = true;
                                        }
                                    }
                                }
                                consumePurchase(purchase, activeProduct);
                                if (activeProduct){
                                    consuming = true;
                                }
                                continue;
                            }
                            //other states
                            Log.w(TAG,"Got a purchase with invalid state");
                            continue;
                        }
                    }
                }
                break;
            case 7: // Item already owned
                Log.d(TAG,"Purchase already owned canceled");
                break;
            case 1: // User canceled
                Log.d(TAG, "Purchase user canceled");
                nativeResponse = PurchaseOutcome.Cancelled;
                break;
            default:
                // Reported as Cancelled only when the active product had already been marked
                // pending; otherwise the default stays Failed.
                if(pendingProduct != null && pendingProduct.pending) {
                    nativeResponse = PurchaseOutcome.Cancelled;
                    needsRefresh = true;
                }
                Log.d(TAG,"Purchase update error code "+billingResponseCode);
                break;
        }
        // In the OK case, reaching this block with a product still active means no returned
        // purchase matched it, and it is reported as Failed.
        if(consuming == false && pendingProduct != null) {
            int productId = pendingProduct.productId;
            pendingProduct = null;
            addResult(productId, nativeResponse);
        }
    }

    // Handles the result of querying the owned purchases.
    @Override
    public synchronized void onPurchasesQueried(BillingResult billingResult, List<Purchase> purchasesList) {
        // A bad result sets needsRefresh, so update retries the query later.
        if(billingClient == null || billingResult.c() != 0){
            Log.w(TAG,"Billing client was null or result code (" + billingResult.c() + ") was bad - quitting");
            needsRefresh=true;
            return;
        }


        // Flags are reset first so that only purchases still pending in this result mark their
        // entries.
        for (ProductEntry ent: products) {
            ent.pending = false;
        }


        for (Purchase purchase: purchasesList){

            List<String> skus  = purchase.c();
            if (skus.isEmpty()) {
                Log.e(TAG, "Purchase with no skus.");
                continue;
            }

            for(String sku : skus) {
                ProductEntry ent = findProductBySku(sku);
                if (ent == null) {
                    Log.e(TAG, "IAP data was not found. Sku: " + sku);
                    continue;
                }

                // Verification repeats for each sku of a multi-sku purchase, and a bad signature
                // skips only that sku's handling.
                boolean signatureValid =
                        SignatureVerifier.verifyPurchase(
                                "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlMcRnBmCwHkeF9ajDE9ciQemvp07fakD4kkEGliClR7f99AxWuintXfzHIBcqkE48axBxyIyqTXgcs+CdqWej2rNNkt1cXO2OcqnPM11SHZs1U5DUKtfbXaXQTtLpNc/vbp6jtuugio5ZfTvVMBxoQ41MQQomutwS4p7w9/nXSOe40cv8YdmvIC/StOrmxx3+V4QlOk7aYVTlrCdPvZ/1wT6eLOORnSq1zZDlGEE/Fm+jQSoEnSVy3Bu6K8P+Z89lAlAEgiTB0/2pthbUNXJ7lb1IcVNx8Dy9V94vr4X5L2hiAbPqSU9JocUwsvwVSxn/Y2yekYiFLVqPUwPLsNL+QIDAQAB",
                                purchase.b(),
                                purchase.f()
                        );
                if (!signatureValid) {
                    Log.w(TAG, "Got a purchase: " + purchase.a() + "; but signature is bad. Skipping...");
                    continue;
                }

                if(purchase.d() == 2){ // Pending
                    ent.pending = true;
                }
                else if(purchase.d() == 1){ // Purchased
                    // we have to issue a reconsume
                    if(ready && pendingProduct == null) {
                        consumePurchase(purchase, false);
                    }
                    else {
                        needsRefresh = true;
                    }
                }
            }
        }
    }

    /**
     * Returns false in every case; purchase results come through the listener callbacks instead.
     */
    public synchronized boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void pause(){

    }

    /**
     * The index refers to the snapshot from the last getNumPendingPurchases call. The count is
     * lowered only while positive, so it never goes below zero, and the new value is saved at
     * once.
     */
    void finishPendingPurchase(int pendingPurchaseIndex) {
        Log.d(TAG, "flow finishPendingPurchase");

        if(pendingPurchaseIndex < 0 || pendingPurchaseIndex >= pendingPurchaseIds.size()){
            Log.e(TAG, "Invalid pending purchase index " + pendingPurchaseIndex);
            return;
        }

        int productId = pendingPurchaseIds.get(pendingPurchaseIndex);

        ProductEntry entry = findProductById(productId);
        if (entry == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            return;
        }

        synchronized (products) {
            if(entry.pendingCount > 0){
                entry.pendingCount--;
                saveCounts();
            }
        }
    }

    /**
     * Lowers the count by product id, with the same zero floor and immediate save as
     * finishPendingPurchase.
     */
    void finishPurchase(int productId){
        Log.d(TAG, "flow finishPurchase");
        ProductEntry entry = findProductById(productId);
        if (entry == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            return;
        }

        synchronized (products) {
            if(entry.pendingCount > 0){
                entry.pendingCount--;
                saveCounts();
            }
        }
    }



    /**
     * Returns "Not Available" both for an unknown id and for a product whose details have not
     * loaded.
     */
    String getDescription(int productId) {
        synchronized (products) {
            ProductEntry entry = findProductById(productId);
            if (entry == null) {
                Log.e(TAG, "Can't find IAP with id " + productId);
                return "Not Available";
            }

            if(entry.details == null){
                Log.e(TAG, "IAP data for product '"+entry.sku+"' not available");
                return "Not Available";
            }
            return entry.details.description;
        }
    }

    /**
     * Example: counts A=2 and B=1 give the ids [A, A, B] and a return value of 3.
     */
    int getNumPendingPurchases() {
        pendingPurchaseIds.clear();
        synchronized (products) {
            for (ProductEntry ent : products) {
                for(int i = 0; i < ent.pendingCount; ++i) {
                    pendingPurchaseIds.add(ent.productId);
                }
            }
        }
        return pendingPurchaseIds.size();
    }

    /**
     * An out-of-range index returns 0.
     */
    int getPendingPurchaseProductId(int pendingPurchaseIndex) {
        if(pendingPurchaseIndex < 0 || pendingPurchaseIndex >= pendingPurchaseIds.size()){
            return 0;
        }
        return pendingPurchaseIds.get(pendingPurchaseIndex);
    }

    /**
     * Returns the store's formatted price string, not priceAmount.
     */
    String getPrice(int productId) {
        synchronized (products) {
            ProductEntry entry = findProductById(productId);
            if (entry == null) {
                Log.e(TAG, "Can't find IAP with id " + productId);
                return "Not Available";
            }

            if(entry.details == null){
                Log.e(TAG, "IAP data for product '"+entry.sku+"' not available");
                return "Not Available";
            }
            return entry.details.price;
        }
    }

    /**
     * The order is required: products must exist before loadCounts matches ids, and setup comes
     * last. Invalid XML returns false and no setup is started.
     */
    public boolean init(String xml){
        if(!parseProductsXml(xml)) {
            return false;
        }
        loadCounts();
        startSetup();
        return true;
    }
    /**
     * Requires both a zero setup result and details for every product.
     */
    boolean isLoaded() {
        return responseCode == 0 && setupState == SetupState.Initialized;
    }

    /**
     * Implemented outside Java; in this code only update calls it, when delivering queued results.
     */
    native void nativeCallbackPurchaseComplete(int productId, int outcome);

    /**
     * pendingProduct is checked and set under the instance lock, so two callers cannot both start
     * flows; the flow itself is launched after the lock is released.
     */
    void startPurchase(int productId) {
        if(!ready || !isNetworkAvailable()) {
            addResult(productId, PurchaseOutcome.NetworkUnavailable);
            return;
        }

        final ProductEntry productEntry = findProductById(productId);
        if (productEntry == null) {
            Log.e(TAG, "Can't find IAP with id " + productId);
            addResult(productId, PurchaseOutcome.Failed);
            return;
        }

        synchronized(this) {
            if (productEntry.skuDetails == null) {
                Log.e(TAG, "IAP not synchronized with Google services " + productId);
                addResult(productId, PurchaseOutcome.Failed);
                return;
            }

            Log.d(TAG, "flow startPurchase");
            if(pendingProduct != null) {
                addResult(productId, PurchaseOutcome.PurchaseInProgress);
                return;
            }

            pendingProduct = productEntry;
        }

        launchBillingFlow(productEntry);
    }

    /**
     * dt must use the timers' unit, milliseconds as the field comments imply. While offline, setup
     * is made due and a purchase re-query is requested for when the network returns.
     */
    synchronized void update(float dt) {
        if(isNetworkAvailable()) {
            retryTimer -= dt;
            // While not ready, setup is retried every 10,000 ms, and never while one is
            // outstanding.
            if (!ready && !setupInProgress && retryTimer <= 0.0f) {
                retryTimer = 10 * 1000.0f;
                startSetup();
            }

            // Periodically refresh the product details.
            refreshTimer -= dt;
            if (ready && refreshTimer <= 0.0f) {
                refreshTimer = 60 * 60 * 1000.0f;
                queryProductDetails();
            }

            // Deferred while a purchase is in flight; needsRefresh stays set until the check
            // passes.
            if((isLoaded() && ready) && needsRefresh && pendingProduct == null) {
                needsRefresh = false;
                queryPurchases();
            }
        }
        else {
            retryTimer = 0.0f;
            needsRefresh = true;
        }

        // Send queued purchase results to native code
        synchronized(pendingResults) {
            if (!pendingResults.isEmpty()) {
                for (PendingResult res : pendingResults) {
                    nativeCallbackPurchaseComplete(res.productId, res.outcome);
                }
                pendingResults.clear();
            }
        }
    }

    /**
     * Removing the purchase first lets a later re-query consume it again if this attempt failed.
     */
    public synchronized void onConsumeFinished(BillingResult result, String token, Purchase purchase, boolean allowRetry) {
        int responseCode = result.c();
        Log.d(TAG, "Consume response "+responseCode);

        consumingPurchases.remove(purchase);

        PurchaseOutcome purchaseOutcome = PurchaseOutcome.Failed;

        switch(responseCode) {
            case 0: // OK
                for (String sku : purchase.c()) {
                    ProductEntry entry = findProductBySku(sku);
                    if (entry == null)
                    {
                        continue;
                    }
                    synchronized(products) {
                        // Each sku of the consumed purchase gains one count, saved immediately so
                        // it survives a restart.
                        entry.pendingCount++;
                        saveCounts();
                    }
                    // The revenue event is sent through AppsFlyer only when details and a currency
                    // code have loaded.
                    if (entry.details != null && entry.details.currencyCode != null) {
                        Map<String, Object> eventValue = new HashMap<String, Object>();
                        eventValue.put("af_revenue", entry.details.priceAmount);
                        eventValue.put("af_content_type", "coins");
                        eventValue.put("af_content_id", entry.sku);
                        eventValue.put("order_id", purchase.a());
                        eventValue.put("af_receipt_id", purchase.a());
                        eventValue.put("af_currency", entry.details.currencyCode);
                        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "af_purchase", eventValue);
                    }
                    entry.pending = false;
                }
                purchaseOutcome = PurchaseOutcome.OK;
                break;
            case 2: // Service unavailable
                needsRefresh = true;
                purchaseOutcome = PurchaseOutcome.NetworkUnavailable;
                break;
            default:
                needsRefresh = true;
                break;
        }

        // Only consumes started for the active product report a result; background consumes only
        // change counts.
        if(allowRetry && pendingProduct != null) {
            int productId = pendingProduct.productId;
            pendingProduct = null;
            addResult(productId, purchaseOutcome);
        }
    }

    /**
     * Once the client is released and set to null, onPurchasesQueried's null check makes it return
     * early.
     */
    public synchronized void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (billingClient != null && billingClient.c()) {
            billingClient.b();
            billingClient = null;
        }
    }

    //Force a refresh of product status by changing dirty flag
    public void markDirty(){
        // The re-query happens on the next update that has a network, a loaded state and no
        // purchase in flight.
        needsRefresh = true;
    }
}
