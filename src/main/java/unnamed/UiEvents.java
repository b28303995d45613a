package unnamed;

/** The channel that tells the Dart side about the UI, set by PluginRegistrant. */
public final class UiEvents {
    public static volatile PlatformChannel channel;
}
