/*
 * Stand-in for an outside seek bar class that WeatherFragment.seekTo checks for (the name is as
 * the code gives it): a SeekBar that sets its progress and moves its thumb in one call.
 */
package android.a;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class a extends SeekBar {

    public a(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressAndThumb(int progress) {
        setProgress(progress);
    }
}
