// Stand-in for Flutter's BinaryMessenger: routes channel calls in plain Java, on the calling thread.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class EngineMessenger {

    final Map<String, PlatformChannel.Handler> handlers = new HashMap<>();
    final Map<String, PlatformChannel.Handler> dartHandlers = new HashMap<>();

    /**
     * Unlike BinaryMessenger.send, which goes to Dart, this reaches Java handlers that setHandler
     * registered.
     */
    public void send(String channel, String method, Object arguments, ChannelResult result) {
        dispatch(handlers.get(channel), method, arguments, result);
    }

    public void setDartHandler(String channel, PlatformChannel.Handler handler) {
        dartHandlers.put(channel, handler);
    }

    static void dispatch(PlatformChannel.Handler handler, String method, Object arguments, ChannelResult result) {
        if (handler != null) handler.onMethodCall(method, arguments, result);
        else if (result != null) result.notImplemented();
    }
}
