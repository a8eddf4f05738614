/*
 * Shows vehicle type icons in a grid where each cell toggles between a selected look (full size,
 * opaque) and an unselected look (scale 0.8, alpha 0.6). A click flips the cell's flag and then
 * forwards to the registered listener; without a listener, clicks do nothing. isItemSelected tests
 * a type id against the selection and treats an empty selection as everything selected.
 * computeHeight sizes the grid for a given width.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.Vehicle;

import java.util.ArrayList;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.MapUtils;

public class CarTypeFilterAdapter extends BaseAdapter {

    /**
     * A private copy of the ids passed to the constructor; a cell's grid position is its index
     * into this list.
     */
    private List<Integer> carTypeIds = new ArrayList<>();
    private boolean[] selected;
    private AdapterView.OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private float unselectedAlpha = 0.6f;
    private float unselectedScale = 0.8f;
    private Context context;
    private final int itemSize;
    private final int padding;

    public CarTypeFilterAdapter(Context context, List<Integer> carTypeIds) {
        this.context = context;
        this.carTypeIds.clear();
        this.carTypeIds.addAll(carTypeIds);
        List<Integer> carList = Vehicle.getCarList();
        // The flag array is sized to the last value of Vehicle.getCarList plus one, so an empty
        // car list throws here.
        selected = new boolean[carList.get(carList.size() - 1) + 1];
        // Cells are 64dp square with 8dp padding, converted to pixels once here.
        itemSize = MapUtils.dpToPx(context, 64);
        padding = MapUtils.dpToPx(context, 8);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Flips the flag at index and moves the image to the matching look. The change is animated
     * over 300ms with deceleration when AnimationUtils.animationsEnabled is set, and applied at
     * once otherwise.
     */
    private void toggleSelection(View view, int index) {
        ImageView image = (ImageView) view.findViewById(R.id.image);
        if (!selected[index]) {
            if (!AnimationUtils.animationsEnabled) {
                image.setScaleX(1.0f);
                image.setScaleY(1.0f);
                image.setAlpha(1.0f);
            } else {
                image.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .alpha(1.0f);
            }
            selected[index] = true;
        } else {
            if (!AnimationUtils.animationsEnabled) {
                image.setScaleX(unselectedScale);
                image.setScaleY(unselectedScale);
                image.setAlpha(unselectedAlpha);
            } else {
                image.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .scaleX(unselectedScale)
                        .scaleY(unselectedScale)
                        .alpha(unselectedAlpha);
            }
            selected[index] = false;
        }
    }

    public int computeHeight(int width) {
        if (width > 0) {
            // Cells per line, then lines needed. Example: 128px cells, width 400 gives 3 per line;
            // 7 types give 3 lines, so 3*128 + 2*16 = 416. A positive width under one cell returns
            // just the padding, as the colour grid does.
            int columns = width / itemSize;
            if (columns == 0) return padding * 2;
            int rows = carTypeIds.size() / columns;
            if ((carTypeIds.size() % columns) != 0) rows += 1;
            return itemSize * rows + 2 * padding;
        } else return 0;
    }

    public boolean isItemSelected(int carTypeId) {
        // An empty selection means no filter, so every id counts as selected, negative ones
        // included.
        boolean allFalse = true;
        for (boolean b : selected) {
            if (b) {
                allFalse = false;
                break;
            }
        }
        if (allFalse) return true;

        // Once at least one cell is selected, a negative id never matches.
        if (carTypeId < 0) return false;

        for (int i = 0; i < carTypeIds.size(); ++i) {
            // equals compares the boxed list entry with the autoboxed int, so ids match by value.
            if (carTypeIds.get(i).equals(carTypeId)) return selected[i];
        }
        return false;
    }

    public void clearSelection() {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
        }
        // Resets every flag and redraws, so getView restores the unselected look on all cells.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.filter_car_type_grid_item, null);
            // Only new views get their size and padding; a recycled convertView already carries
            // them.
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            view.setPadding(padding, padding, padding, padding);
        }

        ImageView image = (ImageView) view.findViewById(R.id.image);
        image.setImageDrawable(Vehicle.getCarDrawable(context, carTypeIds.get(position)));

        // Both looks are set in full on every bind, so a recycled view doesn't keep the previous
        // cell's scale or alpha.
        if (selected[position]) {
            image.setAlpha(1.0f);
            image.setScaleX(1.0f);
            image.setScaleY(1.0f);
        } else {
            image.setAlpha(unselectedAlpha);
            image.setScaleX(unselectedScale);
            image.setScaleY(unselectedScale);
        }

        // A fresh listener is attached on each bind so that it captures the current position. The
        // forwarded call passes a null AdapterView and an id of 0.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    toggleSelection(view, position);
                    itemClickListener.onItemClick(null, view, position, 0);
                }
            }
        });
        return view;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return carTypeIds.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
