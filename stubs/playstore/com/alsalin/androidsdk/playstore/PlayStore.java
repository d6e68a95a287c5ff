/*
 * Keeps the products offered, the purchases owned and the next purchase to deliver in static
 * fields, shared by every client that is built and cleared only by reset. Each answer is posted to
 * the main looper.
 */
package com.alsalin.androidsdk.playstore;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play Store's billing service, built from the real library's own classes. It
 * answers on the main thread, offers no product and closes every purchase screen unpaid, until a
 * test's or the example's own call offers products or hands it a purchase to deliver.
 */
public class PlayStore extends BillingClient {

    /** The code that setup answers; a test may set another. */
    public static int setupCode = BillingResponseCode.OK;
    /** Whether a client is connected to the store. */
    public static boolean connected = false;
    private static final Set<String> offered = new LinkedHashSet<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Purchase handed = null;

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    PlayStore(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** Offers these products for sale. */
    public static void offer(String... products) {
        Collections.addAll(offered, products);
    }

    /** The next purchase screen delivers this purchase, paid, instead of closing unpaid. */
    public static void hand(Purchase purchase) {
        handed = purchase;
    }

    /** Back to a store that offers nothing and owns nothing, as a new test needs it. */
    public static void reset() {
        setupCode = BillingResponseCode.OK;
        connected = false;
        offered.clear();
        owned.clear();
        handed = null;
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    @Override
    public void startConnection(final BillingClientStateListener stateListener) {
        // The real client takes its setup answer from the Play billing service. Here the answer is
        // always setupCode.
        mainHandler.post(() -> {
            connected = setupCode == BillingResponseCode.OK;
            stateListener.onBillingSetupFinished(result(setupCode));
        });
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                if (offered.contains(sku)) {
                    // Details carry only productId and type, with no price or title as the Play
                    // service gives.
                    details.add(new SkuDetails(new JSONObject().put("productId", sku)
                            .put("type", params.getSkuType()).toString()));
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details));
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The real call opens the Play purchase screen. This one opens none, posts USER_CANCELED
        // or the handed purchase, and still returns OK.
        final Purchase purchase = handed;
        handed = null;
        if (purchase == null) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        } else {
            owned.put(purchase.getPurchaseToken(), purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // Returns every owned purchase whatever skuType asks for, unlike the real query, which
        // filters by type.
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), new ArrayList<>(owned.values()));
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener consumeListener) {
        final int code = owned.remove(params.getPurchaseToken()) != null
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> consumeListener.onConsumeResponse(result(code), params.getPurchaseToken()));
    }

    @Override
    public boolean isReady() {
        // The real isReady reports the connection state. This one throws, as do the methods below
        // it.
        throw new UnsupportedOperationException();
    }

    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
                                                  PriceChangeConfirmationListener changeListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener historyListener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener purchasesListener) {
        throw new UnsupportedOperationException();
    }
}
