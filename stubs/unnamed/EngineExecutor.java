// Stand-in for Flutter's DartExecutor.
package unnamed;

public final class EngineExecutor {
    public final EngineMessenger messenger = new EngineMessenger();
}
