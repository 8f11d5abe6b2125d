/*
 * Chooses the surface view class for a device type and sizes it from the frame. "TVR30" in any
 * letter case, or exactly "TVR31", gets the TVR30 view; every other type gets the TVR60 view.
 */
package styx.mobile.video;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import styx.mobile.video.TVR60.CameraSurfaceView;

public class CameraViewFactory {
    private CameraViewFactory() {}

    public static View getCameraView(String type, Context context, Rect initialFrame, Boolean hidden)
    {
        if (type.equalsIgnoreCase("TVR30") || type.equals("TVR31")) {
            return new styx.mobile.video.TVR30.CameraSurfaceView(context, null, initialFrame.width(), initialFrame.height(), hidden);
        } else {
            return new CameraSurfaceView(context, null, initialFrame.width(), initialFrame.height(), hidden);
        }
    }
}
