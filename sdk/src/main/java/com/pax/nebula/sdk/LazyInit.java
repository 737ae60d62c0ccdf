/*
 * Holds a value built once by a callback and then cached. get and ensureInit check an atomic flag
 * without locking. They enter the synchronized initValue only while the flag is still false.
 */
package com.pax.nebula.sdk;

import java.util.concurrent.atomic.AtomicBoolean;

class LazyInit<T> {

    private final Callback<T> initializer;
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private T value;

    private LazyInit(Callback<T> initializer) {
        this.initializer = initializer;
    }

    static <T> LazyInit<T> of(Callback<T> callback) {
        return new LazyInit<>(callback);
    }

    void ensureInit() {
        if (initialized.get()) return;
        initValue();
    }

    /**
     * Clears the flag and recomputes the value at once, so the callback runs again.
     */
    void reset() {
        initialized.set(false);
        initValue();
    }

    T get() {
        if (initialized.get()) return value;
        initValue();
        return value;
    }

    /**
     * The flag is checked again under the lock, so threads racing past the unlocked check run the
     * callback only once.
     */
    private synchronized void initValue() {
        if (initialized.get()) {
            return;
        }
        value = initializer.init();
        initialized.set(true);
    }

    boolean isInitialized() {
        return initialized.get();
    }

    public interface Callback<T> {
        T init();
    }
}
