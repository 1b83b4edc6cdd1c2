/*
 * Runs backup export, import and restore through a BackupManager, each wrapped in an Observable
 * that does nothing until subscribed. On subscribe, the BackupManager call runs on the io
 * scheduler, and the single item, the completion or the error is delivered on the Android main
 * thread. Export and import outcomes are also reported to EventTracker as success or failure;
 * restore outcomes are not. The BackupData emitted by saveAttachment is the type saveRecord takes,
 * so an import can be followed by a restore.
 */
package app.analytics;

import android.net.Uri;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.io.File;

import io.reactivex.schedulers.Schedulers;

/**
 * Wraps backup export, import and restore as observables that do their work on the io scheduler
 * and deliver results on the main thread.
 */
public class AttachmentWriter {

    private static final String TAG = "TAGG : " + AttachmentWriter.class.getSimpleName();
    private AppPreferences preferences;
    private BackupManager backupFileStore;
    private EventTracker analytics;

    public AttachmentWriter(AppPreferences preferences, BackupManager backupFileStore, EventTracker analytics) {
        this.preferences = preferences;
        this.backupFileStore = backupFileStore;
        this.analytics = analytics;
    }

    /**
     * A null File from exportToFile is the only failure signal checked here. The analytics event
     * is logged before the emitter is signalled, so it is recorded whether or not the subscriber
     * is still listening.
     */
    public Observable<Object> createFileObservable() {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            public void emit(ObservableEmitter<Object> emitter) {
                File result = backupFileStore.exportToFile();
                if (result == null) {
                    analytics.logPhoneMemoryExport(false);
                    emitter.onError(new Throwable("File is not created"));
                } else {
                    analytics.logPhoneMemoryExport(true);
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }

            @Override
            public void subscribe(ObservableEmitter<Object> subscriber) {
                emit(subscriber);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Mirrors createFileObservable for import: a null BackupData means failure and produces an
     * error with no message.
     */
    public Observable<Object> saveAttachment(Uri record, byte[] bytes) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            public void emit(ObservableEmitter<Object> emitter) {
                BackupManager.BackupData result = backupFileStore.importFromUri(record, bytes);
                if (result == null) {
                    analytics.logPhoneMemoryImport(false);
                    emitter.onError(new Throwable());
                } else {
                    analytics.logPhoneMemoryImport(true);
                    emitter.onNext(result);
                    emitter.onComplete();
                }
            }

            @Override
            public void subscribe(ObservableEmitter<Object> subscriber) {
                emit(subscriber);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Restores the data, then hides the set-password offer. The emitted "stub" string carries no
     * data and only marks that both steps finished. An exception thrown in either step reaches the
     * subscriber as onError through Observable.create.
     */
    public Observable<Object> saveRecord(BackupManager.BackupData record) {
        return Observable.create(new ObservableOnSubscribe<Object>() {
            public void emit(ObservableEmitter<Object> emitter) {
                backupFileStore.restoreBackup(record);
                preferences.hideSetPasswordOffer();

                emitter.onNext("stub");
                emitter.onComplete();
            }

            @Override
            public void subscribe(ObservableEmitter<Object> subscriber) {
                emit(subscriber);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
