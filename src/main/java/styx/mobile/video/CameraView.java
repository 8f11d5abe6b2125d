/*
 * Contract for a hideable surface that draws camera frames from pixel buffers.
 */
package styx.mobile.video;

public interface CameraView {
    void setVisibility(int visibility);
    void updateContents(int[] buffer, int width, int height, int stride);
    void shutdown();
}
