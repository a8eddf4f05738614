/*
 * Displays a list of strings as chip buttons, with at most one chip highlighted. A tap goes
 * through selectChip, which redraws the old and new chips and tells the listener the chosen index
 * and text. The RecyclerView captured on attach feeds the per-position entry animation, and the
 * default item animator is switched off at that point.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;

import java.util.List;

import app.fleet.ListItemAnimator;
import app.fleet.MapUtils;

@SuppressLint("SimpleDateFormat")
public class ChipAdapter extends RecyclerView.Adapter<ChipAdapter.ChipViewHolder> {

    /**
     * id is the chip's index in the list and name is its text.
     */
    public interface ChipSelectListener {
        void onChipSelected(int id, String name);
    }

    // Allow only one to be selected.
    private int selectedPosition = -1;
    private List<String> items;
    private ChipSelectListener listener;

    private ListItemAnimator animator = new ListItemAnimator();
    private RecyclerView recyclerView;

    public ChipAdapter(List<String> items) {
        this.items = items;
    }

    private void selectChip(int index) {
        // Tapping the chip that is already selected does nothing, so the listener is never told
        // twice about the same chip.
        if (index == selectedPosition) return;
        int oldSelectedPosition = selectedPosition;
        // The field is -1 while the old index is passed to notifyItemChanged, and the new index
        // is set before it is passed, so each call sees the value that matches its chip.
        selectedPosition = -1;
        notifyItemChanged(oldSelectedPosition);
        selectedPosition = index;
        notifyItemChanged(selectedPosition);
        // Clearing with -1 redraws the old chip but does not call the listener.
        if (listener != null && selectedPosition >= 0)
            listener.onChipSelected(selectedPosition, items.get(selectedPosition));
    }

    class ChipViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Button chipButton;

        ChipViewHolder(View view) {
            super(view);
            chipButton = (Button) view.findViewById(R.id.chip_title);
            chipButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The adapter position is read at tap time, so the index matches the chip's current
            // place in the list.
            selectChip(getAdapterPosition());
        }
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, int position) {
        String chip = items.get(position);
        holder.chipButton.setText(chip);

        // The holder's adapter position, not the bound position, is compared with selectedPosition
        // to choose the accent or grey background.
        if (holder.getAdapterPosition() == selectedPosition) {
            holder.chipButton.setBackgroundResource(R.drawable.chips_background_accent);
        } else {
            holder.chipButton.setBackgroundResource(R.drawable.chips_background_grey);
        }

        // recyclerView stays null until onAttachedToRecyclerView has run.
        animator.animateForPosition(recyclerView, holder, position);

        MapUtils.setCardMarginsSwapped(holder, true, getItemCount());
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChipViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.chip_list_item, parent, false));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Removing the item animator stops RecyclerView's default change animation from playing on
        // the two notifyItemChanged calls that each selection makes.
        recyclerView.setItemAnimator(null);
        this.recyclerView = recyclerView;
    }

    public void clearSelection() {
        selectChip(-1);
    }

    public void setOnChipSelectListener(ChipSelectListener chipSelectListener) {
        listener = chipSelectListener;
    }
}
