/*
 * Supplies a MainActivity value on first use, chosen by index: 0 opens the private "velvorio_ui"
 * preferences, and any other index builds the install status action from the package name.
 */
package unnamed;

import com.velvorio.MainActivity;

import java.util.function.Supplier;

/** 0: the activity's preferences, 1: the action of the install status broadcast. */
public final class ActivityLazyInit implements Supplier<Object> {

    private final MainActivity activity;
    private final int index;

    public ActivityLazyInit(MainActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public Object get() {
        if (index == 0) return activity.getSharedPreferences("velvorio_ui", 0);
        return activity.getPackageName() + ".INSTALL_STATUS";
    }
}
