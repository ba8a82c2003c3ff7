/*
 * Checks that Observable only notifies after setChanged, that the flag is cleared after one
 * notification, and that observers added or removed during a notification take effect only on the
 * next one.
 */
package com.uk.tsl.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObservableTest {

    @Test
    public void notifiesOnlyAfterSetChangedAndToTheObserversAtItsStart() {
        Observable<String> observable = new Observable<>();
        List<String> heard = new ArrayList<>();
        Observable.Observer late = (o, data) -> heard.add("late " + data);
        Observable.Observer second = (o, data) -> heard.add("second " + data);
        Observable.Observer first = (o, data) -> {
            heard.add("first " + data);
            // Changes made during a notification apply from the next one
            observable.removeObserver(second);
            observable.addObserver(late);
        };
        observable.addObserver(first);
        observable.addObserver(second);

        // Ignored because setChanged has not been called, so nothing is recorded.
        observable.notifyObservers("ignored");
        observable.setChanged();
        observable.notifyObservers("a");
        // Not heard, because the earlier notification cleared the changed flag.
        observable.notifyObservers("flag cleared");

        // "second a" is still heard although first removed it, and late is not heard.
        assertEquals(Arrays.asList("first a", "second a"), heard);
        // After the notification first and late remain, since second was removed.
        assertEquals(2, observable.countObservers());
    }
}
