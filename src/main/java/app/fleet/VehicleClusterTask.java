/*
 * Loads all vehicles from the DAO on a background thread, then on the main thread builds a
 * ClusterManager that draws them on the given GoogleMap with a custom renderer. execute takes four
 * arguments in this order: the GoogleMap, a Context, a ClusterClickListener and a
 * ClustersBuiltListener, and either listener may be null. doInBackground stores them in fields
 * that onPostExecute and the inner renderer read later. Each run installs a new ClusterManager as
 * the map's camera-idle and marker-click listener, replacing any earlier one.
 */
package app.fleet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.brisazo.monarch.R;
import com.brisazo.monarch.sugarModel.DAO;
import com.brisazo.monarch.sugarModel.Vehicle;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.google.maps.android.ui.SquareTextView;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public class VehicleClusterTask extends AsyncTask<Object, Void, List<Vehicle>> {

    private static final String TAG = VehicleClusterTask.class.getName();
    private ClustersBuiltListener builtListener;

    private ClusterClickListener clickListener;
    private GoogleMap              map;
    private Context                context;

    @Override
    protected List<Vehicle> doInBackground(Object... params) {

        // These casts fix the argument order, and a missing or differently typed argument throws
        // here, on the background thread.
        context = (Context) params[1];
        map = (GoogleMap) params[0];
        clickListener = (ClusterClickListener) params[2];
        builtListener = (ClustersBuiltListener) params[3];

        // The database read is the only work done off the main thread.
        return DAO.getAllVehicles();
    }


    @Override
    protected void onPostExecute(List<Vehicle> vehicleList) {
        // Returns without touching the map if execute was given a null map or context.
        if (context == null || map == null) {
            return;
        }

        super.onPostExecute(vehicleList);

        try {

            ClusterManager<Vehicle> clusterManager = new ClusterManager<>(context, map);
            clusterManager.setRenderer(new ClusterRenderer(context, map, clusterManager));
            clusterManager.setOnClusterClickListener(new ClusterManager.OnClusterClickListener<Vehicle>() {
                @Override
                public boolean onClusterClick(Cluster<Vehicle> cluster) {
                    if (clickListener != null) {
                        // Returning true tells the cluster manager that the tap has been handled.
                        clickListener.onClusterTapped(cluster.getItems());
                    }
                    return true;
                }
            });
            // As the camera-idle listener the manager re-clusters after each camera move. As the
            // marker-click listener it routes taps to the cluster click callback above.
            map.setOnCameraIdleListener(clusterManager);
            map.setOnMarkerClickListener(clusterManager);

            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

            if (!MapUtils.isEmptyCollection(vehicleList)) {
                for (Vehicle vehicle : vehicleList) {
                    // Vehicles whose latitude is exactly 0 are skipped and not drawn, though the
                    // built listener still receives the full list.
                    if (vehicle.getLat() != 0) {
                        clusterManager.addItem(vehicle);
                        boundsBuilder.include(vehicle.getPosition());
                    }
                }

                if (builtListener != null) {
                    builtListener.onClustersBuilt(vehicleList);
                }


            } else {
                SentryLogcatAdapter.d(TAG, "Places list is null!");
            }
        } catch (Exception e) {
            // Any exception raised while building the clusters is only logged at debug level.
            SentryLogcatAdapter.d(TAG, "onPostExecute: creating clusters failed!");
        }
    }

    //----------------------------------------------------------------------------------------------


    public interface ClusterClickListener {

        public void onClusterTapped(Collection<Vehicle> vehicleCollection);

    }

    public interface ClustersBuiltListener {

        public void onClustersBuilt(Collection<Vehicle> vehicleList);
    }

    //----------------------------------------------------------------------------------------------


    private class ClusterRenderer extends DefaultClusterRenderer<Vehicle> implements Serializable {

        private final float     density;
        private final IconGenerator iconGenerator;
        private       ShapeDrawable backgroundShape;


        ClusterRenderer(Context context, GoogleMap map, ClusterManager<Vehicle> clusterManager) {

            super(context, map, clusterManager);

            // Density converts dp to pixels for the ring and padding below; at density 2.0 that is
            // a 6 px ring and 24 px of padding.
            density = context.getResources().getDisplayMetrics().density;
            iconGenerator = new IconGenerator(context);
            iconGenerator.setContentView(createClusterTextView(context));
            iconGenerator.setTextAppearance(R.style.amu_ClusterIcon_TextAppearance);
            iconGenerator.setBackground(createClusterBackground());

        }


        private LayerDrawable createClusterBackground() {

            backgroundShape = new ShapeDrawable(new OvalShape());
            ShapeDrawable maskDrawable = new ShapeDrawable(new OvalShape());
            // The outer oval is translucent white, and the inner oval is inset by the stroke
            // width, which leaves a light ring around it.
            maskDrawable.getPaint().setColor(0x55FFFFFF); // background color
            LayerDrawable drawable = new LayerDrawable(new Drawable[]{maskDrawable, backgroundShape});
            int strokeWidth = (int) (density * 3);
            drawable.setLayerInset(1, strokeWidth, strokeWidth, strokeWidth, strokeWidth);

            return drawable;
        }


        private SquareTextView createClusterTextView(Context context) {

            SquareTextView clusterTextView = new SquareTextView(context);

            ViewGroup.LayoutParams layoutParams =
                    new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

            clusterTextView.setLayoutParams(layoutParams);
            // IconGenerator looks up the amu_text id to place its text, so the count label is
            // drawn in this view.
            clusterTextView.setId(R.id.amu_text);

            int padding = (int) (12 * density);
            clusterTextView.setPadding(padding, padding, padding, padding);

            return clusterTextView;
        }


        // darkens the accent color as the cluster grows
        @Override
        public int getColor(int clusterSize) {

            float hue;

            final int maxSize = 100;

            // Sizes above 100 are capped. The default interpolator squares the ratio, so
            // brightness = (1 - (n/100)^2) * 0.6 + 0.1: size 50 gives 0.55, size 100 gives 0.1,
            // and size 1 gives about 0.7.
            clusterSize = Math.min(clusterSize, maxSize);

            float brightnessStep = ((float) clusterSize / maxSize);
            brightnessStep = 1 - new AccelerateInterpolator().getInterpolation(brightnessStep);

            float brightnessFact = 0.6f;

            float brightness = (brightnessStep * brightnessFact) + 0.1f;

            float[] hsv = new float[3];

            // context here is the outer task's field. Hue and saturation come from colorAccent,
            // and only brightness changes with size.
            Color.colorToHSV(context.getResources().getColor(R.color.colorAccent), hsv);

            hue = hsv[0];

            float saturation = hsv[1];

            return Color.HSVToColor(new float[]{hue, saturation, brightness});
        }

        @Override
        protected void onBeforeClusterItemRendered(Vehicle item, MarkerOptions markerOptions) {

            // Without a context the method returns before super.onBeforeClusterItemRendered, so the
            // base step is skipped for this item.
            if (context == null) {
                return;
            }

            try {

                // If the vehicle's bitmap fails, the error is logged and the marker still gets its
                // snippet, rotation and anchor below.
                markerOptions.icon(item.getBitmapDescriptor(context));

            } catch (Exception e) {
                e.printStackTrace();
                SentryLogcatAdapter.d(TAG, "onBeforeClusterItemRendered: Problem wit Bitmap description");
            }


            markerOptions.snippet(item.getVehicleName());
            markerOptions.rotation(item.getWithHeading360());
            // A centred anchor makes the heading rotation turn the icon about its middle.
            markerOptions.anchor(0.5f, 0.5f);
            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }

}
