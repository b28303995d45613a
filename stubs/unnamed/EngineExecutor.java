// Stand-in for Flutter's embedding (DartExecutor): holds the engine's messenger.
package unnamed;

public final class EngineExecutor {
    public final EngineMessenger messenger = new EngineMessenger();
}
