/*
 * Hosts the Unity player and connects it to an SDK bridge created in onCreate. Each lifecycle
 * callback and activity result shown here is forwarded to that bridge. Unity calls the public
 * methods to pay, query purchases, log in or log out, and those calls are delegated to the bridge.
 * The bridge reports back through a callback that relays a method name and a string to the Unity
 * side. The activity also reports free internal storage.
 */
package com.alsalin.androidsdk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class UnityPlayerActivityExpand extends MessagingUnityPlayerActivity {

    private static final String TAG = "ActivityExpand";
    /**
     * Stays null until onCreate assigns it, so every forwarding method checks it and does nothing
     * if it is still unset.
     */
    private BridgeBase sdkBridge = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Forwards SDK callbacks to the Unity object "CSharpListener"
        UnityCallBackFunc unityCallBack = new UnityCallBackFunc() {
            @Override
            public void sendMessage(String Callfuncname, String param) {
                UnityPlayer.UnitySendMessage("CSharpListener", Callfuncname, param);
            }
        };

        sdkBridge = new CTBridge();

        // The bridge gets this activity and the callback; the callback's first argument names the
        // C# method to invoke on the listener object.
        sdkBridge.init(this, unityCallBack);
    }
	
	@Override
    protected void onDestroy() {
		// The bridge is torn down before super.onDestroy, the reverse of the other hooks, which
		// call super first.
		if (sdkBridge != null) { sdkBridge.onDestroy(); }
        super.onDestroy();
    }
	
	@Override
    protected void onPause() {
		super.onPause();
		if (sdkBridge != null) { sdkBridge.onPause(); }
    }
	
    @Override
    protected void onResume() {
		super.onResume();
		if (sdkBridge != null) { sdkBridge.onResume(); }
    }
	
	@Override
    protected void onStart() {
		super.onStart();
		if (sdkBridge != null) { sdkBridge.onStart(); }
    }
	
	@Override
    protected void onStop() {
		super.onStop();
		if (sdkBridge != null) { sdkBridge.onStop(); }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "################ onActivityResult: IN");
        super.onActivityResult(requestCode, resultCode, data);
        if (sdkBridge != null) { sdkBridge.onActivityResult(requestCode, resultCode, data); }
    }

    /**
     * Logs and delegates only when the bridge exists; goodsID is passed through unchanged.
     */
    public void Pay(String goodsID) {
        Log.d(TAG, "################ Pay: IN");
        if (sdkBridge != null) {
            Log.d(TAG, "################ Pay: goodsID is " + goodsID);
            sdkBridge.Pay(goodsID);
        }
    }

    public void quaryPurchase(){
        Log.d(TAG, "################ quaryPurchase ");
        if (sdkBridge != null) { sdkBridge.quaryPurchase(); }
    }
    
    // Returns the free space of the internal data partition in megabytes
    public int getAvailableInternalStorageSize() {

        Log.d(TAG, "################ getAvailableInternalStorageSize");
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Both factors are long, so the product of free blocks and block size does not overflow on
        // large partitions.
        long bytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        Log.d(TAG, "bytes is " + String.valueOf(bytes));
        // Two 10-bit right shifts divide by 1024 twice and truncate, so 5,368,709,120 bytes
        // becomes 5120.
        int megaBytes = (int)((bytes>>10)>>10);
        Log.d(TAG, "megabytes is " + String.valueOf(megaBytes));
        return megaBytes;
    }
    
    public void login(String platform) {
        Log.d(TAG, "################ login: IN");
        if (sdkBridge != null) {
            Log.d(TAG, "################ login: platform is " + platform);
            sdkBridge.login(platform);
        }
    }

    /**
     * Mirrors login: the platform string reaches the bridge only if the bridge was created.
     */
    public void logout(String platform) {
        Log.d(TAG, "################ logout: IN");
        if (sdkBridge != null) {
            Log.d(TAG, "################ logout: platform is " + platform);
            sdkBridge.logout(platform);
        }
    }
}
