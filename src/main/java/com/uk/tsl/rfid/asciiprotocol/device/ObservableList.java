/*
 * Keeps a list together with three observables for added, modified and removed items; each change
 * through these methods notifies the matching observable with the item.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

import java.util.ArrayList;

public class ObservableList<T> {
    private ArrayList<T> items =new ArrayList<>();
    private Observable<T> addedObservable = new Observable<>();
    private Observable<T> modifiedObservable = new Observable<>();
    private Observable<T> removedObservable = new Observable<T>();

    public void add(T object) {
        items.add(object);
        addedObservable.setChanged();
        addedObservable.notifyObservers(object);
    }

    public Observable<T> addedEvent() {
        return addedObservable;
    }

    /**
     * The new empty list is installed before notifying, so observers see list() already empty.
     */
    public void clearList(boolean notify) {
        ArrayList<T> oldList = items;
        items = new ArrayList<>();

        if (notify) {
            for (T item : oldList) {
                removedObservable.setChanged();
                removedObservable.notifyObservers(item);
            }
        }
    }

    public ArrayList<T> list() {
        return items;
    }

    public void modified(T object) {
        // Observers are told only about items the list contains, compared with equals.
        if(items.contains(object)) {
            modifiedObservable.setChanged();
            modifiedObservable.notifyObservers(object);
        }
    }

    public Observable<T> modifiedEvent() {
        return modifiedObservable;
    }
    /**
     * The removed event is sent even if the item was not in the list.
     */
    public void remove(T object) {
        items.remove(object);
        removedObservable.setChanged();
        removedObservable.notifyObservers(object);
    }
    public Observable<T> removedEvent() {
        return removedObservable;
    }
    /**
     * Replaces the list without any notification, and list() returns the live list, so changes
     * made through it bypass the observers.
     */
    public void setList(ArrayList<T> newList) {
        items = newList;
    }
}
