/*
 * Subclasses supply accept; filter walks the list once with its iterator and drops rejected items
 * in place, so the list passed in must support removal.
 */
package app.util;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps the items of a list that {@link #accept} approves. Items are offered in list order, so an
 * implementation may compare each one with the one offered before it.
 */
public abstract class ListFilter<T> {

    public abstract boolean accept(T value);

    /**
     * Removes the rejected items from the list itself.
     */
    public void filter(List<T> list) {
        Iterator<T> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (!accept(iterator.next())) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the walk.
                iterator.remove();
            }
        }
    }
}
