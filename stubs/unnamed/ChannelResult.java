// Stand-in for Flutter's embedding (MethodChannel.Result): the answer to one channel call.
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
