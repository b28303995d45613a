/*
 * Channel handler that routes only getLocation to LocationBridge and answers notImplemented for
 * any other method.
 */
package unnamed;

public final class MethodDispatcher implements PlatformChannel.Handler {

    public MethodDispatcher(int index) {
    }

    @Override
    public void onMethodCall(String method, Object arguments, ChannelResult result) {
        if ("getLocation".equals(method)) LocationBridge.getLocation(result);
        else result.notImplemented();
    }
}
