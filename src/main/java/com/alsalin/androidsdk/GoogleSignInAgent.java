/*
 * Signs the player in to Google and sends the account id and a status code to Unity as messages.
 * login reuses an account that is already signed in, or else opens the sign-in screen, whose
 * result the hosting activity must forward into onActivityResult. logout signs out through the
 * client built in init, so init must run first.
 */
package com.alsalin.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleSignInAgent {

    private static final String TAG = "GoogleSignIn";
    // Unity回调模块
    private UnityCallBackFunc mCallFunc;
    //Google 登录接口 OpenID
    private GoogleSignInClient mGoogleSignInClient;
    // 主Activity，Google 登录使用
    private Activity mActivity;
    /**
     * Request code that ties the sign-in screen's result back to this class; other results
     * reaching onActivityResult are ignored.
     */
    private static final int RC_SIGN_IN = 606;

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

        // Default sign-in options with no extra scopes or tokens; account.getId is the only
        // account value passed on.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this.mActivity, gso);
    }

    public void login() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mActivity);
        // 未登录, 进入登录页面
        if (account == null) {
            signIn();
        }
        // 已登录，回调OpenID
        else {
            // An account the device already remembers is reported without showing any screen:
            // SetOpenID first, then LoginCallback with the SUCCESS code.
            mCallFunc.sendMessage("SetOpenID", account.getId());
            onLoginCallBack(Integer.toString(CommonStatusCodes.SUCCESS));
        }
    }

    private void signIn() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // The result comes back through the activity's onActivityResult, not here, and Unity hears
        // nothing unless the activity forwards it.
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, and its status
            // code is then sent in place of an id.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // 登录成功，回调OpenID
            mCallFunc.sendMessage("SetOpenID", account.getId());
            onLoginCallBack(Integer.toString(CommonStatusCodes.SUCCESS));

        } catch (ApiException e) {
            // 登录失败，回调错误码
            int responseCode = e.getStatusCode();
            Log.d(TAG, "signInResult:failed code=" + responseCode);
            onLoginCallBack(Integer.toString(responseCode));
        }
    }

    private void onLoginCallBack(String msg) {
        mCallFunc.sendMessage("LoginCallback", msg);
    }

    public void logout() {
        mGoogleSignInClient.signOut()
                .addOnCompleteListener(mActivity, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // onComplete does not look at the task, so LogoutCallback carries the
                        // SUCCESS code whatever the sign-out outcome was.
                        onLogoutCallBack(Integer.toString(CommonStatusCodes.SUCCESS));
                    }
                });
    }

    private void onLogoutCallBack(String msg) {
        mCallFunc.sendMessage("LogoutCallback", msg);
    }

    /**
     * Lifecycle hooks kept for CTBridge to call; none of them do anything.
     */
    public void onCreate(Bundle savedInstanceState) { }

    public void onDestroy() { }

    public void onRestart() { }

    public void onResume() { }

    public void onStart() { }

    public void onPause() { }

    public void onStop() { }

}
