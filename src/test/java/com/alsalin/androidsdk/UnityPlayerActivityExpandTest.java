/*
 * Runs each job as the game does: through UnityPlayerActivityExpand's public methods, with the
 * PlayStore billing service answering on the main looper and messages to "CSharpListener" read
 * back through received. A test offers products, sets the setup code or hands a purchase before
 * start(), then checks the messages in the order they arrived.
 */
package com.alsalin.androidsdk;

import static com.alsalin.androidsdk.UnityHostExample.received;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.alsalin.androidsdk.playstore.PlayStore;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

/**
 * Each job run as the game runs it: through UnityPlayerActivityExpand's public methods, reading
 * what reaches "CSharpListener".
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityExpandTest {

    /**
     * Built once for each test instance, so each test drives its own Activity, and start() can run
     * its setup only once.
     */
    private final ActivityController<UnityPlayerActivityExpand> controller =
            Robolectric.buildActivity(UnityPlayerActivityExpand.class);

    /**
     * PlayStore keeps its offers, owned purchases and setup code in static fields, so each test
     * first returns them to nothing offered or owned and setup answering OK.
     */
    @Before
    public void resetPlayStore() {
        PlayStore.reset();
    }

    private UnityPlayerActivityExpand start() {
        controller.setup();
        // PlayStore posts its billing answers to the main looper, so idling it here lets the setup
        // answer run before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void startConnectsBilling() throws Exception {
        start();
        // connected turns true only once the posted setup answer has run with setupCode OK.
        assertTrue(PlayStore.connected);
        // received(0) waits the full two seconds for a message, so an empty list shows that a
        // successful setup reports nothing.
        assertEquals(Collections.emptyList(), received(0));
    }

    @Test
    public void failedSetupIsReportedAndPayOnlyReconnects() throws Exception {
        // BILLING_UNAVAILABLE is 3, which the failed setup reports as PayCallback(3).
        PlayStore.setupCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
        PlayStore.offer("gem_100");
        UnityPlayerActivityExpand activity = start();
        assertEquals(asList("PayCallback(3)"), received(0));
        activity.Pay("gem_100");
        // received(1) waits for a second message and returns both, so the second PayCallback(3)
        // follows Pay while setup still answers 3.
        assertEquals(asList("PayCallback(3)", "PayCallback(3)"), received(1));
    }

    @Test
    public void payClosesUnpaidOrFindsNoProduct() throws Exception {
        PlayStore.offer("gem_100");
        UnityPlayerActivityExpand activity = start();
        activity.Pay("gem_100");
        // With nothing handed, PlayStore closes the purchase USER_CANCELED (1), giving
        // PayCallback(1).
        assertEquals(asList("PayCallback(1)"), received(0));
        // gem_999 is not offered, so the product query returns an empty list and the Activity
        // reports 9.
        activity.Pay("gem_999");
        assertEquals(asList("PayCallback(1)", "PayCallback(9)"), received(1));
    }

    @Test
    public void purchaseFailingTheCheckStaysOwnedAndIsCheckedAgain() throws Exception {
        PlayStore.offer("gem_100");
        UnityPlayerActivityExpand activity = start();
        activity.quaryPurchase();
        // Nothing is owned yet, so a query sends no message.
        assertEquals(Collections.emptyList(), received(0));

        String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_100\",\"purchaseToken\":\"token-1\","
                + "\"purchaseState\":0,\"acknowledged\":false}";
        // The key pair is made fresh on each run, so the signature is well formed but cannot match
        // a key the Activity holds.
        PrivateKey testKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(testKey);
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        // The next Pay delivers this purchase paid, and PlayStore keeps it owned under token-1
        // until it is consumed.
        PlayStore.hand(new Purchase(json, Base64.getEncoder().encodeToString(signer.sign())));
        activity.Pay("gem_100");
        assertEquals(asList("PayCallback(6)"), received(0));
        activity.quaryPurchase();
        // The purchase is still owned because it was never consumed, so the query finds it and
        // reports 6 again.
        assertEquals(asList("PayCallback(6)", "PayCallback(6)"), received(1));
    }

    @Test
    public void loginOpensSignInScreenWhoseResultIsReported() throws Exception {
        UnityPlayerActivityExpand activity = start();
        activity.login("facebook");
        // A site other than google opens no sign-in screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Both spellings open the screen, so the site name is matched without regard to case.
        for (String site : asList("google", "GOOGLE")) {
            activity.login(site);
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(606, screen.requestCode);
            // Cancels the screen, as it closes on a device without Play services, which gives
            // LoginCallback(8) each time.
            shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        }
        assertEquals(asList("LoginCallback(8)", "LoginCallback(8)"), received(1));
    }

    @Test
    public void accountSignedInIsReportedUntilLogout() throws Exception {
        UnityPlayerActivityExpand activity = start();
        GoogleSignInAccount account = GoogleSignInAccount.zaa("1234567890", null, null, null, null, null,
                null, Long.MAX_VALUE, "obfuscated", Collections.emptySet());
        // The library's own store of the signed-in account, as a finished sign-in fills it.
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // The account is already stored, so login reports it without opening a screen.
        activity.login("google");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The stored account's id reaches SetOpenID before LoginCallback(0).
        assertEquals(asList("SetOpenID(1234567890)", "LoginCallback(0)"), received(0));
        activity.logout("google");
        // received(2) waits for a third message, the one logout sends.
        assertEquals("LogoutCallback(0)", received(2).get(2));
        activity.login("google");
        // The screen opens again, so logout cleared the stored account.
        assertEquals(606, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void freeStorageIsInWholeMegabytesPastIntRangeOfBytes() throws Exception {
        // 1,310,721 blocks of 4096 bytes: 5,368,713,216 bytes, 5120 MB and 4096 bytes.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1310721, 1310721, 1310721);
        // The byte count is above Integer.MAX_VALUE (2,147,483,647). 5120 comes back only if the
        // count is held as a long and divided by 1,048,576, which drops the 4096 left-over bytes.
        assertEquals(5120, start().getAvailableInternalStorageSize());
    }

    @Test
    public void destroyEndsBillingConnection() throws Exception {
        start();
        controller.destroy();
        // Destroying the Activity must end the billing connection, which clears connected.
        assertFalse(PlayStore.connected);
    }
}
