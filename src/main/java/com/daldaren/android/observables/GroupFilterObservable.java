package com.daldaren.android.observables;

import java.util.Observable;

public class GroupFilterObservable extends Observable {
    /**
     * Tells the observing Activities to update their state to use the given groupId.
     *
     * @param groupId
     */
    public void notify(int groupId) {
        setChanged();
        // groupId is boxed to an Integer. Observers are updated on the calling thread.
        notifyObservers(groupId);
    }
}
