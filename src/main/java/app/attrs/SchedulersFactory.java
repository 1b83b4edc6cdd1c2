package app.attrs;

import app.schedulers.AppSchedulers;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class SchedulersFactory {

    public Scheduler getIoScheduler() {
        return Schedulers.io();
    }

    public Scheduler getDefaultScheduler() {
        return AppSchedulers.defaultScheduler();
    }
}
