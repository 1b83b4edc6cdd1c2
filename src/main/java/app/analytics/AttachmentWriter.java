package app.analytics;

import android.net.Uri;

import b4.a_2;
import b4.e_2;

import java.io.File;

import rx.schedulers.Schedulers;

/**
 * Wraps backup export, import and restore as observables that do their work on the io scheduler
 * and deliver results on the scheduler from d4.a_2.b().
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

    public a_2 createFileObservable() {
        return a_2.c(new a_2.a_3() {
            public void emit(e_2 emitter) {
                // A null file means the export failed; the outcome is logged before the emitter is
                // told, in both branches.
                File result = backupFileStore.exportToFile();
                if (result == null) {
                    analytics.logPhoneMemoryExport(false);
                    // Ends the stream with an error and no value, so subscribers see either one
                    // file and completion or an error.
                    emitter.onError(new Throwable("File is not created"));
                } else {
                    analytics.logPhoneMemoryExport(true);
                    emitter.onNext(result);
                    emitter.a();
                }
            }

            @Override
            public void call(Object subscriber) {
                emit((e_2) subscriber);
            }
        }).q(Schedulers.io()).k(d4.a_2.b());
    }

    public a_2 saveAttachment(Uri record, byte[] bytes) {
        return a_2.c(new a_2.a_3() {
            public void emit(e_2 emitter) {
                // A null result is treated as a failed import and reported as an error with no
                // message.
                BackupManager.BackupData result = backupFileStore.importFromUri(record, bytes);
                if (result == null) {
                    analytics.logPhoneMemoryImport(false);
                    emitter.onError(new Throwable());
                } else {
                    analytics.logPhoneMemoryImport(true);
                    emitter.onNext(result);
                    emitter.a();
                }
            }

            @Override
            public void call(Object subscriber) {
                emit((e_2) subscriber);
            }
        }).q(Schedulers.io()).k(d4.a_2.b());
    }

    public a_2 saveRecord(BackupManager.BackupData record) {
        return a_2.c(new a_2.a_3() {
            public void emit(e_2 emitter) {
                // Restores and hides the set-password offer in that order, then emits a
                // placeholder value; there is no failure branch, so exceptions from either call
                // are the only error path.
                backupFileStore.restoreBackup(record);
                preferences.hideSetPasswordOffer();

                // The emitted value carries no data; subscribers only need the signal that restore
                // finished.
                emitter.onNext("stub");
                emitter.a();
            }

            @Override
            public void call(Object subscriber) {
                emit((e_2) subscriber);
            }
        }).q(Schedulers.io()).k(d4.a_2.b());
    }
}
