/*
 * Lazily creates one shared RxBus holding two PublishSubjects that serve as separate log channels.
 * setLog and setLogACN push strings into them, and getLog and getLogACN expose them as
 * Observables. Subscribers receive only the items emitted after they subscribe.
 */
package org.torlelor.android.util;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public class RxBus {

    private static RxBus bus;

    private PublishSubject<Object> subject = PublishSubject.create();
    private PublishSubject<Object> subjectACN = PublishSubject.create();

    public static RxBus getInstance() {
        if (bus == null) {
            bus = new RxBus();
        }
        return bus;
    }

    public Observable<Object> getLog() {
        return subject;
    }

    public Observable<Object> getLogACN() {
        return subjectACN;
    }

    public void setLog(String log) {
        subject.onNext(log);
    }

    public void setLogACN(String log) {
        subjectACN.onNext(log);
    }
}
