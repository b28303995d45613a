/*
 * Drives the wake service's periodic question to Dart. Index 0 is the loop: each round posts an
 * index 1 instance to the main handler, which invokes "wake" with lastStatus and serves as that
 * call's result. Any answer stores the reply and notifies the service lock. The loop waits up to 9
 * s for the answer, then sleeps for the interval derived from it, or 900 s.
 */
package unnamed;

import com.velvorio.WakeService;

/** 0: the wake loop. 1: its question to the Dart side, run on the main thread; it takes the reply. */
public final class WakeLoop implements Runnable, ChannelResult {

    private final WakeService service;
    private final int index;
    private volatile boolean answered;
    private volatile Object reply;

    public WakeLoop(WakeService service, int index) {
        this.service = service;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 1) {
            PlatformChannel channel = PushBridge.channel;
            // Without a channel, a new engine is registered instead of asking, so this round gets
            // no reply and falls back to 900 s after the 9 s wait.
            if (channel == null) PushBridge.ensureEngine(service);
            else channel.invoke("wake", service.lastStatus, this);
            return;
        }
        while (!service.stopRequested) {
            WakeLoop ask = new WakeLoop(service, 1);
            service.mainHandler.post(ask);
            if (!ask.answered) service.waitOnLock(9000L);
            // Only a numeric reply is passed on. Per AppTest, 100000 gives 80 s, while 44999 gives
            // null and therefore 900 s.
            Long seconds = ask.reply instanceof Number ? WakeService.computeWakeInterval(((Number) ask.reply).longValue(), 900L) : null;
            if (!service.stopRequested) service.waitOnLock((seconds == null ? 900L : seconds) * 1000L);
        }
    }

    @Override
    public void success(Object result) {
        synchronized (service.lock) {
            reply = result;
            answered = true;
            service.lock.notifyAll();
        }
    }

    @Override
    public void error(String code, String message, Object details) {
        success(null);
    }

    @Override
    public void notImplemented() {
        success(null);
    }
}
