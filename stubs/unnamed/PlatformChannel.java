// Stand-in for Flutter's MethodChannel.
package unnamed;

public final class PlatformChannel {

    public interface Handler {
        void onMethodCall(String method, Object arguments, ChannelResult result);
    }

    public final EngineMessenger messenger;
    public final String name;

    public PlatformChannel(EngineMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(Handler handler) {
        messenger.handlers.put(name, handler);
    }

    public void invoke(String method, Object arguments, ChannelResult reply) {
        // The reply arrives before invoke returns, whereas MethodChannel.invokeMethod answers
        // asynchronously.
        EngineMessenger.dispatch(messenger.dartHandlers.get(name), method, arguments, reply);
    }
}
