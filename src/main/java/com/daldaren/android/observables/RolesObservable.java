package com.daldaren.android.observables;

import com.lordabex.models.Role;

import java.util.Observable;

public class RolesObservable extends Observable {
    /**
     * Tells the observing Activities to update their state using the given role
     *
     * @param role
     */
    public void notify(Role role) {
        // Without setChanged, notifyObservers returns without calling any observer.
        setChanged();
        notifyObservers(role);
    }
}
