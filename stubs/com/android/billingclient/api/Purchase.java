/*
 * Stand-in for the billing library's purchase: part of the billing stand-in. It is made from the
 * store's JSON (orderId, productIds, purchaseState, purchaseToken) and its signature.
 */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    /** The order id. */
    public String a() {
        return json.optString("orderId");
    }

    /** The signed JSON. */
    public String b() {
        return originalJson;
    }

    /** The product ids. */
    public List<String> c() {
        List<String> products = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        for (int i = 0; ids != null && i < ids.length(); ++i) {
            products.add(ids.optString(i));
        }
        return products;
    }

    /** The purchase state (1 purchased, 2 pending). */
    public int d() {
        return json.optInt("purchaseState");
    }

    /** The purchase token. */
    public String e() {
        return json.optString("purchaseToken");
    }

    /** The signature of the JSON. */
    public String f() {
        return signature;
    }
}
