package com.jalsalix.fb.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that pans and zooms its bitmap through an image matrix. Touch handling exists only
 * after zoom is enabled, because that step creates the detectors and installs the touch listener.
 */
public class TouchImageView extends ImageView {
    public static final String CLASS_NAME = TouchImageView.class.getName();

    /**
     * Instance count, used to assign each image instance a unique ID.
     */
    public static int instanceCount = 0;

    private float marginY;
    private float maxTranslateX;
    private float maxTranslateY;
    private float contentWidth;
    private float contentHeight;
    private float bitmapWidth;
    private float bitmapHeight;

    float deltaSeconds;
    float viewWidth;
    float viewHeight;
    public ScaleGestureDetector scaleDetector;
    private OnClickListener clickListener;
    private GestureDetector gestureDetector;
    private long currentTime, deltaMillis, lastTime;
    private float[] matrixValues;
    private float marginX;

    // Our matrix, which we apply to the image in order to change
    // its position and scale.
    private Matrix matrix = new Matrix();

    // The active touch "mode" (none, one finger panning, two finger zooming).
    private int touchMode = 0;

    // Our unique identifier (index).
    public int instanceId = 0;

    // True if this view is shown in a gallery.
    boolean inGallery = false;

    // True if we're allowing zoom
    private boolean zoomEnabled = false;

    // Have we been initialized yet?
    private boolean initialized = false;

    // True if we're actively panning.
    public boolean panning = false;

    // True if we're actively animating values.
    public boolean animating = false;

    // Points used to keep track of the start touch and last touch points.
    private PointF lastPoint = new PointF();
    private PointF startPoint = new PointF();

    // Zoom limitations.
    float minZoom = 1.0f;
    float maxZoom = 3f;

    // The current scale factor.
    float currentZoom = 1;

    private Context context;

    public TouchImageView(Context context) {
        super(context);
        this.context = context;
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Enabling runs initialize(), which does its work only once. Disabling only stops onMeasure
     * from refitting; the touch listener set up earlier stays installed.
     */
    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        if (this.zoomEnabled) {
            updateTime();
            initialize();
        }
    }

    /**
     * Ignored while a zoom animation runs. Zooms in only when sitting exactly at minZoom; at any
     * other zoom it animates back out to minZoom.
     */
    public void toggleZoom() {
        if (!animating) {
            touchMode = 2;
            animating = true;
            if (currentZoom == minZoom) animateZoom(true);
            else animateZoom(false);
        }
    }

    /**
     * Handles the necessary touch events.
     *
     * @param event motion event from the device.
     */
    public void handleTouch(MotionEvent event) {
        // matrixValues is created in initialize(), so events arriving before zoom is enabled are
        // dropped here.
        if (matrixValues == null) {
            return;
        }

        // Load the current matrix data into our float array.
        matrix.getValues(matrixValues);
        float currX = matrixValues[Matrix.MTRANS_X];
        float currY = matrixValues[Matrix.MTRANS_Y];

        // Record our current point.
        PointF current = new PointF(event.getX(), event.getY());

        // The detectors exist only after initialize(); in a gallery they are not fed, so no pinch
        // or gesture starts.
        if (!inGallery) {
            //Pass the event to our scale and gesture detectors
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }

        // Take action based on the current motion event.
        float deltaX;
        float deltaY;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // First finger down.
            lastPoint.set(event.getX(), event.getY());
            startPoint.set(lastPoint);
            touchMode = 1;
            panning = false;
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // A finger lifted, cease panning.
            touchMode = 0;
            break;

        case MotionEvent.ACTION_MOVE:
            // Panning happens only in mode 1. A pinch switches to mode 2, and panning stays frozen
            // until the next ACTION_DOWN.
            if (touchMode == 1) {
                deltaX = current.x - lastPoint.x;
                deltaY = current.y - lastPoint.y;
                // Translation is kept within [-maxTranslate, 0] on each axis. If the scaled
                // content is narrower than the view, horizontal motion is dropped. Example: currY
                // -10 and deltaY 25 give 15 > 0, so deltaY becomes 10 and lands exactly on 0.
                float scaleWidth = Math.round(contentWidth * currentZoom);
                float scaleHeight = Math.round(contentHeight * currentZoom);
                if (scaleWidth < viewWidth) {
                    deltaX = 0;
                    if (currY + deltaY > 0) {
                        deltaY = -currY;
                    } else if (currY + deltaY < -maxTranslateY) {
                        deltaY = -(maxTranslateY + currY);
                    }

                } else if (scaleHeight < viewHeight) {
                    deltaY = 0;
                    if (currX + deltaX > 0) {
                        deltaX = -currX;
                    } else if (currX + deltaX < -maxTranslateX) {
                        deltaX = -(maxTranslateX + currX);
                    }
                } else {
                    // Panning is reported only when the content overflows both axes and the
                    // horizontal edge was not hit.
                    panning = true;
                    if (currX + deltaX > 0) {
                        deltaX = -currX;
                        panning = false;
                    } else if (currX + deltaX < -maxTranslateX) {
                        deltaX = -(maxTranslateX + currX);
                        panning = false;
                    }
                    if (currY + deltaY > 0) {
                        deltaY = -currY;
                    } else if (currY + deltaY < -maxTranslateY) {
                        deltaY = -(maxTranslateY + currY);
                    }
                }
                // When the move is not applied, lastPoint stays put, so the next delta is measured
                // from the older point.
                if (panning || !inGallery) {
                    matrix.postTranslate(deltaX, deltaY);
                    lastPoint.set(current.x, current.y);
                }
            }
            break;

        case MotionEvent.ACTION_UP:
            touchMode = 0;
            // A tap means both axes moved under 3 px from the ACTION_DOWN point. The int cast
            // truncates, so 2.9 px still counts.
            int xDiffAbs = (int) Math.abs(current.x - startPoint.x);
            int yDiffAbs = (int) Math.abs(current.y - startPoint.y);
            if (xDiffAbs < 3 && yDiffAbs < 3) {
                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }
            panning = false;
            break;
        }

        // Perform the transformation.
        setImageMatrix(matrix);
        invalidate();
    }

    /**
     * Sets the listener notified when the image is tapped.
     *
     * @param clickListener listener to notify of taps
     */
    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Runs once per view. It takes the next instanceId from the static counter, builds the
     * detectors, switches to matrix scaling and installs the touch listener.
     */
    private void initialize() {
        if (!initialized) {
            // Save his "index" as an ID.
            this.instanceId = instanceCount;
            // Increment the number of created instances.
            instanceCount++;
            // Intialize our gesture handlers.
            gestureDetector = new GestureDetector(context, new TouchGestureListener(this));
            // Toggle our initialization flag.
            initialized = true;
            // Get our scale detector.
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            // Set our initial translates.
            matrix.setTranslate(1f, 1f);
            // Buffer for reading the matrix values.
            matrixValues = new float[9];
            setImageMatrix(matrix);
            // ImageView applies the image matrix only in MATRIX scale type.
            setScaleType(ScaleType.MATRIX);

            setOnTouchListener(new TouchImageViewTouchListener(this));
        }
    }

    /**
     * Sets whether we're showing this image in a gallery.
     *
     * @param inGallery true if this view is in a gallery
     */
    public void setInGallery(boolean inGallery) {
        this.inGallery = inGallery;
    }

    /**
     * Returning false from onScaleBegin in a gallery makes the detector skip the rest of that
     * pinch.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // We only want to scale if we're NOT in a gallery.
            if (!inGallery) {
                startScale();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // We only want to scale if we're NOT in a gallery.
            if (!inGallery) {
                handleScale(detector);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * deltaSeconds is 0 on the first call, since lastTime starts at 0. After that it is the time
     * since the previous call, e.g. 16 ms gives 0.016.
     */
    void updateTime() {
        currentTime = SystemClock.uptimeMillis();
        deltaMillis = currentTime - lastTime;
        deltaSeconds = lastTime > 0 ? deltaMillis / 1000f : 0;
        lastTime = currentTime;
    }

    /**
     * The per-step factor is multiplied again by elapsed time in ZoomStepRunnable.
     */
    private void animateZoom(boolean in) {
        // Scale factor applied per animation step.
        float scale = in ? 1.055f : 0.95f;
        // Grab our handler from the view.
        Handler handler = this.getHandler();
        // Kick off a new animation loop.
        ZoomAnimationThread t = new ZoomAnimationThread(this, in, handler, scale);
        t.start();
    }

    /**
     * Records the size used by onMeasure's fit; a null bitmap keeps the previous size.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        }
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Enters zoom mode unless the view is both panning and in a gallery.
     */
    public void startScale() {
        if (!panning || !inGallery) {
            touchMode = 2;
        }
    }

    /**
     * Zoom is multiplicative and clamped to [minZoom, maxZoom]; scale is recomputed so the matrix
     * gets only the remaining factor. Example: 2.9 × 1.1 = 3.19 clamps to 3, and scale becomes 3 /
     * 2.9 ≈ 1.034.
     */
    void applyZoom(float scale, float x, float y) {
        if (!panning || !inGallery) {
            float oldZoom = currentZoom;

            this.currentZoom *= scale;

            if (this.currentZoom > maxZoom) {
                this.currentZoom = maxZoom;
                scale = maxZoom / oldZoom;
            } else if (this.currentZoom < minZoom) {
                this.currentZoom = minZoom;
                scale = minZoom / oldZoom;
            }

            // Example: view 1000, marginX 50, zoom 2 gives 2000 - 1000 - 200 = 800 px of allowed
            // travel.
            maxTranslateX = this.viewWidth * currentZoom - this.viewWidth - 2 * this.marginX * this.currentZoom;
            maxTranslateY = this.viewHeight * currentZoom - this.viewHeight - 2 * this.marginY * this.currentZoom;

            // While an axis does not overflow, zoom about the view centre; when shrinking, pull
            // the image back on one axis only.
            if (contentWidth * currentZoom <= viewWidth || contentHeight * currentZoom <= viewHeight) {
                matrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
                if (scale < 1) {
                    matrix.getValues(matrixValues);
                    float x2 = matrixValues[Matrix.MTRANS_X];
                    float y2 = matrixValues[Matrix.MTRANS_Y];
                    if (scale < 1) {
                        float width = Math.round(contentWidth * currentZoom);
                        if (width < viewWidth) {
                            if (y2 < -maxTranslateY) {
                                matrix.postTranslate(0, -(y2 + maxTranslateY));
                            } else if (y2 > 0) {
                                matrix.postTranslate(0, -y2);
                            }
                        } else {
                            if (x2 < -maxTranslateX) {
                                matrix.postTranslate(-(x2 + maxTranslateX), 0);
                            } else if (x2 > 0) {
                                matrix.postTranslate(-x2, 0);
                            }
                        }
                    }
                }
            } else {
                // Once both axes overflow, zoom about the pinch focus. Only shrinking can leave
                // the image outside range, so only then is translation clamped.
                matrix.postScale(scale, scale, x, y);
                matrix.getValues(matrixValues);
                float x2 = matrixValues[Matrix.MTRANS_X];
                float y2 = matrixValues[Matrix.MTRANS_Y];
                if (scale < 1) {
                    if (x2 < -maxTranslateX) {
                        matrix.postTranslate(-(x2 + maxTranslateX), 0);
                    } else if (x2 > 0) {
                        matrix.postTranslate(-x2, 0);
                    }
                    if (y2 < -maxTranslateY) {
                        matrix.postTranslate(0, -(y2 + maxTranslateY));
                    } else if (y2 > 0) {
                        matrix.postTranslate(0, -y2);
                    }
                }
            }
            setImageMatrix(matrix);
            invalidate();
        }
    }

    public void handleScale(ScaleGestureDetector detector) {
        applyZoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
    }

    /**
     * Fits with the larger ratio, so the bitmap covers the view and margins are zero or negative.
     * Example: view 1000x800, bitmap 500x500 gives scale 2 and image 1000x1000. That makes marginY
     * -100, contentHeight 1000 and maxTranslateY 200. Every measure resets zoom to 1.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (zoomEnabled) {
            viewWidth = MeasureSpec.getSize(widthMeasureSpec);
            viewHeight = MeasureSpec.getSize(heightMeasureSpec);

            //Fit to screen.
            float scale;
            float scaleX = viewWidth / bitmapWidth;
            float scaleY = viewHeight / bitmapHeight;
            scale = Math.max(scaleX, scaleY);
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
            currentZoom = 1;
            marginY = viewHeight - scale * bitmapHeight;
            marginX = viewWidth - scale * bitmapWidth;
            marginY /= 2;
            marginX /= 2;
            matrix.postTranslate(marginX, marginY);
            contentWidth = viewWidth - 2 * marginX;
            contentHeight = viewHeight - 2 * marginY;
            maxTranslateX = viewWidth * currentZoom - viewWidth - 2 * marginX * currentZoom;
            maxTranslateY = viewHeight * currentZoom - viewHeight - 2 * marginY * currentZoom;
            setImageMatrix(matrix);

            // Takes the full offered size, replacing ImageView's own measurement.
            setMeasuredDimension((int) viewWidth, (int) viewHeight);
        }
    }
}
