/*
 * Passes fits to the window's setDecorFitsSystemWindows; false lets the content extend under the
 * system bars.
 */
package unnamed;

import android.app.Activity;

public final class WindowSetup {

    public static void configure(Activity activity, boolean fits) {
        activity.getWindow().setDecorFitsSystemWindows(fits);
    }
}
