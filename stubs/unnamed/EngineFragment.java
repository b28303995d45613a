// Stand-in for Flutter's embedding (FlutterFragment): only the flag that its delegate has registered the plugins.
package unnamed;

import android.app.Fragment;

public class EngineFragment extends Fragment {

    public static final class Delegate {
        public boolean pluginsRegistered;
    }

    public final Delegate delegate = new Delegate();
}
