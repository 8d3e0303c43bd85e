/*
 * The views of one active row on the downloads screen, plus the last watchable-time estimate:
 * bytesDone is the time (ms) it was made and fraction its result in seconds.
 */
package app.core;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class ProgressRowHolder {
    public ProgressBar progressBar;
    public TextView label, detail;
    public long bytesDone;
    public double fraction;
}
