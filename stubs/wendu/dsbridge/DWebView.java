/*
 * Stand-in (stubs/): a small working replacement of the DSBridge library's DWebView, which no
 * registry here serves. Written from this project's callers only.
 *
 * Native to page: objects are registered under a namespace; the page calls
 * _dsbridge.call("namespace.method", arg), which invokes that object's @JavascriptInterface
 * method with arg and returns the result as text.
 * Page to native: callHandler runs window._dsf[name](...args) on the main thread.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DWebView extends WebView {

    public static final String BRIDGE_NAME = "_dsbridge";
    private static final String TAG = "DWebView";

    private final Map<String, Object> namespaces = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void addJavascriptObject(Object object, String namespace) {
        namespaces.put(namespace == null ? "" : namespace, object);
    }

    public void removeJavascriptObject(String namespace) {
        namespaces.remove(namespace == null ? "" : namespace);
    }

    public void callHandler(String method, Object[] args) {
        callHandler(method, args, null);
    }

    public void callHandler(String method, Object[] args, OnReturnValue handler) {
        String json = new JSONArray(args == null ? Arrays.asList() : Arrays.asList(args)).toString();
        String script = "(function(){var f=window._dsf&&window._dsf[" + JSONObject.quote(method)
                + "];return f?f.apply(null," + json + "):null})()";
        mainHandler.post(() -> evaluateJavascript(script,
                handler == null ? null : handler::onValue));
    }

    /** The page's way in, added with addJavascriptInterface. */
    public class Bridge {
        @JavascriptInterface
        public String call(String methodName, String arg) {
            int dot = methodName.lastIndexOf('.');
            Object object = namespaces.get(dot < 0 ? "" : methodName.substring(0, dot));
            if (object == null) {
                Log.e(TAG, "no object for " + methodName);
                return null;
            }
            try {
                // Only one-argument Object methods are found here. DSBridge also calls async
                // methods that take a CompletionHandler.
                Method method = object.getClass().getMethod(methodName.substring(dot + 1), Object.class);
                if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                    Log.e(TAG, methodName + " is not a @JavascriptInterface method");
                    return null;
                }
                Object result = method.invoke(object, arg);
                // Returns the bare result as text, whereas DSBridge wraps it in JSON with code and
                // data.
                return result == null ? null : result.toString();
            } catch (Exception e) {
                Log.e(TAG, "call " + methodName + " failed", e);
                return null;
            }
        }
    }
}
