package com.daldaren.android.observables;

import com.lordabex.models.Favorite;

import java.util.List;
import java.util.Observable;

public class FavoritesObservable extends Observable {
    /**
     * Tells the observing Activities to update their state related to the favorites
     *
     * @param userIdsAndGroupIds
     */
    public void notify(List<Favorite> userIdsAndGroupIds) {
        // notifyObservers does nothing unless the changed flag is set first, and it clears the
        // flag again afterwards.
        setChanged();
        notifyObservers(userIdsAndGroupIds);
    }
}
