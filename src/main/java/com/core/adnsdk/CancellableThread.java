/*
 * A thread with a volatile cancel flag. cancel() sets the flag and then calls notify() on this
 * object's monitor, which wakes one thread waiting there so it can check isCancelled().
 */
package com.core.adnsdk;

class CancellableThread extends Thread {

    private volatile boolean isCancelled = false;

    public void cancel() {
        // The flag is set before the wake, so a thread woken by notify reads true, since the field
        // is volatile.
        isCancelled = true;
        wake();
    }


    public boolean isCancelled() {
        return this.isCancelled;
    }

    public void wake() {
        synchronized (this) {
            notify();
        }
    }
}
