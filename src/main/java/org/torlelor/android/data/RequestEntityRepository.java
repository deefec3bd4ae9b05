/*
 * reloadRequests must run before storeAnonymousRequest to publish a new snapshot, since
 * storeAnonymousRequest emits only the list taken by the last reload.
 */
package org.torlelor.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The streams shown on the requests screen: reloadRequests takes the current ones and
 * storeAnonymousRequest emits them.
 */
public class RequestEntityRepository {
    private static RequestEntityRepository instance;
    /**
     * Starts with an empty list, so a subscriber gets that list at once, before any store.
     */
    private final BehaviorSubject<List<RequestEntity>> allRequests = BehaviorSubject.createDefault(new ArrayList<>());
    private List<RequestEntity> requests = new ArrayList<>();

    public static synchronized RequestEntityRepository getInstance(Context context) {
        if (instance == null) {
            instance = new RequestEntityRepository();
        }
        return instance;
    }

    public Observable<List<RequestEntity>> getAllRequests() {
        return allRequests;
    }

    public synchronized void reloadRequests() {
        // Replaces the reference with a fresh copy, so a list already emitted is not changed.
        requests = RequestEntity.getRequests();
    }

    public synchronized void storeAnonymousRequest() {
        allRequests.onNext(requests);
    }
}
