/*
 * ChannelResult in which success, error and notImplemented all just run invoke, so it can serve as
 * a completion hook for a channel call. Index 14 finishes a BroadcastReceiver.PendingResult,
 * guarded by a shared DoneFlag. Index 15 posts another IndexedAction to a Handler, wrapped in
 * DelayedAction, so the chained action runs on that handler's thread. Other indexes do nothing.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.os.Handler;

/** 14: finishes the broadcast, the first time only. 15: posts its action on the handler. Each answer runs it. */
public final class IndexedAction implements ChannelResult {

    private final int index;
    private final Object a;
    private final Object b;

    public IndexedAction(int index, Object a, Object b) {
        this.index = index;
        this.a = a;
        this.b = b;
    }

    public void invoke() {
        switch (index) {
            case 14:
                DoneFlag flag = (DoneFlag) a;
                // Finishing a pending result twice throws, so later answers stop here.
                if (flag.done) return;
                flag.done = true;
                ((BroadcastReceiver.PendingResult) b).finish();
                return;
            case 15:
                ((Handler) a).post(new DelayedAction((IndexedAction) b, 0));
                return;
        }
    }

    @Override
    public void success(Object result) {
        invoke();
    }

    @Override
    public void error(String code, String message, Object details) {
        invoke();
    }

    @Override
    public void notImplemented() {
        invoke();
    }
}
