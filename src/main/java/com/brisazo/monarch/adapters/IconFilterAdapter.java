/*
 * Shows custom icons in a toggle grid with one flag per icon. Selected cells are full size and
 * opaque; unselected ones are scaled to 0.8 at alpha 0.6. Each cell's bitmap comes from IconCache
 * when present, keyed by the icon's truck type id and image path, and otherwise Glide loads it
 * from the icon's download address. A tap flips the flag, animates the look and forwards to the
 * listener, which must be set for taps to do anything. Callers query by truck type id and size the
 * grid with computeHeight.
 */
package com.brisazo.monarch.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.CustomIcon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.MapUtils;
import icons.IconCache;

public class IconFilterAdapter extends BaseAdapter {

    private final List<CustomIcon> icons = new ArrayList<>();
    private final boolean[] selected;
    private AdapterView.OnItemClickListener itemClickListener;
    private final LayoutInflater inflater;
    private final float unselectedAlpha = 0.6f;
    private final float unselectedScale = 0.8f;
    private final int itemSize;
    private final int padding;

    public IconFilterAdapter(Context context, List<CustomIcon> icons) {
        this.icons.clear();
        this.icons.addAll(icons);
        // Sized from the copied list, giving one flag per icon, indexed by grid position.
        selected = new boolean[this.icons.size()];
        itemSize = MapUtils.dpToPx(context, 64);
        padding = MapUtils.dpToPx(context, 8);
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Flips the flag and moves the image to the other look, over 300ms with deceleration or at
     * once when animations are off. The unselected values are written as literals that equal
     * unselectedScale and unselectedAlpha.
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
                image.setScaleX(0.8f);
                image.setScaleY(0.8f);
                image.setAlpha(0.6f);
            } else {
                image.animate()
                        .setDuration(300)
                        .setInterpolator(new DecelerateInterpolator())
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .alpha(0.6f);
            }
            selected[index] = false;
        }
    }

    /**
     * Same layout maths as the car type grid: a positive width under one cell returns just the
     * padding.
     */
    public int computeHeight(int width) {
        if (width > 0) {
            // Example: 128px cells and a width of 300 give 2 columns, and 5 icons need 3 rows, so
            // 3*128 + 2*16 = 416.
            int columns = width / itemSize;
            if (columns == 0) return padding * 2;
            int rows = icons.size() / columns;
            if ((icons.size() % columns) != 0) rows += 1;
            return itemSize * rows + 2 * padding;
        } else return 0;
    }

    public boolean isItemSelected(int truckTypeId) {
        boolean allFalse = true;
        for (boolean b : selected) {
            if (b) {
                allFalse = false;
                break;
            }
        }
        // With no icon selected there is no filter, so every id counts as selected.
        if (allFalse) return true;

        if (truckTypeId >= 0) return false;

        for (int i = 0; i < icons.size(); ++i) {
            if (icons.get(i).getTruckTypeId() == truckTypeId) return selected[i];
        }
        return true;
    }

    public void clearSelection() {
        // Clears every flag and redraws, so getView resets all cells to the unselected look.
        Arrays.fill(selected, false);
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // Reuses the car type cell layout; only new views receive their size and padding.
            view = inflater.inflate(R.layout.filter_car_type_grid_item, null);
            view.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            view.setPadding(padding, padding, padding, padding);
        }

        ImageView image = (ImageView) view.findViewById(R.id.image);

        CustomIcon icon = icons.get(position);

        // The cache key is the truck type id written as a decimal string.
        final Bitmap bitmap = IconCache.loadBitmap(Integer.toString(icon.getTruckTypeId()), icon.getImagePath());
        // On a cache miss, Glide loads the image from getDownload into the view, which can finish
        // after this method returns.
        if (bitmap == null)
            Glide.with(image).load(icon.getDownload()).into(image);
        else
            image.setImageBitmap(bitmap);

        // Both looks are set fully on every bind, so a recycled view doesn't carry the previous
        // icon's scale or alpha.
        if (selected[position]) {
            image.setAlpha(1.0f);
            image.setScaleX(1.0f);
            image.setScaleY(1.0f);
        } else {
            image.setAlpha(unselectedAlpha);
            image.setScaleX(unselectedScale);
            image.setScaleY(unselectedScale);
        }

        // A new listener on each bind captures this position; the forwarded call passes a null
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
        return icons.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }
}
