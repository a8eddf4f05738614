/*
 * A white, 11 sp counter TextView on the counter_badge_background drawable; it starts GONE, and
 * setCount shows it only for a positive count.
 */
package app.bottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.brisazo.monarch.R;

/**
 * The round count on a toolbar button. It is hidden while the count is 0.
 */
public class CounterBadge extends TextView {

    public CounterBadge(Context context) {
        super(context);
        setBackgroundResource(R.drawable.counter_badge_background);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setVisibility(View.GONE);
    }

    /**
     * The text is updated even while the badge is hidden, and a count of 0 or below hides it
     * again.
     */
    public void setCount(int count) {
        setText(String.valueOf(count));
        setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
}
