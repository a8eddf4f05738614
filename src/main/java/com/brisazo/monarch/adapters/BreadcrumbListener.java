/*
 * Callback for breadcrumb taps: it receives a tapped name, or null with showDialog true for the
 * count chip.
 */
package com.brisazo.monarch.adapters;

public interface BreadcrumbListener {
    void onBreadcrumbSelected(String groupName, boolean showDialog);
}
