/*
 * Handles method calls from three channels, picked by branch. Branch 0 answers getInitialLink.
 * Branch 1 starts or stops NtfyPushService through intents. Any other branch handles
 * moveWebViewScrollbarLeft by posting a DecorViewWaiter, which replies later. Every unrecognised
 * method name gets notImplemented. The only state kept between calls is the activity's
 * initialLinkHandled flag.
 */
package app.push.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;

import kotlin.text.StringsKt;

import ir.doonesh.hooshdars.MainActivity;
import ir.doonesh.hooshdars.NtfyPushService;

import java.util.ArrayList;
import java.util.List;

import callbacks.ReplyResult;

import channel.CallHandler;
import channel.CallResult;
import channel.ChannelCall;

public final class MethodCallDispatcher implements CallHandler {
    public final int branch;
    public final MainActivity activity;

    public MethodCallDispatcher(MainActivity activity, int branch) {
        this.branch = branch;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(ChannelCall call, CallResult result) {
        switch (branch) {
            case 0:
                if (Intrinsics.areEqual(call.method, "getInitialLink")) {
                    String data = null;
                    // The launch intent's data string is returned only on the first call. The flag
                    // is set on every call, so later calls get null, as does a first call whose
                    // intent has no data.
                    if (!activity.initialLinkHandled) {
                        Intent intent = activity.getIntent();
                        if (intent != null) {
                            data = intent.getDataString();
                        }
                    }
                    activity.initialLinkHandled = true;
                    result.success(data);
                } else {
                    result.notImplemented();
                }
                break;
            case 1:
                String method = call.method;
                if (Intrinsics.areEqual(method, "start")) {
                    // A missing baseUrl becomes the empty string, and surrounding whitespace is
                    // trimmed so that a whitespace-only URL fails the blank check below.
                    String raw = (String) call.argument("baseUrl");
                    String baseUrl = "";
                    if (raw != null) {
                        String trimmed = StringsKt.trim(raw).toString();
                        if (trimmed != null) baseUrl = trimmed;
                    }
                    List<String> rawTopics = (List<String>) call.argument("topics");
                    List<String> cleaned = null;
                    // Empty and whitespace-only topics are dropped, so ["news", " ", ""] becomes
                    // ["news"]. A missing topics argument is treated as an empty list.
                    if (rawTopics != null) {
                        ArrayList<String> list = new ArrayList<>();
                        for (String t : rawTopics) {
                            if (!(StringsKt.isBlank(t))) {
                                list.add(t);
                            }
                        }
                        cleaned = list;
                    }
                    if (cleaned == null) {
                        cleaned = kotlin.collections.EmptyList.INSTANCE;
                    }
                    // Either a blank URL or no usable topics makes the call fail without touching
                    // the service.
                    if (StringsKt.isBlank(baseUrl) || cleaned.isEmpty()) {
                        result.error("invalid_config", "Missing ntfy URL or topics", null);
                    } else {
                        Intent i = new Intent(activity, NtfyPushService.class);
                        i.setAction("ir.doonesh.hooshdars.ntfy.START");
                        i.putExtra("base_url", baseUrl);
                        // The cleaned list is copied into an ArrayList because
                        // putStringArrayListExtra only accepts that type.
                        i.putStringArrayListExtra("topics", new ArrayList<String>(cleaned));
                        activity.startService(i);
                        result.success(true);
                    }
                } else if (Intrinsics.areEqual(method, "stop")) {
                    // Stopping also goes through startService, with the STOP action telling the
                    // service what to do.
                    Intent i = new Intent(activity, NtfyPushService.class);
                    i.setAction("ir.doonesh.hooshdars.ntfy.STOP");
                    activity.startService(i);
                    result.success(true);
                } else {
                    result.notImplemented();
                }
                break;
            default:
                if (Intrinsics.areEqual(call.method, "moveWebViewScrollbarLeft")) {
                    // The result must also implement ReplyResult, or this cast throws. No reply is
                    // sent here; the waiter starts at attempt 0 and answers when it finishes.
                    activity.getWindow().getDecorView().post(new DecorViewWaiter(activity, 0, (ReplyResult) result));
                } else {
                    result.notImplemented();
                }
                break;
        }
    }
}
