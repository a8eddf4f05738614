/*
 * Handles taps on vehicle list items. On large screens it opens the vehicle screen directly.
 * Otherwise it lays the shared detail card over the tapped row, copies the row's data into it, and
 * works out where the card should move. The target x, y and width are kept in fields that
 * CardLayoutListener reads after layout, and that listener runs the animation and the screen
 * change.
 */
package app.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.adapters.VehicleListAdapter;
import com.brisazo.monarch.sugarModel.Vehicle;

import app.fleet.MapUtils;
import app.fleet.ScreenType;

class CardClickListener implements VehicleListAdapter.OnItemClickListener {

    final VehicleListFragment fragment;
    int targetY;
    int targetX;
    int targetWidth;

    @Override
    public void onItemClick(int position, View view) {

        Vehicle vehicle = (Vehicle) this.fragment.binding.getVehicles().get(position);
        if (NavigationActivity.isLargeScreen) {
            Bundle bundle = new Bundle();
            bundle.putInt("VEHICLE_ID", vehicle.getVehicleId());
            NavigationActivity.changeFragment(this.fragment.getActivity(), ScreenType.VEHICLE, bundle);
        } else {
            int[] fromRect = this.fragment.binding.getItemBounds(position);
            int marginV = (int) this.fragment.getResources().getDimension(R.dimen.activity_vertical_margin);
            int marginH = (int) this.fragment.getResources().getDimension(R.dimen.activity_horizontal_margin);

            this.fragment.binding.hideItemBorder(position);

            targetX = 0;
            targetY = marginV / 2;
            targetWidth = -1;

            Log.i("fromDimen", fromRect[0] + " " + fromRect[1] + " " + fromRect[2] + " " + fromRect[3]);

            this.fragment.detailCard.setVisibility(View.VISIBLE);
            // Starts the card at the row's top minus the reserved toolbar height and 3.5 vertical
            // margins. With top 900, toolbar 120 and margin 16 this gives 900 - 120 - 56 = 724.
            this.fragment.detailCard.setTranslationY(fromRect[1] - this.fragment.getActivity().getResources().getDimension(R.dimen.toolbar_reserved_height) - 3.5f * marginV);
            this.fragment.detailCard.getLayoutParams().width = fromRect[2];
            this.fragment.detailCard.requestLayout();

            this.fragment.binding.bindItem(new VehicleListAdapter.VehicleViewHolder(this.fragment.detailCard), position);
            // Portrait puts the card below the small map at single-card or full screen width.
            // Landscape puts it in the right half, and both then lose a horizontal margin per
            // side. With width 1000 and margin 16 that gives x 500 and width 468.
            if (!MapUtils.isLandscape(this.fragment.getActivity())) {
                targetY += (int) this.fragment.getActivity().getResources().getDimension(R.dimen.small_map_height) + marginV;
                if (MapUtils.isLargeScreen(this.fragment.getActivity())) {
                    targetWidth = (int) this.fragment.getActivity().getResources().getDimension(R.dimen.single_card_screen_width);
                } else {
                    targetWidth = MapUtils.screenWidth(this.fragment.getActivity());
                }
            } else {
                targetWidth = MapUtils.screenWidth(this.fragment.getActivity()) / 2;
                targetX = targetWidth;
            }
            targetWidth = targetWidth - 2 * marginH;

            View aboutView = this.fragment.detailCard.findViewById(R.id.about_contener);

            // The animation waits for the next layout pass so it starts from the card's new size
            // and position.
            this.fragment.detailCard.getViewTreeObserver().addOnGlobalLayoutListener(new CardLayoutListener(this, aboutView, vehicle));
        }
    }

    CardClickListener(VehicleListFragment fragment) {
        this.fragment = fragment;
    }
}
