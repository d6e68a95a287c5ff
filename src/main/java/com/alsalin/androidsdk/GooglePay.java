/*
 * Runs Google Play in-app billing for one-time products and reports each outcome to Unity as
 * string messages. init builds the billing client with this object as purchase listener and starts
 * connecting, and mIsReady records whether setup succeeded. payForGoods looks up one product and
 * opens the purchase screen, after which the library calls onPurchasesUpdated. Each purchase then
 * goes through handlePurchase, which checks its RSA signature against the key in AppConstants and
 * consumes it. quaryPurchase sends already owned purchases down the same path.
 */
package com.alsalin.androidsdk;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

public class GooglePay implements PurchasesUpdatedListener {

    private static final String TAG = "GooglePay";
    // Unity回调模块
    private UnityCallBackFunc mCallFunc;
    // Google支付接口
    private BillingClient billingClient;
    // 主Activity，Google 支付使用
    private Activity mActivity;
    // 初始化标志位
    private boolean mIsReady = false;

    /**
     * Sent as the PayCallback payload when the product query returns no details, in place of a
     * billing response code.
     */
    private static final String SKU_IS_EMPTY = "9";

    /**
     * 初始化
     *
     * @param mActivity Activity
     * @param mCallFunc Unity回调函数
     */
    public void init(Activity mActivity, UnityCallBackFunc mCallFunc) {
        Log.d(TAG, "################ init");
        this.mActivity = mActivity;
        this.mCallFunc = mCallFunc;

        // setListener(this) sends the result of every purchase flow to onPurchasesUpdated; pending
        // purchases are enabled, but handlePurchase acts only once a purchase is PURCHASED.
        billingClient = BillingClient.newBuilder(this.mActivity)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // The connection finishes asynchronously, so a payForGoods issued right after init can
        // still see mIsReady false and only start another connection attempt.
        ClientConnect();
    }

    private void ClientConnect() {
        Log.d(TAG, "################ ClientConnect");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "################ onBillingSetupFinished: IN");
                // Only an OK setup marks the client ready; any other code is sent to Unity as a
                // PayCallback holding that code as a decimal string.
                if (responseCode ==  BillingClient.BillingResponseCode.OK) {
                    mIsReady = true;
                }
                else {
                    Log.d(TAG, "################ onBillingSetupFinished: ResponseCode is " + responseCode);
                    onPayCallBack(Integer.toString(responseCode));
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(TAG, "################ onBillingServiceDisconnected");
                // On disconnect the client is marked unusable and a new connection starts at once;
                // mIsReady becomes true again only when that setup reports OK.
                mIsReady = false;
                ClientConnect();
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated " + "code = " + responseCode + " , msg = " + billingResult.getDebugMessage());
        // 购买成功
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            // An OK result with no purchase list sends no callback; otherwise each purchase
            // reports its own outcome through handlePurchase.
            if (purchases != null) {
                for (Purchase purchase : purchases) {
                    Log.d(TAG, "onPurchasesUpdated: PurchaseJson is " + purchase.getOriginalJson());
                    handlePurchase(purchase);
                }
            }
        }
        // 购买失败
        else {
            // Any non-OK result, including a user cancel, is reported only as its numeric code,
            // with no purchase data.
            onPayCallBack(Integer.toString(responseCode));
        }
    }

    public void payForGoods(String goodsID) {

        Log.d(TAG, "################ payForGoods: IN");

        // When the client is not ready, the request is dropped after starting a reconnect and
        // nothing is sent to Unity, so the caller has to retry Pay itself.
        if (!mIsReady) {
            Log.d(TAG, "################ client is not ready, reconnect");
            ClientConnect();
            return;
        }

        List<String> skuList = new ArrayList<>();
        skuList.add(goodsID);
        Log.d(TAG, "################ payForGoods: goodsID is " + goodsID);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        int responseCode = billingResult.getResponseCode();
                        Log.d(TAG, "onSkuDetailsResponse "
                                + "code = " + responseCode + " , msg = " + billingResult.getDebugMessage()
                                + " , skuDetailsList = " + skuDetailsList);
                        if (
                                (responseCode ==  BillingClient.BillingResponseCode.OK)
                                        && (skuDetailsList != null) && !skuDetailsList.isEmpty()
                        ) {
                            // Only the first detail whose sku equals goodsID starts a purchase; if
                            // none matches, the method ends without any callback.
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                Log.d(TAG, "################ payForGoods: sku is " + sku);
                                if (goodsID.equals(sku)) {
                                    lanuchBillingFlow(skuDetails);
                                    break;
                                }
                            }
                        }
                        else {
                            // 没有商品列表
                            if ((skuDetailsList == null) || skuDetailsList.isEmpty()) {
                                onPayCallBack(SKU_IS_EMPTY);
                            }
                            // 其他错误
                            else {
                                onPayCallBack(Integer.toString(responseCode));
                            }
                        }
                    }
                });
    }

    private void lanuchBillingFlow(SkuDetails skuDetails) {
        BillingFlowParams payParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build();
        // An OK code here only means the purchase screen opened; the purchase result itself
        // arrives later in onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(mActivity, payParams);
        int responseCode = billingResult.getResponseCode();
        Log.d(TAG, "lanuchBillingFlow " + "code = " + responseCode + " , msg = " + billingResult.getDebugMessage());
        // 启动失败，回调错误码
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            onPayCallBack(Integer.toString(responseCode));
        }
        // 启动成功，待消费
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are handled; pending or
     * acknowledged ones are skipped with no callback. A handled purchase must pass verifyPurchase
     * before it is consumed, and consuming lets the same product be bought again.
     */
    private void handlePurchase(final Purchase purchase) {

        ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                Log.d(TAG, "onConsumeResponse "
                        + "code = " + responseCode + " , msg = " + billingResult.getDebugMessage()
                        + " , purchaseToken = " + purchaseToken);
                // On a successful consume the original JSON, the signature and the order id are
                // sent before PayCallback, so Unity already holds the purchase data when the OK
                // code arrives; a failed consume sends only the code.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "PurchaseJson is " + purchase.getOriginalJson());
                    Log.d(TAG, "Signature is " + purchase.getSignature() );
                    Log.d(TAG, "Token is " + purchase.getPurchaseToken());

                    mCallFunc.sendMessage("SetPurchase", purchase.getOriginalJson());
                    mCallFunc.sendMessage("SetSignature", purchase.getSignature());
                    // 回调OrderID
                    mCallFunc.sendMessage("SetOrderID", purchase.getOrderId());
                }
                onPayCallBack(Integer.toString(responseCode));
            }
        };

        // 已购买且未确认的订单进行消费
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                if (!verifyPurchase(purchase)) {
                    Log.d(TAG, "checkSign failed, purchase not consumed");
                    // A purchase whose signature fails is reported with the library's generic
                    // ERROR code and is left unconsumed, so a later quaryPurchase returns it
                    // again.
                    onPayCallBack(Integer.toString(BillingClient.BillingResponseCode.ERROR));
                    return;
                }
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                billingClient.consumeAsync(consumeParams, consumeResponseListener);
            }
        }
    }

    /**
     * Returns true only when the signature verifies; a null JSON or signature, a key that cannot
     * be built, or signature text that is not valid Base64 all give false, and the exception is
     * printed, not thrown.
     */
    private boolean verifyPurchase(Purchase purchase) {
        String originalJson = purchase.getOriginalJson();
        String purchaseSignature = purchase.getSignature();
        if (originalJson == null || purchaseSignature == null) {
            return false;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");                                    //获取RSA密钥工厂
            // Flag 0 is Base64.DEFAULT; the key is decoded and rebuilt on every call.
            byte[] decodeKey = Base64.decode(AppConstants.googlePay_base64Key, 0);                //解码Base64公钥
            PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decodeKey));              //生成公钥对象
            Signature signature = Signature.getInstance("SHA1WithRSA");                          //生成签名
            signature.initVerify(publicKey);                                                            //初始化验证公钥
            // The signature covers the UTF-8 bytes of the original JSON exactly as the store
            // returned it, so that string must not be altered before the check.
            signature.update(originalJson.getBytes("utf-8"));                              //签名内容
            boolean checkSign = signature.verify(Base64.decode(purchaseSignature.getBytes(), 0));                    //验签
            Log.d(TAG, "checkSign is " + checkSign);
            return checkSign;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Every payment outcome goes through the PayCallback message, whose payload is either a
     * billing response code as a decimal string or SKU_IS_EMPTY.
     */
    private void onPayCallBack(String msg) {
        mCallFunc.sendMessage("PayCallback", msg);
    }

    public void quaryPurchase() {
        // As in payForGoods, a client that is not ready only starts a reconnect, and the query is
        // dropped without a callback.
        if (!mIsReady) {
            Log.d(TAG, "################ client is not ready, reconnect");
            ClientConnect();
            return;
        }

        // This query is synchronous; a non-OK code is only logged.
        Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        int responseCode = result.getResponseCode();
        Log.d(TAG, "queryPurchase code = " + responseCode + " getPurchasesList = " + result.getPurchasesList());
        if (responseCode ==  BillingClient.BillingResponseCode.OK) {
            if (!result.getPurchasesList().isEmpty()) {
                // Each owned purchase goes through handlePurchase, so an unconsumed purchase from
                // an earlier session is verified, consumed and reported as if it had just been
                // bought.
                for (Purchase purchase : result.getPurchasesList()) {
                    handlePurchase(purchase);
                }
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) { }

    public void onDestroy() {
        // Ending the connection and clearing the field makes a second onDestroy do nothing.
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * These hooks exist so CTBridge can forward the activity lifecycle; they do nothing here.
     */
    public void onRestart() { }

    public void onResume() { }

    public void onStart() { }

    public void onPause() { }

    public void onStop() { }

}
