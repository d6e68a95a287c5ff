package com.alsalin.androidsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.alsalin.androidsdk.playstore.PlayStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The game's C# side, as an example: it starts the Activity, calls its methods by name as Unity's
 * AndroidJavaObject.Call does and prints what reaches "CSharpListener". The default test run
 * leaves it out; the README gives its command:
 * -Dcalls=name:arg,name (no argument where there is no ':'), -Dproducts=a,b for the products that
 * the Play Store stand-in offers, -DfreeBlocks=N free 4096-byte blocks on the data partition.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        int freeBlocks = Integer.parseInt(System.getProperty("freeBlocks", "1310720"));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), freeBlocks, freeBlocks, freeBlocks);
        String products = System.getProperty("products", "");
        if (!products.isEmpty()) {
            PlayStore.offer(products.split(","));
        }
        ActivityController<UnityPlayerActivityExpand> controller =
                Robolectric.buildActivity(UnityPlayerActivityExpand.class).setup();
        UnityPlayerActivityExpand activity = controller.get();
        int seen = print(0);
        for (String call : System.getProperty("calls", "").split(",")) {
            if (call.isEmpty()) {
                continue;
            }
            int colon = call.indexOf(':');
            Object result;
            if (colon < 0) {
                result = UnityPlayerActivityExpand.class.getMethod(call).invoke(activity);
            } else {
                Method method = UnityPlayerActivityExpand.class.getMethod(call.substring(0, colon), String.class);
                result = method.invoke(activity, call.substring(colon + 1));
            }
            System.out.println(call + (result == null ? "" : " returned " + result));
            // A screen started for a result closes as it does on this device, with no Play services.
            ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
            if (screen != null) {
                shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
            }
            seen = print(seen);
        }
        controller.destroy();
    }

    private static int print(int seen) throws InterruptedException {
        List<String> messages = received(seen);
        for (String message : messages.subList(seen, messages.size())) {
            System.out.println("CSharpListener." + message);
        }
        return messages.size();
    }

    /**
     * Idles every looper until more than {@code seen} messages have reached "CSharpListener", for
     * two seconds at most, and returns them all as "method(param)".
     */
    static List<String> received(int seen) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        for (int round = 0; round < 200 && messages.size() <= seen; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            messages.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CSharpListener")) {
                messages.add(item.msg);
            }
            Thread.sleep(10);
        }
        return messages;
    }
}
