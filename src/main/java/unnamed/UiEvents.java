/*
 * Holds the background channel set by PluginRegistrant; the field is volatile so other threads see
 * the latest value.
 */
package unnamed;

public final class UiEvents {
    public static volatile PlatformChannel channel;
}
