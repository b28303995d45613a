/*
 * Runnable that sends one call over a channel and hands the answer to reply, so the call can be
 * posted and run on another thread.
 */
package unnamed;

public final class ChannelPost implements Runnable {

    private final PlatformChannel channel;
    private final String method;
    private final Object arguments;
    private final ChannelResult reply;

    public ChannelPost(PlatformChannel channel, String method, Object arguments, ChannelResult reply, int index) {
        this.channel = channel;
        this.method = method;
        this.arguments = arguments;
        this.reply = reply;
    }

    @Override
    public void run() {
        channel.invoke(method, arguments, reply);
    }
}
