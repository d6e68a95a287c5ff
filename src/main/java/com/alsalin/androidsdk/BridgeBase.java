package com.alsalin.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Calls from Unity into the native SDK. init must run before Pay, quaryPurchase, login or logout.
 * The lifecycle methods are meant to be forwarded from the host Activity's matching callbacks.
 */
public interface BridgeBase {

    /**
     * 初始化
     */
    void init(Activity activity, UnityCallBackFunc unityFunc);

    /**
     * 商品支付
     *
     * @param goodsID 商品ID
     */
    void Pay(String goodsID);

    /**
     * 查询未处理支付
     */
    void quaryPurchase();

    /**
     * 登录
     *
     * @param openIdSite 登录平台
     */
    void login(String openIdSite);

    /**
     * 登出
     *
     * @param openIdSite 登出平台
     */
    void logout(String openIdSite);

    /**
     * Activity#onStart
     */
    void onStart();

    /**
     * Activity#onRestart
     */
    void onRestart();

    /**
     * Activity#onPause
     */
    void onPause();

    /**
     * Activity#onStop
     */
    void onStop();

    /**
     * Activity#onDestroy
     */
    void onDestroy();

    /**
     * Activity#onSaveInstanceState
     */
    void onSaveInstanceState(Bundle bundle);

    /**
     * Activity#onNewIntent
     */
    void onNewIntent(Intent intent);

    /**
     * Activity#onResume
     */
    void onResume();

    /**
     * Activity#onActivityResult
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

}
