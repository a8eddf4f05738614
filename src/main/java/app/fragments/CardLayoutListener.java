/*
 * Runs on the detail card's first layout pass after a tap. It unregisters itself, then animates
 * the card over 350 ms to the target set by CardClickListener. It also fades out the about section
 * and opens the vehicle screen.
 */
package app.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.sugarModel.Vehicle;

import app.fleet.AnimationUtils;
import app.fleet.ScreenType;

class CardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View aboutView;
    final Vehicle vehicle;
    final CardClickListener cardListener;

    @Override
    public void onGlobalLayout() {
        // Removing itself first keeps later layout passes from restarting the animation and the
        // navigation.
        cardListener.fragment.detailCard.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        View card = cardListener.fragment.detailCard;
        int duration = 350;
        AnimationUtils.animateCardToPosition(card, cardListener.targetX, cardListener.targetY, cardListener.targetWidth, -1, duration);
        AnimationUtils.fadeOutView(aboutView);

        Bundle args = new Bundle();
        args.putInt("VEHICLE_ID", vehicle.getVehicleId());
        // MOVED_FROM_LIST is added only when the static large-screen flag is off.
        if (!NavigationActivity.isLargeScreen) {
            args.putBoolean("MOVED_FROM_LIST", true);
        }
        NavigationActivity.changeFragment(cardListener.fragment.getActivity(), ScreenType.VEHICLE, args);
    }

    CardLayoutListener(CardClickListener cardClickListener, View aboutView, Vehicle vehicle) {
        this.cardListener = cardClickListener;
        this.aboutView = aboutView;
        this.vehicle = vehicle;
    }
}
