package co.kr.ixdador.palmbox.filesecurity.view.applist;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.concurrent.atomic.AtomicInteger;

public class LayoutUtil {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Converts dp to whole pixels, truncating: 16dp at density 1.5 is 24px, 3dp at 1.5 is 4.5 and
     * becomes 4.
     */
    public static int getDeviceDIP(Context c, int iValue) {
        Resources mResources = c.getResources();
        DisplayMetrics mDisplayMetrics = mResources.getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, iValue, mDisplayMetrics);
    }

    /**
     * Generate a value suitable for use in View.setId(int). This value will
     * not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        // Retries when another thread moved the counter between the read and the compare-and-set.
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                // Returns the value before the increment, so ids go 1, 2, 3 and so on, returning
                // to 1 after 0x00FFFFFF.
                return result;
            }
        }
    }
}
