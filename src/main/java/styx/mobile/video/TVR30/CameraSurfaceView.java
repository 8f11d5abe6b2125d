/*
 * Shows the latest camera frame handed in through updateContents, stretched to the view's size,
 * and until a first frame arrives it loops a loading animation read from the app assets. The frame
 * fields are written and read under the view's own lock, so onDraw always sees an image, width,
 * height and stride from the same update. After shutdown, new frames are ignored but the last one
 * accepted stays on screen.
 */
package styx.mobile.video.TVR30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import styx.mobile.video.CameraView;

public class CameraSurfaceView extends View implements CameraView {

	private int width, height, stride;	

	private int[] image;

	private Movie movie;

	private long moviestart;

	private Boolean isReady = false;
	private Boolean isShutdown = false;

	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		try {			
			String src = "www/i/load_progress.gif";
			InputStream stream = getResources().getAssets().open(src);
			movie = Movie.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}				
		setVisibility(View.VISIBLE);	
		setClickable(true);
		isReady = true;
	}

	public CameraSurfaceView(Context context, AttributeSet attrs, int displayW, int displayH, Boolean isHidden) {
		super(context, attrs);

		try {
			String src = "www/i/load_progress.gif";
			InputStream stream = getResources().getAssets().open(src);
			movie = Movie.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}				
		// The view is hidden only when isHidden is true; otherwise it keeps its default
		// visibility.
		if (isHidden) {
			setVisibility(View.GONE);	
		}
		setClickable(true);
		isReady = true;
	}

	@Override 
	public void updateContents(int[] image, int width, int height, int stride) {
		synchronized (this) {
			if (isReady && !isShutdown) {
				this.image = image;
				this.width = width;
				this.height = height;
				this.stride = stride;
			}
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);		
		synchronized (this) {	
			if (image != null) {	
				Matrix mat = canvas.getMatrix();
				// Stretches the frame to fill the view on each axis; for example a 352x240 frame
				// in a 704x480 view is drawn with a scale of 2 by 2.
				mat.preScale((float)getWidth() / (float)width, (float)getHeight() / (float)height);	
				canvas.setMatrix(mat);	
				canvas.drawBitmap(image, 0, stride, 0, 0, width, height, false, null);				
			}
			else {
				// no frame yet: draw the loading animation
				long now = SystemClock.uptimeMillis();					
				if (moviestart == 0) { 					 
					moviestart = now; 
				} 				 
				// Wraps the elapsed time into the animation's length; with a 1000 ms animation,
				// 2500 ms after the first draw it shows the frame at 500 ms.
				int relTime = (int)((now - moviestart) % movie.duration()); 
				movie.setTime(relTime);
				double scalefactorx = 1.0 * getWidth() / movie.width();
				double scalefactory = 1.0 * getHeight() / movie.height();
				canvas.scale((float)scalefactorx, (float)scalefactory);
				movie.draw(canvas, (float)scalefactorx, (float)scalefactory);		
				// Asks for another draw right away, so the animation keeps running until the first
				// frame replaces it.
				invalidate();		
			}
		}
	}	

	@Override
	public void shutdown() {
		synchronized(this) {
			isShutdown = true;
		}		
	}

}
