/*
 * Shows a payment dialog that holds a stack of DWebView pages and displays only the top one in the
 * container. Page scripts reach this fragment through the PayJsApi bridge and call the
 * PayDialogChangeCallback methods below to open or close pages, set the title, set the right bar
 * button for the current page, and record a successful order. The layout is inflated in onCreate;
 * onCreateDialog then makes it the window content, binds the views and opens the first URL. The
 * back icon pops one page and dismisses the dialog when only one page is left, and tapping the
 * blank area dismisses it at once. On dismiss every remaining page is destroyed and the global pay
 * listener, if one is set, gets the order on success or an error otherwise.
 */
package com.tellerel.sdk2.ui.usercenter.pay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellerel.sdk2.beans.PayButtonInfo;
import com.tellerel.sdk2.bridge.PayJsApi;
import com.tellerel.sdk2.callback.PayDialogChangeCallback;
import com.tellerel.sdk2.init.KyzhLib;
import com.tellerel.sdk2.utils.CPResourceUtil;
import com.tellerel.sdk2.utils.StringUtils;

import java.util.HashMap;
import java.util.Stack;

import wendu.dsbridge.DWebView;

public class PayDialogFragment extends DialogFragment implements PayDialogChangeCallback {

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    public static final String TARGET_URL = "targetUrl";
    public static final String ARG_IS_SLIDE_FROM_BOTTOM = "isSlideFromBottom";
    public static final String LAYOUT_RESOURCE_ID = "layoutResID";
    /**
     * Optional; onDismiss notifies it before the pages are destroyed and the pay result is
     * reported.
     */
    private OnDialogDismissListener listener;
    private boolean isSlideFromBottom = true; // 拉起方向

    private String url;

    private LinearLayout webViewContainer;
    /**
     * The top of the stack is the page on screen, and the bottom is the page for the initial URL.
     */
    private final Stack<DWebView> webViewStack = new Stack<>();
    /**
     * Holds the last right-button settings each page asked for, so that the button can be restored
     * when a covering page is popped. The entry is removed when its page is popped.
     */
    private final HashMap<DWebView, PayButtonInfo> buttons = new HashMap<>();

    private View view;
    private TextView title;
    private ImageView backButton;
    private TextView rightButton;
    /**
     * Set only by onPaySuccess and never reset. onDismiss reads it to choose between reporting
     * success and reporting an error.
     */
    private volatile boolean isPaySuccess = false;
    private String order;

    public static PayDialogFragment newInstance(boolean isSlideFromBottom, int layoutResId, String targetUrl) {
        Bundle arguments = new Bundle();
        arguments.putBoolean(ARG_IS_SLIDE_FROM_BOTTOM, isSlideFromBottom);
        arguments.putInt(LAYOUT_RESOURCE_ID, layoutResId);
        arguments.putString(TARGET_URL, targetUrl);
        PayDialogFragment fragment = new PayDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getArguments().getInt(LAYOUT_RESOURCE_ID);
        url = getArguments().getString(TARGET_URL);
        isSlideFromBottom = getArguments().getBoolean(ARG_IS_SLIDE_FROM_BOTTOM);
        // The view is inflated here rather than in onCreateView because onCreateDialog installs it
        // as the window content. With a null root, the attach flag has no effect.
        view = LayoutInflater.from(getContext()).inflate(layoutId, null, true);

        LinearLayout payFragment = view
                .findViewById(CPResourceUtil.getId("group_pay_fragment"));
        ViewGroup.LayoutParams layoutParams = payFragment.getLayoutParams();
        // Only the side-sliding panel gets a computed width. On a 2400x1080 landscape screen the
        // width becomes 1080. On a 1080x2400 portrait screen it becomes (int)(1080*0.45) = 486.
        if (!isSlideFromBottom) {
            if (getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels) {
                layoutParams.width = getResources().getDisplayMetrics().heightPixels;
            } else {
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.45);
            }
        }
        // setStyle only takes effect before the dialog is created, so it has to run here and not
        // in onCreateDialog.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setContentView(view);
            // The gravity matches the animation chosen below: the panel rises from the bottom or
            // slides in from the start edge.
            window.setGravity(isSlideFromBottom ? Gravity.BOTTOM : Gravity.START);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            if (isSlideFromBottom) {
                window.setWindowAnimations(CPResourceUtil
                        .getStyleId("kyzhPayDialogPortraitAnimation"));
            } else {
                window.setWindowAnimations(CPResourceUtil
                        .getStyleId("kyzhPayDialogLandscapeAnimation"));
            }
        }

        title = view.findViewById(CPResourceUtil.getId("tv_title"));
        title.setText("支付中心");
        backButton = view
                .findViewById(CPResourceUtil.getId("iv_back"));
        rightButton = view
                .findViewById(CPResourceUtil.getId("tv_bar_right"));
        webViewContainer = view
                .findViewById(CPResourceUtil.getId("group_container"));

        backButton.setOnClickListener(v -> onCloseWebView());
        view.findViewById(CPResourceUtil
                .getId("blank_view"))
                .setOnClickListener(v -> dismiss());

        // This call must come after the lookups above, because onOpenWebView uses rightButton and
        // webViewContainer.
        onOpenWebView(url);

        return dialog;
    }

    @Override
    public void onOpenWebView(String url) {
        // A new page starts with no button and no map entry until its script calls
        // onRightButtonChange.
        rightButton.setVisibility(View.GONE);
        DWebView webView = new DWebView(getContext());
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        webViewStack.push(webView);
        // Only the top page is attached. Pages below it stay alive in the stack while detached, so
        // they keep their loaded state.
        webViewContainer.removeAllViewsInLayout();
        webViewContainer.addView(webView);
        // The page is configured after it is pushed, so that if the URL is an external scheme,
        // onCloseWebView pops this new page.
        configWebView(webView, url);
    }

    @Override
    public void onCloseWebView() {
        // When only one page is left, closing dismisses the dialog rather than leaving the
        // container empty.
        if (webViewStack.size() > 1) {
            webViewContainer.removeAllViewsInLayout();

            DWebView pop = webViewStack.pop();
            buttons.remove(pop);
            pop.destroy();

            DWebView peek = webViewStack.peek();
            webViewContainer.removeAllViewsInLayout();
            webViewContainer.addView(peek);

            if (buttons.containsKey(peek)) {
                PayButtonInfo info = buttons.get(peek);
                if (info != null) {
                    onRightButtonChange(info.getText(), info.getTextSize(),
                            info.getTextColor(), info.getCallback());
                }
            } else {
                // Sending empty text hides the button and stores an empty entry for the uncovered
                // page.
                onRightButtonChange("", 0, 0, null);
            }
        } else {
            dismiss();
        }
    }

    @Override
    public void onTitleChange(String title) {
        // An empty title hides the title view instead of showing blank text.
        if (StringUtils.stringIsEmpty(title)) {
            this.title.setVisibility(View.GONE);
        } else {
            this.title.setVisibility(View.VISIBLE);
            this.title.setText(title);
        }

    }


    @Override
    public void onRightButtonChange(String text, float textSize, int textColor,
                                    String callback) {
        PayButtonInfo payButtonInfo = new PayButtonInfo(text, textSize, textColor,
                callback);
        // The settings are stored under the current top page. peek() throws if the stack is empty,
        // so this needs at least one open page.
        buttons.put(webViewStack.peek(), payButtonInfo);
        if (StringUtils.stringIsEmpty(text)) {
            rightButton.setVisibility(View.GONE);
            if (rightButton.hasOnClickListeners()) {
                rightButton.setOnClickListener(null);
            }
        } else {
            rightButton.setText(text);
            // A size or color of 0 means the button keeps its current value.
            if (textSize != 0) {
                rightButton.setTextSize(textSize);
            }
            if (textColor != 0) {
                rightButton.setTextColor(textColor);
            }
            // On click, the handler named by callback runs in whichever page is on top at that
            // moment.
            rightButton.setOnClickListener(v -> {
                if (!webViewStack.isEmpty() && !StringUtils.stringIsEmpty(callback)) {
                    webViewStack.peek().callHandler(callback, null, null);
                }
            });
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPaySuccess(String order) {
        // This only records the result. The pay listener hears about it when the dialog is
        // dismissed.
        this.isPaySuccess = true;
        this.order = order;
    }

    private void configWebView(DWebView webView, String url) {
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        // The bridge object receives this fragment as its callback, which is how page scripts
        // reach the methods above.
        PayJsApi.addJavascriptObject(webView, this, getActivity());
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setMediaPlaybackRequiresUserGesture(false);

        ws.setCacheMode(WebSettings.LOAD_DEFAULT);

        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                onTitleChange(title);
            }
        });

        // The first URL goes through the same check as link clicks. An external scheme launches
        // another app and closes this page, which dismisses the dialog if it was the only page.
        if (webViewClient.shouldOverrideUrlLoading(webView, url)) {
            this.onCloseWebView();
        } else {
            webView.loadUrl(url);
        }
    }

    /**
     * One client is shared by every page in the stack.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // An external scheme is opened with ACTION_VIEW in a new task. If starting it throws,
            // for example because no app handles it, false lets the WebView try the URL itself,
            // and configWebView then calls loadUrl.
            try {
                if (isUrlScheme(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load.
            handler.cancel();
        }
    };

    private boolean isUrlScheme(String url) {
        // Prefix match, so weixin, alipays and mqqwpa must be followed by "//" to count; mailto and
        // tel count with or without it. Comparison is case-sensitive.
        return url.startsWith("weixin://")
                || url.startsWith("alipays://")
                || url.startsWith("mailto:")
                || url.startsWith("tel:")
                || url.startsWith("mqqwpa://");
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
        // These are the pages still on the stack; popped pages were already destroyed in
        // onCloseWebView.
        for (DWebView webView : webViewStack) {
            if (webView != null) {
                webView.destroy();
            }
        }
        // With no global pay listener the result is dropped. Otherwise each dismissal reports
        // exactly one outcome.
        if (KyzhLib.getPayListener() == null) return;
        if (isPaySuccess) {
            KyzhLib.getPayListener().success(order);
        } else {
            KyzhLib.getPayListener().error("支付失败");
        }

    }

    public void setOnDialogDismissListener(OnDialogDismissListener listener) {
        this.listener = listener;
    }

    public interface OnDialogDismissListener {
        void onDismiss();
    }

    static {
        // This runs once when the class loads. setWebContentsDebuggingEnabled is static on
        // WebView, so it turns off content debugging for every WebView in the process.
        DWebView.setWebContentsDebuggingEnabled(false);
    }

}
