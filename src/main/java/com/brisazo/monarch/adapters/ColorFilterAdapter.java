/*
 * Shows colour swatches in a grid that the user toggles on and off, with one flag per colour in
 * the constructor's list. A selected cell shows its background and a full-size swatch; an
 * unselected one hides the background and shrinks the swatch to 0.8. A tap flips the flag,
 * animates the change and forwards to the listener, which must be registered for taps to have any
 * effect. Callers query the selection by colour name and size the grid with computeHeight.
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

import java.util.ArrayList;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.IconColorScheme;
import app.fleet.MapUtils;

public class ColorFilterAdapter extends BaseAdapter {

    private List<String> colors = new ArrayList<>();
    private boolean[] selected;
    private AdapterView.OnItemClickListener itemClickListener;
    private LayoutInflater inflater;
    private float unselectedScale = 0.8f;
    private Context context;
    private final int itemSize;
    private final int padding;

    public ColorFilterAdapter(Context context, List<String> colors) {
        this.context = context;
        this.colors.clear();
        this.colors.addAll(colors);
        // One flag per colour, indexed by position, so selected and colors have the same length.
        selected = new boolean[colors.size()];
        // Cells are 40dp square and the grid has 8dp padding, both converted to pixels once.
        itemSize = MapUtils.dpToPx(context, 40);
        padding = MapUtils.dpToPx(context, 8);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void toggleSelection(View view, int index) {
        View background = view.findViewById(R.id.background);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        if (!selected[index]) {
            // The background fades in through AnimationUtils while the swatch grows back to full
            // size, over 300ms or at once when animations are off.
            AnimationUtils.fadeIn(background);
            if (!AnimationUtils.animationsEnabled) {
                image.setScaleX(1.0f);
                image.setScaleY(1.0f);
            } else {
                image.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .scaleX(1.0f)
                        .scaleY(1.0f);
            }
            selected[index] = true;
        } else {
            AnimationUtils.fadeOut(background);
            if (!AnimationUtils.animationsEnabled) {
                image.setScaleX(unselectedScale);
                image.setScaleY(unselectedScale);
            } else {
                image.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .scaleX(unselectedScale)
                        .scaleY(unselectedScale);
            }
            selected[index] = false;
        }
    }

    public int computeHeight(int width) {
        // Example: 80px cells and a width of 400 give 5 columns, and 12 colours need 3 rows, so
        // 3*80 + 2*16 = 272. Any width from 0 up to one cell returns just the padding.
        int columns = width / itemSize;
        if (columns == 0) return padding * 2;
        int rows = colors.size() / columns;
        if ((colors.size() % columns) != 0) rows += 1;
        return itemSize * rows + 2 * padding;
    }

    public boolean isItemSelected(String colorName) {
        boolean allFalse = true;
        for (boolean b : selected) {
            if (b) {
                allFalse = false;
                break;
            }
        }
        // With no colour selected there is no filter, so every name counts as selected.
        if (allFalse) return true;
        for (int i = 0; i < colors.size(); ++i) {
            // Once any colour is selected, a name not in the list is reported unselected; equals
            // requires an exact match, case included.
            if (colors.get(i).equals(colorName)) return selected[i];
        }
        return false;
    }

    public void clearSelection() {
        for (int i = 0; i < selected.length; ++i) {
            selected[i] = false;
        }
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Only a fresh view gets its cell size; no padding is set on the cell itself.
            view = inflater.inflate(R.layout.filter_color_grid_item, null);
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
        }

        ImageView image = (ImageView) view.findViewById(R.id.image);
        View background = view.findViewById(R.id.background);
        image.setImageDrawable(IconColorScheme.getDrawable(context, colors.get(position)));

        // Both states are written in full on each bind, so a recycled view drops the previous
        // cell's background alpha and scale.
        if (selected[position]) {
            background.setAlpha(1.0f);
            image.setScaleX(1.0f);
            image.setScaleY(1.0f);
        } else {
            background.setAlpha(0.0f);
            image.setScaleX(unselectedScale);
            image.setScaleY(unselectedScale);
        }

        // The listener is replaced on each bind to capture this position; onItemClick gets a null
        // parent and an id of 0.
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
        return colors.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
