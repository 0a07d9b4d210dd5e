/*
 * Holds one lazily created instance of each of the three observables.
 */
package com.daldaren.android.observables;

public class SioObservables {

    private RolesObservable rolesObservable;
    private FavoritesObservable favoritesObservable;
    private GroupFilterObservable groupFilterObservable;

    public RolesObservable roles() {
        // Each getter creates its observable on first request and then returns that same instance,
        // so observers added through one call receive what is sent through another.
        if (rolesObservable == null) {
            rolesObservable = new RolesObservable();
        }
        return rolesObservable;
    }

    public FavoritesObservable favorites() {
        if (favoritesObservable == null) {
            favoritesObservable = new FavoritesObservable();
        }
        return favoritesObservable;
    }

    public GroupFilterObservable groupFilter() {
        if (groupFilterObservable == null) {
            groupFilterObservable = new GroupFilterObservable();
        }
        return groupFilterObservable;
    }
}
