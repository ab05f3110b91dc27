/*
 * Registers one MethodCallDispatcher per channel name when the activity is created, each built
 * with the activity and an index of 0, 1 or 2. It also offers a recursive search that moves the
 * vertical scrollbar of every WebView to the left.
 */
package ir.doonesh.hooshdars;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import app.push.bridge.MethodCallDispatcher;

import channel.CallHandler;

/**
 * The app's screen; its Flutter side finds its channels' handlers in channels.
 */
public class MainActivity extends Activity {
    public static final String INITIAL_LINK_CHANNEL = "ir.doonesh.hooshdars.initial_link";
    public static final String NTFY_CHANNEL = "ir.doonesh.hooshdars.ntfy";
    public static final String SCROLLBAR_CHANNEL = "ir.doonesh.hooshdars.webview_scrollbar";

    /**
     * Filled only in onCreate, so it is empty before the activity is created.
     */
    public final Map<String, CallHandler> channels = new HashMap<>();
    public boolean initialLinkHandled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channels.put(INITIAL_LINK_CHANNEL, new MethodCallDispatcher(this, 0));
        channels.put(NTFY_CHANNEL, new MethodCallDispatcher(this, 1));
        channels.put(SCROLLBAR_CHANNEL, new MethodCallDispatcher(this, 2));
    }

    public static boolean moveWebViewScrollbarLeft(View view) {
        if (view instanceof WebView) {
            view.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
            return true;
        }
        boolean found = false;
        // Walks the tree depth first. The |= operator does not short-circuit, so the walk goes on
        // after a hit and moves every WebView below view. A view that is neither a WebView nor a
        // ViewGroup yields false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= moveWebViewScrollbarLeft(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }
}
