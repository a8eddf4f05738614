/*
 * Shows a trail of group names as chips in a RecyclerView and reports taps to a
 * BreadcrumbListener. setItems replaces the names and setCollapsed switches the collapsed mode,
 * and both rebind every row. When collapsed with more than three names, only three rows appear:
 * the first name, a count chip standing for the hidden middle names, and the last name. Tapping a
 * name sends that name, and tapping the count chip sends null with showDialog true.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;

import java.util.ArrayList;
import java.util.List;

public class BreadcrumbAdapter extends RecyclerView.Adapter<BreadcrumbAdapter.BreadcrumbViewHolder> {

    /**
     * The adapter's own copy of the names in trail order, so later changes to the caller's list
     * are not seen. The last entry is drawn as the highlighted chip.
     */
    private final List<String> items = new ArrayList<>();
    private final BreadcrumbListener listener;
    /**
     * When true and there are more than three names, the middle names are folded into one count
     * chip.
     */
    private boolean collapsed = false;

    public BreadcrumbAdapter(List<String> groups, BreadcrumbListener listener) {
        items.addAll(groups);
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(BreadcrumbViewHolder holder, int position) {
        String item;

        // Middle slot of a collapsed trail. Its text is the number of hidden names, which is every
        // name except the first and last: for five names A to E it shows 3, standing for B, C and
        // D.
        if (collapsed && items.size() > 3 && position == 1) {
            holder.groupNameView.setText(String.valueOf(items.size() - 2));
            holder.itemView.setOnClickListener(view -> onMoreClicked(view));
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.countDotsView.setVisibility(View.VISIBLE);
            holder.countDotsView.bringToFront();
            holder.groupNameView.setBackground(null);
            holder.groupNameView.setTextColor(ContextCompat.getColor(holder.groupNameView.getContext(), R.color.black));
        } else {
            // The third slot of a collapsed trail shows the last name, so A to E reads A, 3, E.
            if (collapsed && items.size() > 3 && position == 2) {
                item = items.get(items.size() - 1);
            } else {
                item = items.get(position);
            }
            Context context = holder.itemView.getContext();
            holder.itemView.setOnClickListener(view -> onCrumbClicked(item, view));
            holder.groupNameView.setText(item);
            // Arrow, dots, background and colour are all reset here because a recycled holder may
            // still carry the count-chip or highlighted styling.
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.countDotsView.setVisibility(View.INVISIBLE);
            holder.groupNameView.setBackground(null);
            holder.groupNameView.setTextColor(ContextCompat.getColor(context, R.color.black));
            // The final name, at its real position or at slot 2 of a collapsed trail, gets the
            // accent chip with white text and no trailing arrow.
            if (position == items.size() - 1 || (collapsed && items.size() > 3 && position == 2)) {
                holder.groupNameView.setBackgroundResource(R.drawable.chips_background_accent);
                holder.groupNameView.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.arrowView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public BreadcrumbViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BreadcrumbViewHolder(
            LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_group_breadcrumb, parent, false));
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        notifyDataSetChanged();
    }

    public void setItems(List<String> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A collapsed trail reports three rows. With exactly three names, binding still shows all
        // three as plain names, because the count chip needs more than three.
        if (items.size() >= 3 && collapsed) {
            return 3;
        }
        return items.size();
    }

    /**
     * The count chip sends no name and asks the listener to show a dialog.
     */
    private void onMoreClicked(View v) {
        listener.onBreadcrumbSelected(null, true);
    }

    private void onCrumbClicked(String groupName, View v) {
        listener.onBreadcrumbSelected(groupName, false);
    }

    /**
     * Adapter view holder class
     */
    static class BreadcrumbViewHolder extends RecyclerView.ViewHolder {

        private final ImageView arrowView;
        private final TextView groupNameView;
        private final TextView countDotsView;

        public BreadcrumbViewHolder(View item) {
            super(item);
            arrowView = item.findViewById(R.id.nextArrow);
            groupNameView = item.findViewById(R.id.groupName);
            countDotsView = item.findViewById(R.id.countDots);
        }
    }
}
