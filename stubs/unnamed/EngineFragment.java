// Stand-in for Flutter's FlutterFragment.
package unnamed;

import android.app.Fragment;

public class EngineFragment extends Fragment {

    public static final class Delegate {
        public boolean pluginsRegistered;
    }

    public final Delegate delegate = new Delegate();
}
