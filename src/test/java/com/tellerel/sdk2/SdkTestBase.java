/*
 * Provides the shared Robolectric setup. Each test gets a fresh activity, SDK init, a listener
 * that records outcomes as success:order or error:msg, and a shown pay dialog. Helpers find the
 * dialog's views, return the top page and call bridge methods as the page's script would.
 */
package com.tellerel.sdk2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;

import com.tellerel.sdk2.callback.PayListener;
import com.tellerel.sdk2.init.KyzhLib;
import com.tellerel.sdk2.ui.usercenter.pay.PayDialogFragment;
import com.tellerel.sdk2.utils.DevicesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import wendu.dsbridge.DWebView;

/** Opens the pay centre as a game does, and drives its pages through the bridge's JavaScript entry. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static final String HOME = "https://pay.example/home";

    protected FragmentActivity activity;
    protected PayDialogFragment payDialog;
    /** What the game's pay listener was told. */
    protected final List<String> results = new ArrayList<>();

    /** DevicesUtils keeps the first context it saw; each test has a new Application. */
    @Before
    public void resetDevicesUtils() throws Exception {
        // The singleton lives in the static field devicesUtils, and nulling it makes the next
        // getInstance build a new instance with the current context.
        Field instance = DevicesUtils.class.getDeclaredField("devicesUtils");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * fromBottom picks the bottom variant, while false gives the side panel.
     */
    protected void open(boolean fromBottom) {
        // setup runs the create, start and resume steps so the activity can host a dialog.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // init runs before the dialog is shown, because SDK code reads the context it sets.
        KyzhLib.init(activity);
        KyzhLib.setPayListener(new PayListener() {
            @Override
            public void success(String order) {
                results.add("success:" + order);
            }

            @Override
            public void error(String msg) {
                results.add("error:" + msg);
            }
        });
        payDialog = PayDialogFragment.newInstance(fromBottom, R.layout.kyzh_pay_dialog, HOME);
        payDialog.show(activity.getSupportFragmentManager(), "pay");
        // Runs the posted work so the dialog's views and first page exist before the test looks at
        // them.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T find(int id) {
        // Views are looked up in the dialog's window, not the activity's.
        return payDialog.getDialog().findViewById(id);
    }

    /** The page on screen. */
    protected DWebView page() {
        // The page on screen is the container's child at index 0.
        ViewGroup container = find(R.id.group_container);
        return (DWebView) container.getChildAt(0);
    }

    /** What the page's script does with wehayoo_sdk.method(arg). */
    protected String call(String method, String arg) {
        // Calls the Bridge object added under _dsbridge with the wehayoo_sdk namespace prefixed,
        // which gives null when that namespace has no object.
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(page()).getJavascriptInterface(DWebView.BRIDGE_NAME);
        String result = bridge.call("wehayoo_sdk." + method, arg);
        // Idling afterwards runs whatever the call posted, such as UI changes or scripts sent back
        // to the page.
        idle();
        return result;
    }
}
