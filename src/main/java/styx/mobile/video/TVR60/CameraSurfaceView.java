/*
 * A SurfaceView that acts as a camera view but does nothing with pixel updates or shutdown. It
 * only applies the hidden flag and makes itself clickable.
 */
package styx.mobile.video.TVR60;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

import styx.mobile.video.CameraView;

@SuppressLint("ViewConstructor")
public class CameraSurfaceView extends SurfaceView implements CameraView {

    @Override
    public void updateContents (int[] pixels, int width, int height, int stride) {
    }

    public CameraSurfaceView(Context context, AttributeSet attrs, int width, int height, Boolean hidden) {
        super(context, attrs);
        // hidden is a boxed Boolean, so passing null throws on unboxing.
        if (hidden) {
			this.setVisibility(View.GONE);
		}

		// Being clickable lets a click listener attached later, such as the thumbnail tap handler,
		// receive taps.
		this.setClickable(true);
    }

	@Override
	public void shutdown() {
		// no-op for this view
	}
}
