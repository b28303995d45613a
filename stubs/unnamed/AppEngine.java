// Stand-in for Flutter's embedding (FlutterEngine): no native engine and no Dart program, only the messenger.
package unnamed;

import android.content.Context;

public final class AppEngine {
    public final Context context;
    public final EngineExecutor executor = new EngineExecutor();

    public AppEngine(Context context) {
        this.context = context;
    }
}
