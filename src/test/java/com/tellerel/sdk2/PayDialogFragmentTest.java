/*
 * Drives the pay dialog through bridge calls. It checks the stacking of pages, the title and right
 * button of each page, and what reaches the game's pay listener.
 */
package com.tellerel.sdk2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import wendu.dsbridge.DWebView;

public class PayDialogFragmentTest extends SdkTestBase {

    @Test
    public void pagesStackWithOwnButtonsAndPaySuccessIsReported() {
        // The bottom variant is expected to span the full width.
        open(true);
        DWebView home = page();
        assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, find(R.id.group_pay_fragment).getLayoutParams().width);
        TextView title = find(R.id.tv_title);
        TextView right = find(R.id.tv_bar_right);
        // textColor -65536 is 0xFFFF0000 as a signed int, which equals Color.RED.
        call("changeRightButton", "{\"text\":\"Help\",\"textSize\":14,\"textColor\":-65536,\"callback\":\"onHelp\"}");
        assertEquals(Color.RED, right.getCurrentTextColor());

        // Opening a page puts a new DWebView in the container and hides the right button, so the
        // new page starts without the home page's button.
        call("openWebView", "{\"url\":\"https://pay.example/order\"}");
        DWebView order = page();
        assertNotSame(home, order);
        assertEquals("https://pay.example/order", shadowOf(order).getLastLoadedUrl());
        assertEquals(View.GONE, right.getVisibility());
        call("changeTitle", "{\"title\":\"Order\"}");
        // With no textSize or textColor given, only the text and the callback are checked.
        call("changeRightButton", "{\"text\":\"Records\",\"callback\":\"onRecords\"}");
        assertEquals("Order", title.getText().toString());
        assertEquals("Records", right.getText().toString());
        // A click sends the current page the callback name that page registered, and idle lets the
        // posted script run.
        right.performClick();
        idle();
        assertTrue(shadowOf(order).getLastEvaluatedJavascript().contains("\"onRecords\""));

        // Closing returns to the home page, which gets back its Help button and its onHelp
        // callback, not onRecords.
        call("closeWebView", null);
        assertSame(home, page());
        assertEquals(View.VISIBLE, right.getVisibility());
        assertEquals("Help", right.getText().toString());
        right.performClick();
        idle();
        assertTrue(shadowOf(home).getLastEvaluatedJavascript().contains("\"onHelp\""));
        // Nothing has reached the listener yet.
        assertTrue(results.isEmpty());

        // paySuccess only records the order, and the listener hears success:A100 once the back
        // icon closes the dialog.
        call("paySuccess", "{\"orderId\":\"A100\"}");
        find(R.id.iv_back).performClick();
        idle();
        assertEquals(List.of("success:A100"), results);
    }

    /**
     * Checks that a URL with a non-http scheme goes to a VIEW intent for another app, while the
     * page stack and the loaded URL stay unchanged.
     */
    @Test
    public void appSchemeUrlGoesToAnotherAppAndLoadsNothing() {
        open(true);
        DWebView home = page();
        call("openWebView", "{\"url\":\"weixin://wap/pay?id=1\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("weixin://wap/pay?id=1", intent.getDataString());
        assertSame(home, page());
        assertEquals(HOME, shadowOf(home).getLastLoadedUrl());
        assertTrue(results.isEmpty());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    public void sidePanelTakesShortSideAndBlankAreaReportsFailure() {
        open(false);
        assertEquals(400, find(R.id.group_pay_fragment).getLayoutParams().width);
        DWebView home = page();
        // Calls with no argument, or one that is not JSON, leave the dialog as it was.
        call("openWebView", null);
        call("changeTitle", "not json");
        call("paySuccess", null);
        assertSame(home, page());
        // The title keeps the text it started with.
        assertEquals("支付中心", ((TextView) find(R.id.tv_title)).getText().toString());

        // Tapping outside the panel closes the dialog without payment, and the listener gets a
        // single error.
        find(R.id.blank_view).performClick();
        idle();
        assertEquals(List.of("error:支付失败"), results);
    }
}
