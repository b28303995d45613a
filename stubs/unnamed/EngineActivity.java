// Stand-in for Flutter's embedding (FlutterActivity): creates the engine and lets the app configure it; the
// renderer isn't rebuilt, so the activity shows a plain View.
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class EngineActivity extends Activity {

    /** No fragment is hosted, so this stays null. */
    public EngineFragment engineFragment;
    public AppEngine engine;

    public final class Fragments {
        public Fragment findByTag(String tag) {
            return getFragmentManager().findFragmentByTag(tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new AppEngine(this);
        configureFlutterEngine(engine);
        setContentView(new View(this));
    }

    public void configureFlutterEngine(AppEngine engine) {
    }

    public Fragments fragmentManager() {
        return new Fragments();
    }
}
