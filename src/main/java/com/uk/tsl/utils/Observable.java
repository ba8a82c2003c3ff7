/*
 * Holds a list of observers and a changed flag under this object's lock. setChanged arms the flag,
 * and notifyObservers tells the observers only if the flag is armed, clearing it first. The
 * observers are called outside the lock, using a copy of the list taken while the lock was held.
 */
package com.uk.tsl.utils;

import java.util.ArrayList;

/**
 * A source of notifications. Observers are told only after setChanged() has been called, and each
 * notification clears that flag again. Observers run on the notifying thread, and may be added or
 * removed while a notification is in progress.
 */
public class Observable<T> {

    /**
     * Receives the notifications of an Observable
     */
    public interface Observer {
        void update(Observable observable, Object data);
    }

    private final ArrayList<Observer> observers = new ArrayList<>();
    private boolean changed = false;

    public synchronized void addObserver(Observer o) {
        // Null observers and repeats are ignored, so each observer is called at most once per
        // notification.
        if (o != null && !observers.contains(o)) {
            observers.add(o);
        }
    }

    public synchronized void removeObserver(Observer o) {
        observers.remove(o);
    }

    public synchronized int countObservers() {
        return observers.size();
    }

    public synchronized void setChanged() {
        changed = true;
    }

    /**
     * Tells each observer of the change, if there was one since the last notification
     * @param data the value handed to each observer (may be null)
     */
    public void notifyObservers(T data) {
        Observer[] snapshot;
        synchronized (this) {
            // Without setChanged, this returns at once. Two notifies after one setChanged reach
            // the observers only once.
            if (!changed) {
                return;
            }
            changed = false;
            // The copy lets observers add or remove observers, or call back into this object,
            // without a ConcurrentModificationException or holding the lock. An observer removed
            // during a notification may still receive that one.
            snapshot = observers.toArray(new Observer[0]);
        }
        for (Observer o : snapshot) {
            o.update(this, data);
        }
    }
}
