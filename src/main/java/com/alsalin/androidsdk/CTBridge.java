/*
 * Bridges calls from Unity to two Google service wrappers: init creates a GooglePay and a
 * GoogleSignInAgent and hands both the same Activity and Unity callback, and each later call is
 * forwarded to one or both of them. Lifecycle hooks reach a wrapper only if it exists, but Pay,
 * quaryPurchase, login and logout use the wrappers directly, so init must run before them. Results
 * return to Unity asynchronously through the callback, not through return values.
 */
package com.alsalin.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class CTBridge implements BridgeBase {

    private static final String TAG = "CTBridge";
    // Google支付模块
    private GooglePay googlePay = null;
    // Google登录模块
    private GoogleSignInAgent googleSign = null;
    // 主Activity，Google 支付和登录使用
    private Activity mActivity;
    // Unity回调模块
    private UnityCallBackFunc mCallFunc;

    /**
     * 初始化Google支付和登录模块
     *
     * @param mActivity Activity 登陆回调使用
     * @param mCallFunc Unity回调函数
     */
    @Override
    public void init(Activity mActivity, UnityCallBackFunc mCallFunc) {
        this.mActivity = mActivity;
        this.mCallFunc = mCallFunc;

        // Payment is set up first, so its billing connection starts before the sign-in client is
        // built; each wrapper keeps its own reference to the Activity and callback.
        googlePay = new GooglePay();
        googlePay.init(this.mActivity, this.mCallFunc);
        googleSign = new GoogleSignInAgent();
        googleSign.init(this.mActivity, this.mCallFunc);
    }

    @Override
    public void onStart() {
        if (googlePay != null) {
            googlePay.onStart();
        }
        if (googleSign != null) {
            googleSign.onStart();
        }
    }

    @Override
    public void onRestart() {
        if (googlePay != null) {
            googlePay.onRestart();
        }
        if (googleSign != null) {
            googleSign.onRestart();
        }
    }

    @Override
    public void onResume() {
        if (googlePay != null) {
            googlePay.onResume();
        }
        if (googleSign != null) {
            googleSign.onResume();
        }
    }

    @Override
    public void onPause() {
        if (googlePay != null) {
            googlePay.onPause();
        }
        if (googleSign != null) {
            googleSign.onPause();
        }
    }

    @Override
    public void onStop() {
        if (googlePay != null) {
            googlePay.onStop();
        }
        if (googleSign != null) {
            googleSign.onStop();
        }
    }

    @Override
    public void onDestroy() {
        if (googlePay != null) {
            googlePay.onDestroy();
        }
        if (googleSign != null) {
            googleSign.onDestroy();
        }
    }

    /**
     * State saving and new intents are not relayed to either wrapper.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) { }

    @Override
    public void onNewIntent(Intent intent) { }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only sign-in launches an activity for result, and it ignores request codes other than
        // its own.
        if (googleSign != null) {
            googleSign.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void Pay(String goodsID) {
        Log.d(TAG, "################ Pay: goodsID is " + goodsID);
        googlePay.payForGoods(goodsID);
    }

    @Override
    public void quaryPurchase() {
        Log.d(TAG, "################ quaryPurchase ");
        googlePay.quaryPurchase();
    }

    @Override
    public void login(String openIdSite) {
        Log.d(TAG, "################ login " + openIdSite);

        // The match ignores case, so "Google" and "GOOGLE" both reach Google sign-in; any other
        // site is ignored and no callback is sent, and a null site throws.
        switch (openIdSite.toLowerCase()) {
            case "google":
                googleSign.login();
                break;

            default:
                break;
        }
    }

    @Override
    public void logout(String openIdSite) {
        Log.d(TAG, "################ logout " + openIdSite);

        switch (openIdSite.toLowerCase()) {
            case "google":
                googleSign.logout();
                break;

            default:
                break;
        }
    }

}
