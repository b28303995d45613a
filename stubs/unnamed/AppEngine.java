// Stand-in for Flutter's FlutterEngine: no native engine, no Dart program.
package unnamed;

import android.content.Context;

public final class AppEngine {
    public final Context context;
    public final EngineExecutor executor = new EngineExecutor();

    public AppEngine(Context context) {
        this.context = context;
    }
}
