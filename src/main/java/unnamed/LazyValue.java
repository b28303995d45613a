/*
 * Runs init on the first getValue and keeps the result under the object's lock; a null result is
 * not kept, so init runs again on the next call.
 */
package unnamed;

import java.util.function.Supplier;

public final class LazyValue {

    private final Supplier<Object> init;
    private Object value;

    public LazyValue(Supplier<Object> init) {
        this.init = init;
    }

    public synchronized Object getValue() {
        if (value == null) value = init.get();
        return value;
    }
}
