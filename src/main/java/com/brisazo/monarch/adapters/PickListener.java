package com.brisazo.monarch.adapters;

/**
 * Callback notified when the user picks an item from a list.
 * @param <PickedT> type of the option being picked.
 */
public interface PickListener<PickedT> {
    /** Called when the user has picked an item. */
    void onPicked(PickedT picked);
}
