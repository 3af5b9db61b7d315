/*
 * Blocks for wakeLockTimeout milliseconds, then releases the shared wake lock if it is still held.
 */
package com.solteno.services;

final class WakeLockReleaser implements Runnable {

    final MyServiceProcess process;

    WakeLockReleaser(MyServiceProcess process) {
        this.process = process;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(this.process.wakeLockTimeout);
            // The isHeld check avoids releasing a lock that is already free, which would throw.
            if (this.process.wakeLock != null && this.process.wakeLock.isHeld()) {
                // releases lock
                this.process.wakeLock.release();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
