/*
 * Opens the velvorio/background channel on an engine's messenger, lets PushBridge answer calls on
 * it, and publishes it through PushBridge.channel and UiEvents.channel.
 */
package unnamed;

public final class PluginRegistrant {

    public static void registerWith(AppEngine engine) {
        PlatformChannel channel = new PlatformChannel(engine.executor.messenger, "velvorio/background");
        channel.setHandler(new PushBridge(engine.context));
        PushBridge.channel = channel;
        UiEvents.channel = channel;
    }
}
