/*
 * Settings screen showing the logged-in user with the login date, an animations switch, a
 * refresh-interval spinner and a privacy-policy link. The interval is stored in preferences as
 * minutes, with -1 for manual refresh only. It is turned into a spinner position when the view is
 * built and back into minutes when an item is picked. Saving also restarts the host activity's
 * update timer. The settings card slides in and out with the shared animation flag.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brisazo.monarch.MonarchApplication;
import com.brisazo.monarch.R;
import com.brisazo.monarch.activities.DownloadingActivity;
import com.brisazo.monarch.activities.NavigationActivity;
import com.brisazo.monarch.utils.loginUtils.AccountAuthenticator;
import com.brisazo.monarch.views.SettingsLineCompound;
import com.brisazo.monarch.views.SettingsLineSpinner;
import com.brisazo.monarch.views.SettingsLineWithIcon;

import java.util.ArrayList;
import java.util.List;

import app.fleet.AnimationUtils;
import app.fleet.ScreenType;

public class SettingsFragment extends BaseListFragment {

    // null safety taken care of in onCreateView
    private View animationContainer;

    /**
     * Holds the stored interval in minutes from loadUpdateInterval until updateIntervalOptions
     * replaces it with a spinner position.
     */
    private int updateIntervalCode;

    // builds the spinner entries and turns the stored interval in minutes into its position in the list
    private List<String> updateIntervalOptions(String[] choices) {
        List<String> list = new ArrayList<>();
        // Read before the switch below overwrites the field with a position.
        int updateInterval = this.updateIntervalCode;

        for (int i = 0; i < choices.length; i++) {
            list.add(i, choices[i]);
        }

        // -1 maps to position 4, the manual-only choice. Example: a stored 10 becomes position 2;
        // a value other than 1, 5, 10, 30 or -1 is left unchanged.
        if (updateInterval != -1) {
            switch (updateInterval) {
                case 1 -> this.updateIntervalCode = 0;
                case 5 -> this.updateIntervalCode = 1;
                case 10 -> this.updateIntervalCode = 2;
                case 30 -> this.updateIntervalCode = 3;
            }
        } else {
            this.updateIntervalCode = 4;
        }

        return list;
    }

    private void saveUpdateInterval(int position) {
        // Inverse of the mapping in updateIntervalOptions; a position outside 0 to 4 saves the
        // 5-minute default.
        int interval = switch (position) {
            case 0 -> 1;
            case 1 -> 5;
            case 2 -> 10;
            case 3 -> 30;
            case 4 -> -1;
            default -> 5;
        };
        MonarchApplication.getPreferences(getActivity())
                .edit()
                .putInt("UPDATE_TIME", interval).apply();
        // The cast requires the host to be a DownloadingActivity; the timer is restarted only
        // after the new interval has been written.
        DownloadingActivity activity = (DownloadingActivity) getActivity();
        if (activity != null) {
            activity.stopUpdateTimer();
            activity.startUpdateTimer();
            activity.showMessage(R.string.settings_saved);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        SettingsLineWithIcon loggedSince = view.findViewById(R.id.logged_since_contener);
        SettingsLineWithIcon privacyPolicy = view.findViewById(R.id.privacy_policy);
        animationContainer = view.findViewById(R.id.settings_card1);

        // An empty string when no login date is stored.
        String loginDate = MonarchApplication.getPreferences(getActivity()).getString("login_date", "");
        loggedSince.setDescription(AccountAuthenticator.getCurrentUserName() + " : " + loginDate);

        // Minutes, 5 by default; updateIntervalOptions converts it to a spinner position.
        updateIntervalCode = loadUpdateInterval();
        // The order must match the position mapping in updateIntervalOptions and
        // saveUpdateInterval.
        String[] choices =
                new String[]{
                        getString(R.string._1_minute),
                        getString(R.string._5_minutes),
                        getString(R.string._10_minutes),
                        getString(R.string._30_minutes),
                        getString(R.string.only_manual_refresh),
                };
        List<String> list =
                updateIntervalOptions(choices);

        SettingsLineCompound animationsLineCompound = view.findViewById(R.id.animations_switch);
        animationsLineCompound.setChecked(AnimationUtils.animationsEnabled);

        animationsLineCompound.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Updates the shared static flag at once, which the show and hide animations check,
            // and stores the choice in preferences.
            AnimationUtils.animationsEnabled = isChecked;
            MonarchApplication.getPreferences(getActivity())
                    .edit()
                    .putBoolean("SETTINGS_SET_ANIMATIONS_PREF", isChecked)
                    .apply();
        });

        SettingsLineSpinner refreshIntervalSpinner = view.findViewById(R.id.refresh_spinner);
        refreshIntervalSpinner.setStringList(list);
        refreshIntervalSpinner.setOnItemSelectedListener((item, position) -> saveUpdateInterval(position));
        // The position as converted by updateIntervalOptions.
        refreshIntervalSpinner.setSelection(updateIntervalCode);

        privacyPolicy.setOnClickListener(v -> openPrivacyPolicy(view, v));

        return view;
    }

    @Override
    public void runWhenLoaded(AnimationUtils.AnimationEndListener2 listener) {
        // The listener is called without a null check, so callers must pass one; with animations
        // on, the settings card animates in over 450 ms first.
        if (!AnimationUtils.animationsEnabled) {
            listener.onAnimationEnd();
        } else {
            AnimationUtils.animateIn(animationContainer, 0, 450, "", new AnimationUtils.AnimationEndListener2() {
                @Override
                public void onAnimationEnd() {
                    listener.onAnimationEnd();
                }
            });
        }
    }

    @Override
    public void runAfterHide(AnimationUtils.AnimationEndListener2 listener) {
        // Same contract as runWhenLoaded: a non-null listener, notified after a 450 ms slide-out
        // when animations are on.
        if (!AnimationUtils.animationsEnabled) {
            listener.onAnimationEnd();
        } else {
            AnimationUtils.animateOut(animationContainer, 0, "", 450, new AnimationUtils.AnimationEndListener2() {
                @Override
                public void onAnimationEnd() {
                    listener.onAnimationEnd();
                }
            });
        }
    }

    private int loadUpdateInterval() {
        // Defaults to 5 minutes when nothing has been saved.
        return MonarchApplication.getPreferences(getActivity())
                .getInt("UPDATE_TIME", 5);
    }

    private static void openPrivacyPolicy(View view, View v) {
        // Navigates through the context of the fragment's root view.
        NavigationActivity.changeFragment(view.getContext(), ScreenType.PRIVACY_POLICY);
    }

    @Override
    public String getTitle(Context context) {
        return context.getResources().getString(R.string.settings);
    }
}
