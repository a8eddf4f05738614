/*
 * Holds one back-stack entry, a screen id with its argument Bundle, and flattens a list of entries
 * into one Bundle and back. saveStack writes a count and, for each index i, the type and bundle
 * under keys ending in i; restoreStack reads the same keys in the same order.
 */
package app.fleet;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FragmentStackItem {
    private int type;
    /**
     * Skipped by Java serialization; saveStack stores it in the Bundle itself.
     */
    public transient Bundle bundle;

    public FragmentStackItem(ScreenType type, Bundle bundle) {
        this.type = type.getId();
        this.bundle = bundle;
    }

    public FragmentStackItem(int type, Bundle bundle) {
        this.type = type;
        this.bundle = bundle;
    }

    public ScreenType getScreen() {
        return ScreenType.fromId(type);
    }

    public static List<FragmentStackItem> restoreStack(Bundle bundle) {
        // With no saved count the loop never runs and an empty list comes back.
        int count = bundle.getInt("FRAGMENT_STACK_ITEM_LIST_COUNT", 0);
        List<FragmentStackItem> items = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            // A missing type reads as 0, which matches no ScreenType id, so getScreen falls back
            // to VEHICLES.
            int type = bundle.getInt("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE" + i, 0);
            Bundle b = bundle.getBundle("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + i);
            items.add(new FragmentStackItem(type, b));
        }

        return items;
    }

    public static void saveStack(List<FragmentStackItem> items, Bundle bundle) {
        bundle.putInt("FRAGMENT_STACK_ITEM_LIST_COUNT", items.size());

        for (int i = 0; i < items.size(); i++) {
            bundle.putBundle("FRAGMENT_STACK_ITEM_LIST_ITEM_BUNDLE" + i, items.get(i).bundle);
            bundle.putInt("FRAGMENT_STACK_ITEM_LIST_ITEM_TYPE" + i, items.get(i).type);
        }
    }
}
