/*
 * Hands out RxJava schedulers: io() goes through getIoScheduler to Schedulers.io(), while
 * mainThread() and ui() both go through getDefaultScheduler to the Android main-thread scheduler,
 * so overriding the two getters changes every alias.
 */
package app.attrs;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SchedulersFactory {

    public Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public Scheduler getDefaultScheduler() {
        return AndroidSchedulers.mainThread();
    }

    public Scheduler io() {
        return getIoScheduler();
    }

    public Scheduler mainThread() {
        return getDefaultScheduler();
    }

    public Scheduler ui() {
        return getDefaultScheduler();
    }
}
