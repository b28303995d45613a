// Stand-in for Flutter's FlutterActivity: shows a plain View, as no renderer is rebuilt.
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

public class EngineActivity extends Activity {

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
        // Shows an empty View, whereas FlutterActivity renders the Dart UI through a FlutterView.
        setContentView(new View(this));
    }

    public void configureFlutterEngine(AppEngine engine) {
    }

    public Fragments fragmentManager() {
        return new Fragments();
    }
}
