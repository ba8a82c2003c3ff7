/*
 * Keeps a list of readers with added, updated and removed observables, notifying the matching
 * observable with the reader on each change made through these methods.
 */
package com.uk.tsl.rfid.asciiprotocol.device;

import com.uk.tsl.utils.Observable;

import java.util.ArrayList;

public class ObservableReaderList {
    private ArrayList<Reader> items =new ArrayList<>();
    private Observable<Reader> readerAddedObservable = new Observable<>();
    private Observable<Reader> readerUpdatedObservable = new Observable<>();
    private Observable<Reader> readerRemovedObservable = new Observable<Reader>();

    public void add(Reader reader) {
        items.add(reader);
        readerAddedObservable.setChanged();
        readerAddedObservable.notifyObservers(reader);
    }

    /**
     * The old list is swapped out first, so removed-event observers see list() already empty; with
     * notify false, nothing is sent.
     */
    public void clearList(boolean notify) {
        ArrayList<Reader> oldList = items;
        items = new ArrayList<>();

        if (notify) {
            for (Reader item : oldList) {
                readerRemovedObservable.setChanged();
                readerRemovedObservable.notifyObservers(item);
            }
        }
    }

    public ArrayList<Reader> list() {
        return items;
    }

    public Observable<Reader> readerAddedEvent() {
        return readerAddedObservable;
    }
    public Observable<Reader> readerRemovedEvent() {
        return readerRemovedObservable;
    }
    public Observable<Reader> readerUpdatedEvent() {
        return readerUpdatedObservable;
    }

    /**
     * Observers are notified before the reader is removed, so during the callback list() still
     * holds it; the event is sent even for a reader not in the list.
     */
    public void remove(Reader reader) {
        readerRemovedObservable.setChanged();
        readerRemovedObservable.notifyObservers(reader);

        items.remove(reader);
    }

    /**
     * Replaces the list without any notification.
     */
    public void setList(ArrayList<Reader> newList) {
        items = newList;
    }

    public void updated(Reader reader) {
        // Only readers already in the list trigger an updated event.
        if(items.contains(reader)) {
            readerUpdatedObservable.setChanged();
            readerUpdatedObservable.notifyObservers(reader);
        }
    }
}
