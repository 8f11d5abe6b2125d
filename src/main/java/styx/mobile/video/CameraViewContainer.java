/*
 * Contract for a host that creates camera views by device type, repositions, repaints and removes
 * them, and sets its root frame.
 */
package styx.mobile.video;

import android.graphics.Rect;

public interface CameraViewContainer {
    CameraView addView(String deviceType, Rect initialFrame, Boolean hidden);
    void invalidate(final Rect dirtyRect);
    void updateViewFrame(CameraView view, final Rect frame);
    void removeView(CameraView view);
    void updateRootFrame(final Rect frame, final boolean refresh);
}
