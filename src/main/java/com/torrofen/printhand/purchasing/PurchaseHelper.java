/*
 * Runs a purchase and licensing flow through a web payment page and a JSON licensing endpoint,
 * doing each blocking OkHttp call on a shared five-thread pool and posting results back to the
 * main thread through mainHandler. A purchase needs its calls in order: launchPurchase stores the
 * callback and the calling activity class, then opens the payment URL in a browser.
 * handlePurchaseIntent reads the return link, sets paymentSucceeded and restarts that activity.
 * finishPurchase then runs a device license query and clears the state. License answers reach
 * callers as 0 when the server returns code 100, 1 for any other parsed reply and -1 when no JSON
 * arrived.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.attrs.PurchaseConstants;
import app.log.AnalyticsTracker;
import app.network.TlsSocketUtils;

import billing.ProductInfoCallback;
import billing.StoreProduct;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PurchaseHelper {
    
    /**
     * One pool serves the connectivity probe, every license query and product loading, so up to
     * five of these blocking requests run at once and later ones queue.
     */
    private static final ExecutorService executor = 
            Executors.newFixedThreadPool(5);
    private static final Handler mainHandler = 
            new Handler(Looper.getMainLooper());
    private static final OkHttpClient client = new OkHttpClient();
    /**
     * This client is used only for the connectivity probe, so the timeouts set by
     * TlsSocketUtils.setTimeouts apply there and not to license or product requests.
     */
    private static final OkHttpClient timeoutClient =
            TlsSocketUtils.setTimeouts(new OkHttpClient.Builder(), 3000L).build();
    private static final MediaType jsonMediaType =
            MediaType.get("application/json; charset=utf-8");
    private static final String[] productIds = PurchaseConstants.subscriptionSkuBases;
    /**
     * These three fields hold a single pending purchase; a second launchPurchase before
     * finishPurchase overwrites the callback and return activity of the first, and deliverResult
     * resets all three.
     */
    private static PurchaseCallback pendingCallback = null;
    private static Class<? extends Activity> returnActivity = null;
    private static boolean paymentSucceeded = false;

    private interface BoolCallback {
        void onResult(boolean result);
    }

    private interface JsonCallback {
        void onResult(JSONObject json);
    }

    interface IdCallback {
        void onResult(String id);
    }

    /**
     * Runs on the executor; any non-2xx status, or an exception, counts as offline, and the answer
     * is always posted to the main thread, so callers may touch UI in the callback.
     */
    private static void checkConnectivity(BoolCallback callback) {
        boolean connected = false;
        Response response = null;
        try {
            Request req = new Request.Builder()
                    .url("https://vendor.example/")
                    .header("Connection", "close")
                    .build();
            response = timeoutClient.newCall(req).execute();
            connected = response.isSuccessful();
        } catch (IOException e) {
            // Unknown host and socket timeout are ordinary offline outcomes, so only other I/O
            // failures are logged.
            if (!(e instanceof UnknownHostException) &&
                !(e instanceof SocketTimeoutException)) {
                AnalyticsTracker.logError(e);
            }
        } finally {
            // Closing in finally releases the connection on both the success and the exception
            // path.
            if (response != null) {
                response.close();
            }
        }
        final boolean result = connected;
        mainHandler.post(() -> notifyConnectivity(callback, result));
    }

    /**
     * Posts the device identifiers as JSON to the licensing endpoint with the given type; result
     * stays null for a non-2xx status, a missing body, an I/O failure or an unparseable reply, and
     * that null becomes -1 in notifyLicenseResult or a null id in notifyId.
     */
    private static void requestLicense(String type, Context ctx,
            String purchaseId, JsonCallback callback) {
        JSONObject result = null;
        Response response = null;
        try {
            String url = "https://vendor.example/php/LicensingApi.php?type=" + type;
            RequestBody body = RequestBody.create(jsonMediaType,
                    buildRequestBody(ctx, purchaseId));
            Request req = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            response = client.newCall(req).execute();
            if (response.isSuccessful() && response.body() != null) {
                try {
                    result = new JSONObject(response.body().string());
                } catch (IOException e) {
                    AnalyticsTracker.logError(e);
                } catch (JSONException e) {
                    AnalyticsTracker.logError(e);
                }
            }
        } catch (IOException e) {
            if (!(e instanceof UnknownHostException) &&
                !(e instanceof SocketTimeoutException)) {
                AnalyticsTracker.logError(e);
            }
        } finally {
            if (response != null) {
                response.close();
            }
        }
        final JSONObject resultFinal = result;
        mainHandler.post(() -> notifyJson(callback, resultFinal));
    }

    /**
     * The product must be one for which isProductInfo returns true, or the cast throws
     * ClassCastException; the extra query parameter carries the device JSON without an id field.
     */
    static void launchPurchase(Activity activity, StoreProduct product,
            String country, PurchaseCallback callback) {
        String productId = ((ProductInfo2) product).id;
        HttpUrl url = new HttpUrl.Builder()
                .scheme("https")
                .host("pay.vendor.example")
                .addPathSegment(productId)
                .addQueryParameter("country", country)
                .addQueryParameter("extra", buildDefaultRequestBody(activity))
                .build();
        // State is stored before the browser opens so handlePurchaseIntent and finishPurchase can
        // find it after the user returns.
        pendingCallback = callback;
        returnActivity = activity.getClass();
        // A chooser with no title makes the user pick the app that opens the payment URL.
        activity.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString())), null));
    }

    /**
     * Without a success flag from handlePurchaseIntent the callback gets -1 at once on the calling
     * thread; otherwise the device license query answers later on the main thread.
     */
    static void finishPurchase(Context ctx) {
        if (paymentSucceeded) {
            checkDeviceLicense(ctx, PurchaseHelper::deliverResult);
        } else {
            deliverResult(-1);
        }
    }

    /**
     * State is cleared even when no callback is pending, so a stale success flag never carries
     * into the next purchase.
     */
    private static void deliverResult(int state) {
        if (pendingCallback != null) {
            pendingCallback.onResult(state);
        }
        pendingCallback = null;
        returnActivity = null;
        paymentSucceeded = false;
    }

    /**
     * A JSONException only gets logged, so the returned JSON may lack fields; a null purchaseId
     * leaves out the id key, because org.json's put removes a key given a null value.
     */
    private static String buildRequestBody(Context ctx, String purchaseId) {
        JSONObject json = new JSONObject();
        try {
            json.put("android", DeviceIdUtils.getAndroidId(ctx));
            json.put("imei", DeviceIdUtils.getImei(ctx));
            json.put("serial", DeviceIdUtils.getSerialNumber());
            json.put("mac", DeviceIdUtils.getMacAddress());
            json.put("company", "printhandFreemiumWwHuaweiRetail");
            json.put("id", purchaseId);
        } catch (JSONException e) {
            AnalyticsTracker.logError(e);
        }
        return json.toString();
    }

    /**
     * Any status containing success counts, for example status=payment_success; the flag is never
     * cleared here, only in deliverResult.
     */
    static void handlePurchaseIntent(Activity activity, Intent intent) {
        String action = intent.getAction();
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String status = data.getQueryParameter("status");
            if (status != null && status.contains("success")) {
                paymentSucceeded = true;
            }
            // SINGLE_TOP with CLEAR_TOP brings back an existing instance of the purchase screen
            // rather than stacking a new copy on top of the browser.
            if (returnActivity != null) {
                activity.startActivity(new Intent(activity, returnActivity)
                        .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | 
                                Intent.FLAG_ACTIVITY_NEW_TASK | 
                                Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }
    }

    /**
     * A device status of 0 ends the check; 1 or -1 falls back to a query of type ph with the
     * purchase id, whose result then goes to the caller unchanged.
     */
    private static void onLicenseChecked(Context ctx, String purchaseId,
            PurchaseCallback callback, int status) {
        if (status != 0) {
            queryLicense(ctx, "ph", purchaseId, callback);
        } else {
            callback.onResult(status);
        }
    }

    /**
     * Gets the connectivity answer on the main thread. Online with a purchase id runs the two-step
     * license check, offline with allowOffline gives 0, and both online with an empty id and
     * offline without allowOffline give -1.
     */
    private static void checkLicenseState(String purchaseId, Context ctx,
            PurchaseCallback callback, boolean allowOffline,
            boolean isConnected) {
        if (isConnected && !TextUtils.isEmpty(purchaseId)) {
            checkDeviceLicense(ctx, st ->
                    onLicenseChecked(ctx, purchaseId, callback, st));
        } else if (!isConnected && allowOffline) {
            callback.onResult(0);
        } else {
            callback.onResult(-1);
        }
    }

    private static void notifyConnectivity(BoolCallback callback, boolean isConnected) {
        callback.onResult(isConnected);
    }

    /**
     * Example: {"code":100} gives 0, {"code":5} or {} gives 1, because optInt returns 0 for a
     * missing key, and a null object gives -1.
     */
    private static void notifyLicenseResult(PurchaseCallback callback,
            JSONObject json) {
        callback.onResult(json != null
                ? (json.optInt("code") == 100 ? 0 : 1)
                : -1);
    }

    private static void notifyJson(JsonCallback callback, JSONObject json) {
        callback.onResult(json);
    }

    private static void notifyId(IdCallback callback, JSONObject json) {
        // A reply without an id field gives an empty string rather than null, so callers must
        // treat both as no id.
        callback.onResult(json != null ? json.optString("id") : null);
    }

    /**
     * Uses an empty purchase id, so only the device identifiers identify the license.
     */
    static void checkDeviceLicense(Context ctx, PurchaseCallback callback) {
        queryLicense(ctx, "device", "", callback);
    }

    /**
     * The connectivity probe runs first, and its answer picks the branch in checkLicenseState.
     */
    static void checkLicense(Context ctx, String purchaseId,
            boolean allowOffline, PurchaseCallback callback) {
        checkConnectivityAsync(isConn ->
                checkLicenseState(purchaseId, ctx, callback, allowOffline, isConn));
    }

    private static void checkConnectivityAsync(BoolCallback callback) {
        executor.execute(() -> checkConnectivity(callback));
    }

    private static void queryLicense(Context ctx, String type, String purchaseId,
            PurchaseCallback callback) {
        queryLicenseJson(ctx, type, purchaseId,
                json -> notifyLicenseResult(callback, json));
    }

    private static void queryLicenseJson(Context ctx, String type,
            String purchaseId, JsonCallback callback) {
        executor.execute(() -> requestLicense(type, ctx, purchaseId, callback));
    }

    /**
     * Asks the store for the premium key and every subscription SKU in one GET and answers on the
     * main thread; hasData is false only when neither the primary product nor any subscription
     * parsed.
     */
    static void loadProducts(String country, ProductInfoCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = null;
                ArrayList<StoreProduct> products = null;
                StoreProduct primary = null;
                try {
                    JSONArray ids = new JSONArray();
                    // Ids are sent without their #duration suffix, which only parseProduct uses to
                    // pick a price entry.
                    ids.put("printhand-browser-premium-key#infinite".split("#")[0]);
                    for (String id : productIds) {
                        ids.put(id.split("#")[0]);
                    }
                    HttpUrl url = new HttpUrl.Builder()
                            .scheme("https")
                            .host("pay.vendor.example")
                            .addPathSegments("api/v2/misc/product-details")
                            .addQueryParameter("country", country)
                            .addQueryParameter("products", ids.toString())
                            .build();
                    Request req = new Request.Builder()
                            .url(url)
                            .get()
                            .build();
                    response = client.newCall(req).execute();
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            JSONObject body = new JSONObject(response.body().string())
                                    .optJSONObject("body");
                            if (body != null) {
                                primary = parseProduct(
                                        "printhand-browser-premium-key#infinite", body);
                                for (String id : productIds) {
                                    StoreProduct prod = parseProduct(id, body);
                                    if (prod != null) {
                                        // The list is created on the first parsed product, so the
                                        // callback gets null rather than an empty list when none
                                        // of the SKUs parse.
                                        if (products == null) {
                                            products = new ArrayList<>();
                                        }
                                        products.add(prod);
                                    }
                                }
                            }
                        } catch (IOException e) {
                            AnalyticsTracker.logError(e);
                        } catch (JSONException e) {
                            AnalyticsTracker.logError(e);
                        }
                    }
                } catch (IOException e) {
                    if (!(e instanceof UnknownHostException) &&
                        !(e instanceof SocketTimeoutException)) {
                        AnalyticsTracker.logError(e);
                    }
                } finally {
                    if (response != null) {
                        response.close();
                    }
                }
                final boolean hasData = primary != null || products != null;
                final StoreProduct primaryFinal = primary;
                final ArrayList<StoreProduct> productsFinal = products;
                mainHandler.post(() ->
                        notifyProducts(callback, hasData, primaryFinal, productsFinal));
            }

            // productId has the form "<id>#<duration>"
            StoreProduct parseProduct(String productId, JSONObject body) {
                String[] parts = productId.split("#");
                String id = parts[0];
                String freq = parts[1];
                double price = 0;
                String currency = "USD";
                JSONObject productObj = body.optJSONObject(id);
                if (productObj != null) {
                    JSONArray prices = productObj.optJSONArray("prices");
                    if (prices != null) {
                        for (int i = 0; i < prices.length(); i++) {
                            JSONObject p = prices.optJSONObject(i);
                            if (p != null &&
                                p.optString("duration").equals(freq)) {
                                price = p.optDouble("price", 0);
                                if (price > 0) {
                                    JSONObject curObj = productObj
                                            .optJSONObject("currency");
                                    if (curObj != null) {
                                        // Currency defaults to USD when the product has no
                                        // currency object or that object has no id.
                                        currency = curObj.optString("id", "USD");
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    String title = productObj.optString("name");
                    // Products with no positive matching price, or whose name contains
                    // [deprecated], give null and are left out by the caller.
                    if (price > 0 && !title.contains("[deprecated]")) {
                        return new ProductInfo2(id, title, price, currency);
                    }
                }
                return null;
            }

            private void notifyProducts(ProductInfoCallback productCallback, boolean hasData,
                    StoreProduct primaryProduct, ArrayList<StoreProduct> productList) {
                productCallback.onProductsLoaded(hasData, primaryProduct, productList);
            }
        });
    }

    private static String buildDefaultRequestBody(Context ctx) {
        return buildRequestBody(ctx, null);
    }

    /**
     * Sends a query of type ps and reports only the id field of the reply, null when no JSON came
     * back.
     */
    static void requestPurchaseId(Context ctx, IdCallback callback) {
        queryLicenseJson(ctx, "ps", "LICENSE_KEY_PLACEHOLDER",
                json -> notifyId(callback, json));
    }

    static boolean isProductInfo(StoreProduct product) {
        return product instanceof ProductInfo2;
    }

    /**
     * Product backed by the web store; its price text is formatted once, in the constructor, and
     * the store name is always web.
     */
    private static class ProductInfo2 implements StoreProduct {
        
        final String currency;
        final double price;
        final String id;
        final String title;
        final String formattedPrice;

        private ProductInfo2(String id, String title, double price, String currency) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.currency = currency;
            // Formats in the default locale with the product's currency; for example 2.5 USD in a
            // US locale gives $2.50, and an unknown currency code makes Currency.getInstance throw
            // IllegalArgumentException.
            NumberFormat nf = NumberFormat.getCurrencyInstance();
            nf.setCurrency(Currency.getInstance(currency));
            this.formattedPrice = nf.format(price);
        }

        @Override
        public String getCurrency() {
            return currency;
        }

        @Override
        public double getPriceAmount() {
            return price;
        }

        @Override
        public String getStoreName() {
            return "web";
        }

        @Override
        public String getProductId() {
            return id;
        }

        @Override
        public String getPrice() {
            return formattedPrice;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}
