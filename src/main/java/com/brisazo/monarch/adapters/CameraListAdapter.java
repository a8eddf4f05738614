/*
 * Lists cameras in a sectioned RecyclerView and opens a video player for the tapped camera. One
 * PowerState, given at construction, governs every row. Under NORMAL, rows are drawn at full
 * strength and clicks start the player activity; otherwise rows are greyed and clicks only show an
 * offline toast. The useExoPlayer flag picks which of two player activities the intent targets.
 * Row counts and view types add camera rows to what the superclass reports, and the superclass
 * gets the first chance to create each view holder.
 */
package com.brisazo.monarch.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.PlayerExoActivity;
import com.brisazo.monarch.activities.PlayerVideoActivity;
import com.brisazo.monarch.model.CamStatus;

import java.util.ArrayList;
import java.util.List;

import app.fleet.MapUtils;
import app.fleet.PowerState;
import app.fleet.ToastHelper;

public class CameraListAdapter extends SectionedListAdapter {

    public class CameraViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView title;
        final ImageView image;
        final View divider;

        public CameraViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.txt_title);
            image = (ImageView) view.findViewById(R.id.image);
            divider = view.findViewById(R.id.divider);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read when the click happens, not captured at bind time.
            onItemClick(view, getAdapterPosition());
        }
    }

    private List<CamStatus> cameras;
    private PowerState cameraStatus;
    private boolean useExoPlayer;

    public CameraListAdapter(List<CamStatus> cameras, PowerState cameraStatus, boolean useExoPlayer) {
        super(false, null, false, false, false);
        // A null list becomes an empty one, so the get and size calls elsewhere have a list to
        // work on.
        this.cameras = cameras == null ? new ArrayList<CamStatus>() : cameras;
        this.cameraStatus = cameraStatus;
        this.useExoPlayer = useExoPlayer;
    }

    private Class playerClass() {
        return useExoPlayer ? PlayerExoActivity.class : PlayerVideoActivity.class;
    }

    private void openCamera(CamStatus camera, Context context) {
        Intent detailsIntent = new Intent(context, playerClass());
        detailsIntent.putExtra("NEW_STREAM", camera);
        // FLAG_ACTIVITY_SINGLE_TOP lets a player activity already on top receive the new camera
        // through onNewIntent instead of stacking a second instance.
        detailsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(detailsIntent);
    }

    @Override
    public void loadData(String filter) {
        // Hands ListReplacer a copy of the current list together with the list itself, plus the
        // superclass header and add-button flags.
        List<CamStatus> newItems = new ArrayList<>(cameras);
        new MapUtils.ListReplacer<CamStatus>(this, hasHeader, hasAddButton).execute(newItems, cameras);
    }

    @Override
    protected void onBindItem(RecyclerView.ViewHolder vh, int position) {
        CameraViewHolder holder = (CameraViewHolder) vh;
        holder.title.setText(cameras.get(position).getDescription());

        // Offline cameras get grey text and half-transparent images. Both branches set both
        // properties, so a recycled holder doesn't keep the other state.
        if (cameraStatus == PowerState.NORMAL) {
            holder.title.setTextColor(Color.BLACK);
            holder.image.setAlpha(1.0f);
        } else {
            holder.title.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.fts_dark_grey));
            holder.image.setAlpha(0.5f);
        }

        // Hiding the divider on the first row leaves dividers only between rows.
        if (position == 0) holder.divider.setVisibility(View.GONE);
        else holder.divider.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onItemClick(View view, int position) {
        if (cameraStatus == PowerState.NORMAL) {
            openCamera(cameras.get(position), view.getContext());
        } else {
            ToastHelper.showToastInContext(view.getContext(), R.string.camera_is_offline);
        }
    }

    @Override
    public int getItemCount() {
        // Camera rows are counted on top of whatever the superclass counts.
        if (cameras == null) return super.getItemCount();
        return cameras.size() + super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Plain list items are shown with the camera row type
        int viewType = super.getItemViewType(position);
        if (viewType == 1) return 3;
        return viewType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = super.onCreateViewHolder(parent, viewType);
        // A non-null holder from the superclass is used as is; any other type gets a camera row
        // inflated from camera_list_item.
        if (vh != null) return vh;
        return new CameraViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.camera_list_item, parent, false));
    }
}
