/*
 * Draws the remote session bitmap through a Matrix and turns touch, pen, mouse and key input into
 * session actions. Touch events drive one-finger panning, two-finger zoom or scroll, long-press
 * dragging, and taps handed over by the GestureDetector, all by editing `matrix`. sendMotion
 * inverts that same matrix to map view points back to session coordinates. Fling, fit-to-screen
 * zoom and touch-guard work runs as threads that are added to the shared `queue` list and started
 * by a QueueWorker. Each animation step is posted to the activity's handler so matrix changes
 * happen on the UI thread. Key events become scan codes, meta-key state or Unicode sent to the
 * activity.
 */
package com.welletro.filebrowserfull.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.util.FloatMath;
import android.util.Log;
import android.util.Printer;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.cisco.inputdevice.IMouseInputListener;
import com.cisco.inputdevice.IMouseInputService;
import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.BuiltInKeyboard;
import com.welletro.filebrowserfull.keyboard.KeyboardPressed;
import com.welletro.filebrowserfull.keyboard.KeyboardUtils;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.keyboard.WrappedKeyEvent;
import com.welletro.filebrowserfull.motion.WrapMotionEvent;
import com.welletro.filebrowserfull.utils.DeviceUtils;
import com.welletro.filebrowserfull.vnc.VncUtilities;

import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

/**
 * This view is where the drawing happens.
 */
public class SessionDrawingView extends ImageView implements android.view.GestureDetector.OnGestureListener, Scancodes, SessionConstants {

    private static final boolean SURFACE_FLINGER = true;
    /**
     * Fling length in milliseconds. At 33 ms per slice, Flinger splits it into 1000 / 33 = 30
     * slices.
     */
    private static final long SURFACE_FLINGER_DURATION = 1000;
    /**
     * Edge limit in view pixels used by scale and zoom. A scaled session whose right or bottom
     * edge (offset + scaled size) falls below this counts as pushed too far off screen.
     */
    private static final float STOPZ = 255;
    /**
     * Vertical two-finger travel, measured in session pixels, needed since the last sent scroll
     * before another scroll step is sent.
     */
    private static final float MIN_SCROLL_DY = 20.0f;
    private AbstractSessionActivity activity;

    /**
     * Upper bound for MSCALE_X. MIN_ZOOM is overwritten on every minZoom() call, and EPSILON is
     * the tolerance used by the zoom-button checks, the scroll test and ZoomFitter.
     */
    double MAX_ZOOM = 4d;
    double MIN_ZOOM = 1d;
    double EPSILON = .001d;

    /**
     * Current view transform, with scale in MSCALE_X/Y and pan offset in MTRANS_X/Y. onDraw draws
     * the bitmap with it, and sendMotion inverts it to map touches.
     */
    private Matrix matrix;

    /**
     * Scratch point reused by sendMotion on every call.
     */
    private float[] ptBuf;

    /**
     * Scratch array shared by nearly every matrix method. Its contents are only meaningful right
     * after the getValues call that filled them.
     */
    private float[] matBuf;

    /**
     * Snapshot of `matrix` taken before a change. scale() restores it when a step would leave the
     * allowed zoom range, so callers must set it just before scaling.
     */
    private Matrix savedMatrix;

    /**
     * Scratch matrix that receives the inverse of `matrix` in sendMotion.
     */
    private Matrix inverse;

    private GestureDetector gestureScanner;

    /**
     * Distance between the anchor point and the ACTION_UP point. It is reset to 0 on each down.
     */
    private float ds = 0;

    /** the x value for the last single tap */
    private int lastX = 0;
    /** the y value for the last single tap */
    private int lastY = 0;

    /**
     * Last pointer position seen from touch, hover, drag or tap. dispatchKeyEventPreIme uses it as
     * the click point when a hardware right button arrives as a back key.
     */
    private int lastKnownX = 0;
    private int lastKnownY = 0;

    /** the max space between taps for a tap to count as a double tap */
    private int SPACE_FUZZ;

    /**
     * Only onKeyMultiple writes this field; onKeyDown declares a local of the same name.
     */
    private int uniCode = 0;

    /**
     * Set while a Flinger runs. A new touch down or a second finger clears it, and the fling loop
     * stops at its next check.
     */
    boolean flinging;

    /**
     * A value of 1 swaps the up and down directions sent for two-finger scrolls. It is read from
     * settings once, at construction.
     */
    private int scrollDir = 0;

    /**
     * Passed unchanged to activity.processTouch with every motion.
     */
    private int swapMouseButtons = 0;

    /**
     * Event time of the last tap that was not treated as the second half of a double tap.
     */
    private long lastTouchEvent = 0;

    /**
     * Cleared once the finger moves or a second finger lands. The tapper runnable checks it when
     * it runs, so a tap sound already posted stays silent.
     */
    private boolean isTapSoundEnabled;

    /**
     * Set by onLongPress. While true, moves are sent as a drag through handleDrag, and an up with
     * no movement also sends a right click.
     */
    private boolean dragOrRightClick = false;

    // needed for iWnn support
    private boolean mIWnn;
    /**
     * EditorInfo from the last onCreateInputConnection call. resetIME changes its inputType later.
     */
    private EditorInfo mOutAttrs;

    /**
     * used to limit zoom out to either screen width/height default is smallest
     * so that we can ZOOM OUT to largest when we set smallest first
     */
    enum ZoomToDimension {
        SMALLEST, LARGEST
    };

    private boolean isPenEvent;
    private boolean isPenInMotion;
    /**
     * dy0 at the time the last scroll was sent. The next scroll needs MIN_SCROLL_DY more scaled
     * travel beyond this.
     */
    private float lastDy;
    /**
     * Pen button reported on the current event, read on ACTION_DOWN to pick the action sent.
     */
    private int penButton;
    float scaleDiff;
    /**
     * Set by a three-finger press. The next single tap is swallowed and clears it.
     */
    private boolean isTripplet;
    public int width;
    public int height;

    /**
     * True until the first onScroll of a gesture shows the zoom bar. The next ACTION_UP schedules
     * the bar to hide and sets it true again.
     */
    private boolean newScrollEvent = true;
    /**
     * Tracks the hardware secondary button, so a back-key report does not send a second right
     * click while the button is held.
     */
    private boolean hwRightMouseBtnDn = false;
    /**
     * Which screen dimension the next ZoomFitter fits to. Every ZoomFitter flips it, so repeated
     * quick zooms alternate between the two fits.
     */
    public ZoomToDimension zoomToDim = ZoomToDimension.SMALLEST;

    /**
     * Set on long press. The first drag move sends the down action (0) before the first move
     * action (2).
     */
    private boolean needFirstDown = false;

    /**
     * True from a valid second-finger down until the finger lifts. While set, moves zoom or scroll
     * instead of panning, and long press is ignored.
     */
    private boolean pinchZoomOrScroll = false;

    private boolean scrolling = false;

    /**
     * Anchor for the current pan or pinch. It is reset on each step, so translate and the zoom
     * ratio see per-event deltas.
     */
    PointF start = new PointF();
    /**
     * Pivot for scale(). zoom, scale and ZoomFitter also write it, so its value only holds until
     * the next of those calls.
     */
    PointF mid = new PointF();

    /**
     * Finger spacing at the previous zoom step; each new zoom ratio is computed against it.
     */
    float oldDist = 1f;
    float newDist;

    /**
     * Threads waiting for QueueWorker. Access is guarded by synchronizing on the list; producers
     * add a thread and then notify.
     */
    List<Thread> queue;
    private QueueWorker queueWorker;

    Handler scrollHandler = new Handler();

    /**
     * These three are only set up on devices where DeviceUtils.isCius() is true; elsewhere they
     * stay null.
     */
    ServiceConnection mConnection = null;
    IMouseInputService mCiscoService = null;
    IMouseInputListener mMouseInputListener = null;
    /**
     * Key code that was down with Ctrl or Alt at onKeyDown. onKeyUp compares it to match the
     * release, and 0 means nothing is recorded.
     */
    private int whichCtrl = 0;
    private int whichAlt = 0;

    /**
     * Largest width and height seen per orientation, updated in onSizeChanged.
     */
    private int greatestLandscapeWidth = 0;
    private int greatestPortraitWidth = 0;
    private int greatestPortraitHeight = 0;
    private int greatestLandscapeHeight = 0;
    /**
     * True while a TouchGuard sleeps after a secondary finger lifts. While set, one-finger moves
     * do not pan and flings are ignored.
     */
    public boolean touchGuard;
    /**
     * Created lazily by handleBuiltInKey on the first key from the built-in keyboard.
     */
    private BuiltInKeyboard builtInKeyboard;

    public SessionDrawingView(AbstractSessionActivity activity, Context context) {
        super(context);

        this.activity = activity;

        // 18 density-scaled pixels, rounded. For example, a scale of 1.5 gives (int)(27 + .5) =
        // 27.
        SPACE_FUZZ = (int) (18 * activity.getDScale() + .5f);

        requestFocus();
        setFocusableInTouchMode(true);
        // The view is its own gesture listener. onTouchEvent passes events to this detector unless
        // a drag consumed them.
        gestureScanner = new GestureDetector(this);
        // The right-button mouse service is only wired up on isCius devices, and binding happens
        // later in onAttachedToWindow.
        if (DeviceUtils.isCius()) {
            setupRightMouseClickService();
        }
        matrix = new Matrix();
        savedMatrix = new Matrix();
        inverse = new Matrix();
        setScaleType(ScaleType.MATRIX);
        ptBuf = new float[2];
        matBuf = new float[9];
        queue = new ArrayList<Thread>();

        // The worker starts here and blocks on `queue`. cleanup halts it, and restore replaces
        // both the queue and the worker.
        queueWorker = new QueueWorker();
        queueWorker.start();

        scrollDir = activity.settings.isInvertScrollingEnabled();
        swapMouseButtons = activity.settings.isSwapMouseButtonsEnabled();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Draws under the activity's bitmap lock so the draw does not overlap other holders of
        // that lock. The invalidate at the end schedules another draw, so the view redraws
        // continuously while a bitmap exists.
        if (null != activity) {
            synchronized (activity.getBitmapLock()) {
                if ((null != canvas)
                        && (null != activity.getBitmap())) {
                    canvas.drawBitmap(activity.getBitmap(), matrix, activity.getPaint());
                    invalidate();
                }
            }
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public void onConfigurationChanged(Configuration config) {
        LogWrapper.i("config changed");
        // In landscape with the keyboard exposed, the keyboard height becomes 70% of the content
        // height; for example, 480 gives 336.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE
                && config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
            activity.setKBHeight((int) ((float) getContentHeight() * 0.7f));
        }
    }

    /**
     * Update the visible rect.
     */
    protected void updateVisibleRegion() {
        // Passes the view's current drawing rect to the activity as the visible region.
        Rect rect = new Rect();
        requestFocus();
        getDrawingRect(rect);
        activity.setVisible(rect);
    }

    /**
     * Recomputes layout-dependent state after a resize. A shrink in height alone is read as a
     * keyboard appearing, the first layout seeds an estimated keyboard height, and a width change
     * re-fits the zoom.
     */
    @SuppressWarnings("javadoc")
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Refreshes the stored screen dimensions first, because getContentWidth/Height and
        // everything below read them.
        ViewUtilities.setScreenDimensionsInAux(activity);
        // One specific device model gets its editor attributes reset on every resize.
        if (Build.MODEL.equals("PC36100")){
            resetIME();
        }
        updateVisibleRegion();
        LogWrapper.i("window " + getContentWidth() + " " + getContentHeight());
        LogWrapper.i("w: " + w + " h: " + h + " ow: " + oldw + " oh: " + oldh);
        LogWrapper.i("width " + getContentWidth() + " height " + getContentHeight());
        /* touch pointer recenter on size changes */
        if (w != oldw || h != oldh)
            activity.getTouchPointerView().rePosition(w, h, oldw, oldh);
        /* detect what is the max possible screen */
        if (isPortrait()) {
            // Keeps the per-orientation maxima.
            if (greatestPortraitHeight < h)
                greatestPortraitHeight = h;
            if (greatestPortraitWidth < w)
                greatestPortraitWidth = w;
        } else { // landscape
            if (greatestLandscapeHeight < h)
                greatestLandscapeHeight = h;
            if (greatestLandscapeWidth < w)
                greatestLandscapeWidth = w;

            // On that same model in landscape, with the hardware keyboard hidden, the soft
            // keyboard is shown again if it was up.
            if (getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
                if ((activity.softKeyboardUp) && Build.MODEL.equals("PC36100")) {
                    requestFocus();
                    LogWrapper.i("softKeyboardUp Build version:" + android.os.Build.VERSION.SDK);
                    activity.getHandler().post(activity.showKeyboard);
                }
            }
        }
        // Same width but a smaller height is read as a soft keyboard appearing. The lost height
        // plus the status and menu bars becomes the keyboard height; for example, 800 to 500 with
        // bars of 25 and 48 gives 373.
        if (w == oldw) {
            if (h < oldh) {
                ViewUtilities.setScreenDimensionsInAux(activity);
                int statusBarHeight = Conf.STATUS_BAR_ENABLED ? ViewUtilities.STATUS_BAR_HEIGHT : 0;
                int menuBarHeight = ViewUtilities.MENU_BAR_HEIGHT;
                activity.setKBHeight(oldh - h + statusBarHeight + menuBarHeight);
            }
        } else {
            // An old width of 0 means the first layout, so the keyboard height is estimated as 70%
            // of h plus an allowance. On a phone with the status bar enabled the allowance
            // includes twice the status bar height, and it includes the menu bar when
            // ANDROID_DEVICE_TYPE is 0.
            if (0 == oldw) {
                int defaultDropdownHeight = 0;
                if (Conf.STATUS_BAR_ENABLED && DeviceUtils.isPhone()) {
                    defaultDropdownHeight += (2 * ViewUtilities.STATUS_BAR_HEIGHT);
                }
                if (0 == Conf.ANDROID_DEVICE_TYPE) {
                    defaultDropdownHeight += ViewUtilities.MENU_BAR_HEIGHT;
                }
                activity.setKBHeight((int) ((float) h * 0.7f) + defaultDropdownHeight);
            } else {
                // A width change flips zoomToDim before quickZoom, and ZoomFitter flips it again.
                // When the fit runs, it therefore makes the same SMALLEST/LARGEST choice as the
                // previous fit, applied to the new orientation.
                if (oldw != w) {
                    if (ZoomToDimension.LARGEST == this.zoomToDim)
                        this.zoomToDim = ZoomToDimension.SMALLEST;
                    else
                        this.zoomToDim = ZoomToDimension.LARGEST;
                    quickZoom();
                }
            }
        }
        activity.updateBorderPadding();
        // Zoom button states are refreshed only while the zoom bar is showing.
        if (View.VISIBLE == activity.getZoomBar().getVisibility()) {
            activity.getZoomControls().setIsZoomInEnabled(canZoomIn());
            activity.getZoomControls().setIsZoomOutEnabled(canZoomOut());
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    public SessionInputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Reset on each call. It is set below only if the active input method's id matches.
        mIWnn = false;
        try {
            LogWrapper.i("inputType: " + outAttrs.inputType + " " + (InputType.TYPE_CLASS_TEXT == outAttrs.inputType));
            LogWrapper.i("Model: " + Build.MODEL);
            LogWrapper.i("Board: " + Build.BOARD);
            LogWrapper.i("Device: " + Build.DEVICE);
            LogWrapper.i("Product: " + Build.PRODUCT);
            LogWrapper.i("PrivateIMEOptions: " + outAttrs.privateImeOptions);
            LogWrapper.i("PackageName: " + outAttrs.packageName);
            mOutAttrs = outAttrs;
            // On SDKs after CUPCAKE, the full EditorInfo is dumped to the log line by line.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.CUPCAKE) {
                final StringWriter sw = new StringWriter();
                mOutAttrs.dump(new Printer() {
                    public void println(String x) {
                        sw.write(x + "\n");
                    }
                }, " EditorInfo ");
                LogWrapper.i(sw.toString());
            }
            final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            try {
                if (null != imm) {
                    // Reads the private mCurId field of InputMethodManager by reflection to learn
                    // the active input method's id. Any exception, such as a missing field or a
                    // null id, is swallowed and leaves mIWnn false.
                    final Class<?> cls = imm.getClass();
                    Field mCurId = cls.getDeclaredField("mCurId");
                    mCurId.setAccessible(true);
                    String id = (String) mCurId.get(imm);
                    LogWrapper.i("IMM ID = " + id);
                    // note: special case for iWnn IME
                    if ("jp.co.omronsoft.iwnnime/.iWnnIME".equals(id) || "net.gorry.android.input.nicownng/.NicoWnnGJAJP".equals(id) ||
                            "jp.co.omronsoft.iwnnime.ml/.standardcommon.IWnnLanguageSwitcher".equals(id) || id.toLowerCase().contains("wnn")) {
                        mIWnn = true;
                    }
                    // Logs every declared field of the manager. A null non-String field throws and
                    // ends this loop, but the id match above has already been recorded.
                    final Field[] fields = cls.getDeclaredFields();
                    for (int i = 0; i < fields.length; i++) {
                        final Field field = fields[i];
                        field.setAccessible(true);
                        if (field.getType().equals(String.class)) {
                            LogWrapper.i(field.getName() + " = " + field.toGenericString() + " = " + (String) field.get(imm));
                        }
                        else {
                            LogWrapper.i(field.getName() + " = " + field.toGenericString() + " = " + field.get(imm).toString());
                        }
                    }
                }
            } catch (Exception e) {
            }
        } catch (Exception ignore) {
        }
        // Matched input methods get a phonetic text type with no extract UI, and two specific
        // device models get plain text or a null type without fullscreen. The same EditorInfo
        // object is then passed to the activity to build the connection.
        if (mIWnn) {
            mOutAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PHONETIC;
            mOutAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        } else if (android.os.Build.MODEL.equals("SPH-P100")) {
            outAttrs.inputType = InputType.TYPE_CLASS_TEXT;
        } else if (Build.MODEL.equals("PC36100")) {
            mOutAttrs = outAttrs;
            mOutAttrs.inputType = EditorInfo.TYPE_NULL;
            mOutAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN;
        }
        return activity.onCreateInputConnection(this, outAttrs);
    }

    /**
     * Routes a touch event by action. Pen and hardware-button events are sent straight to the
     * session, while finger events pan, pinch, scroll or drag the view. Whatever a drag does not
     * consume then goes to the gesture detector for taps, long presses and flings.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        WrapMotionEvent wmEvent = WrapMotionEvent.wrap(event);
        // Scratch midpoint for this event, so the stored `mid` pivot is not overwritten while
        // testing for a scroll.
        PointF cacheMid = new PointF();
        // The pen flag and button are recomputed on every event.
        if (wmEvent.isPenEvent()) {
            LogWrapper.i("PEN is event");
            isPenEvent = true;
            penButton = wmEvent.getButton();
        } else {
            isPenEvent = false;
        }
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            LogWrapper.i(event.toString());
            LogWrapper.i(event.getDevice().getName() + " " + event.getDevice().getSources());
            LogWrapper.i("index " + event.findPointerIndex(0));
        }
        // Only the masked action is compared, so the pointer-index bits of POINTER_DOWN and
        // POINTER_UP are ignored.
        switch (wmEvent.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A pen down with button 1, 2 or 3 is sent directly as action 0, 2 or 3 at the raw
                // view point and consumed. Other buttons fall through to finger handling.
                if (isPenEvent) {
                    if (penButton == 1) {
                        sendMotion(0, (int) event.getX(), (int) event.getY());
                        return true;
                    } else if (penButton == 2) {
                        sendMotion(2, (int) event.getX(), (int) event.getY());
                        return true;
                    } else if (penButton == 3) {
                        sendMotion(3, (int) event.getX(), (int) event.getY());
                        return true;
                    }
                }
                // On SDKs after HONEYCOMB_MR2, a down with the secondary button held sends action
                // 3, marks hwRightMouseBtnDn and is consumed. Primary and tertiary buttons are
                // only logged.
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
                    int buttons = event.getButtonState();
                    if((buttons & MotionEvent.BUTTON_PRIMARY) > 0){
                        LogWrapper.i("Primary Mouse Button Event");
                    }
                    if((buttons & MotionEvent.BUTTON_SECONDARY) > 0){
                        LogWrapper.i("Secondary Mouse Button Event");
                        hwRightMouseBtnDn = true;
                        sendMotion(3, (int) event.getX(), (int) event.getY());
                        return true;
                    }
                    if((buttons & MotionEvent.BUTTON_TERTIARY) > 0){
                        LogWrapper.i("Tertiary Mouse Button Event");
                    }
                }
                // pointer down
                isPenEvent = false;
                // Start of a gesture: snapshot the matrix, set the pan anchor and clear all
                // per-gesture flags.
                savedMatrix.set(matrix);
                start.set(wmEvent.getX(), wmEvent.getY());
                pinchZoomOrScroll = false;
                flinging = false;
                dragOrRightClick = false;
                isTapSoundEnabled = true;
                ds = 0;
                lastKnownX = (int) start.x;
                lastKnownY = (int) start.y;
                lastDy = 0;
                break;
            case MotionEvent.ACTION_UP:
                // A pen up sends action 1. The tap sound plays only if the pen did not move since
                // its down.
                if (wmEvent.isPenEvent()) {
                    sendMotion(1, (int) event.getX(), (int) event.getY());
                    if (activity.isTapSoundOn() && !isPenInMotion) {
                        LogWrapper.i("pen is tapping");
                        activity.getHandler().post(tapper);
                    }
                    isPenInMotion = false;
                    return true;
                } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
                    int buttons = event.getButtonState();
                    if((buttons & MotionEvent.BUTTON_PRIMARY) > 0){
                        LogWrapper.i("Primary Mouse Button Up Event");
                    }
                    // A secondary-button up is consumed without sending anything, because the
                    // right click was already sent on the down.
                    if((buttons & MotionEvent.BUTTON_SECONDARY) > 0){
                        LogWrapper.i("Secondary Mouse Button Up Event");
                        hwRightMouseBtnDn = false;
                        return true;
                    }
                    if((buttons & MotionEvent.BUTTON_TERTIARY) > 0){
                        LogWrapper.i("Tertiary Mouse Button Up Event");
                    }
                }
                scrolling = false;
                pinchZoomOrScroll = false;
                savedMatrix.set(matrix);
                final float ex = event.getX();
                final float ey = event.getY();
                // During a long-press drag the anchor is never moved, so ds is the distance from
                // the original down. For example, travel of 3 and 4 pixels gives ds 5.
                float dxs = start.x - ex, dys = start.y - ey;
                ds = FloatMath.sqrt(dxs * dxs + dys * dys);
                // A ds below 1 means the finger ended where it went down. handleDrag below sends
                // action 1 at once, and this action 3 follows 100 ms later.
                if (ds < 1 && dragOrRightClick) {
                    // longpress with no movement
                    // send a right click
                    activity.getHandler().postDelayed(new Runnable() {
                        public void run() {
                            sendMotion(3, (int) ex, (int) ey);
                        }
                    }, 100);
                }
                lastKnownX = (int) ex;
                lastKnownY = (int) ey;
                // The tap sound is delayed 250 ms so that a second finger can remove it from the
                // handler, or a move can silence it, before it plays.
                if (activity.isTapSoundOn() && isTapSoundEnabled) {
                    activity.getHandler().postDelayed(tapper, 250L);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // secondary pointer up
                scrolling = false;
                // Starts a 500 ms touch guard so the remaining finger does not pan or fling right
                // after a two-finger gesture. The flag goes true here, in the TouchGuard
                // constructor.
                synchronized (queue) {
                    queue.add(new TouchGuard(500L));
                    queue.notify();
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                flinging = false;
                int pCount = wmEvent.getPointerCount();
                LogWrapper.i("pointer count " + pCount);
                // Any extra finger cancels the pending tap sound.
                if (pCount > 1){
                    activity.getHandler().removeCallbacks(tapper);
                    isTapSoundEnabled = false;
                }
                // Three fingers toggle the keyboard with a haptic tick. isTripplet makes the next
                // single tap be ignored.
                if (pCount == 3) {
                    isTripplet = true;
                    activity.keyboardManager.keyboardEvent();
                    performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                } else {
                    // Secondary Pointer Down
                    // prepare for scroll or zoom
                    oldDist = spacing(wmEvent);
                    if (oldDist > 10f) {
                        savedMatrix.set(matrix);
                        midPoint(mid, wmEvent);
                        pinchZoomOrScroll = true;
                        dragOrRightClick = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (isPenEvent) {
                    sendMotion(2, (int) event.getX(), (int) event.getY());
                    isPenInMotion = true;
                    return true;
                } else if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB_MR2){
                    int buttons = event.getButtonState();
                    if ((buttons & MotionEvent.BUTTON_SECONDARY) > 0) {
                        LogWrapper.i("Secondary Mouse Button Event");
                        sendMotion(2, (int) event.getX(), (int) event.getY());
                        return true;
                    }
                }
                isTapSoundEnabled = false;
                // Two-finger moves after a valid pinch start either scroll or zoom, never pan.
                if (pinchZoomOrScroll && wmEvent.getPointerCount() > 1) {
                    newDist = spacing(wmEvent);

                    midPoint(cacheMid, wmEvent);
                    // adx is the change in finger spacing since the last zoom step. ady0 is the
                    // vertical travel of the midpoint from the anchor.
                    float adx = Math.abs(newDist - oldDist);
                    float dy0 = cacheMid.y - start.y;
                    float ady0 = Math.abs(dy0);

                    // Treated as a scroll when the spacing changed no more than the midpoint
                    // travelled. For example, a spacing change of 5 over travel of 40 gives 0.125
                    // - 1 < 0.001, a scroll, while 60 over 40 gives 0.5, a zoom. A travel of 0
                    // makes the ratio infinite or NaN, both of which fail the test, so the move
                    // zooms.
                    if (adx / ady0 - 1 < EPSILON) {
                        // scrolling!
                        final int up = 0;
                        final int down = 1;
                        final int scrollUp = (1 == scrollDir) ? down : up;
                        final int scrollDown = (1 == scrollDir) ? up : down;
                        matrix.getValues(matBuf);
                        // Travel since the last sent scroll, converted to session pixels. At scale
                        // 2, 50 view pixels count as 25, which passes the threshold of 20.
                        float testDY = Math.abs((dy0 - lastDy) / matBuf[0]); //zoom level
                        if (testDY > MIN_SCROLL_DY) {
                            // A midpoint moving down (dy0 > 0) sends scrollDown, which is
                            // direction 1 unless scrollDir inverts it.
                            activity.handleScroll(dy0 > 0.0f ? scrollDown : scrollUp, (int) cacheMid.x, (int) cacheMid.y);
                            scrolling = true;
                            lastDy = dy0;
                            LogWrapper.i("action document scroll sent");
                        }
                        // Scroll moves leave the matrix unchanged.
                        break;
                    }
                    // zooming otherwise
                    float zm = newDist / oldDist;
                    // Snapshot taken just before scale(), so an out-of-range step can roll back to
                    // it.
                    savedMatrix.set(matrix);
                    scale(zm);
                    // The next step is measured from this spacing and midpoint.
                    oldDist = newDist;
                    start.set(cacheMid.x, cacheMid.y);
                    break;
                }

                // One-finger pan: the delta since the last event is applied, then the anchor moves
                // to this point. translate limits how far the view can go.
                if (!dragOrRightClick && !touchGuard) {
                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;
                    start.set(event.getX(), event.getY());
                    savedMatrix.set(matrix);
                    translate(dx, dy);
                    lastKnownX = (int) event.getX();
                    lastKnownY = (int) event.getY();
                } else if (touchGuard) {
                    start.set(event.getX(), event.getY());
                    lastKnownX = (int) start.x;
                    lastKnownY = (int) start.y;
                }
                break;
        }
        // After a gesture that showed the zoom bar, hiding it is scheduled 3.2 s after the finger
        // lifts.
        if (!newScrollEvent && event.getAction() == MotionEvent.ACTION_UP){
            activity.getHandler().postDelayed(activity.clearZoomControls, 3200L);
            newScrollEvent = true;
        }else if (newScrollEvent && event.getAction() == MotionEvent.ACTION_DOWN){
        }

        // Pushes the matrix edited above to the view.
        setImageMatrix(matrix);

        boolean result = false;
        // While a long-press drag is active, handleDrag consumes moves and the up. Other actions,
        // and all events outside a drag, refresh the zoom buttons and go to the gesture detector.
        if (!dragOrRightClick || !handleDrag(event)) {
            checkZoomButtons();
            result = gestureScanner.onTouchEvent(event);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sends action 0 once, then 2 for each move, then 1 on up, which ends the drag. Any other
     * action returns false so the caller passes it on.
     */
    private boolean handleDrag(MotionEvent event) {
        lastKnownX = (int) event.getX();
        lastKnownY = (int) event.getY();
        boolean result = true;
        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            if (needFirstDown) {
                sendMotion(0, (int) event.getX(), (int) event.getY());
                needFirstDown = false;
            }
            sendMotion(2, (int) event.getX(), (int) event.getY());
        } else if (MotionEvent.ACTION_UP == event.getAction()) {
            sendMotion(1, (int) event.getX(), (int) event.getY());
            dragOrRightClick = false;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Distance between pointers 0 and 1; for example, (0,0) and (30,40) give 50. The caller must
     * ensure at least two pointers.
     */
    private float spacing(WrapMotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }

    /**
     * Midpoint of pointers 0 and 1; for example, (0,0) and (30,40) give (15,20).
     */
    private void midPoint(PointF point, WrapMotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Uniform version of setScale(double, double).
     */
    public void setScale(double zoomLevel) {
        setScale(zoomLevel, zoomLevel);
    }

    /**
     * Overwrites only the scale entries and keeps the translation. No range clamping is applied
     * here.
     */
    public void setScale(double xS, double yS) {
        matrix.getValues(matBuf);
        matBuf[Matrix.MSCALE_X] = (float) xS;
        matBuf[Matrix.MSCALE_Y] = (float) yS;
        matrix.setValues(matBuf);
        checkZoomButtons();
    }

    /**
     * Returns the X scale. Every scale path in this view sets X and Y to the same value.
     */
    public double getScale() {
        matrix.getValues(matBuf);
        return matBuf[Matrix.MSCALE_X];
    }

    /**
     * Post-scales the matrix by zoomLevel about `mid`, then keeps the session anchored.
     * Out-of-range results fall back to savedMatrix, and clampZoom then writes the limit, so a
     * step from 3.8 by 1.2 (4.56) ends at exactly 4.0.
     */
    @SuppressWarnings("javadoc")
    public void scale(double zoomLevel) {
        matrix.getValues(matBuf);
        // save the previous offset
        float prevXdist = matBuf[Matrix.MTRANS_X];
        float prevYdist = matBuf[Matrix.MTRANS_Y];
        // Pivoting about `mid` keeps the point between the fingers fixed on screen for this step.
        matrix.postScale((float) zoomLevel, (float) zoomLevel, mid.x, mid.y);
        matrix.getValues(matBuf);
        float yDist = matBuf[Matrix.MTRANS_Y];
        float xDist = matBuf[Matrix.MTRANS_X];
        float zoomThen = matBuf[Matrix.MSCALE_X];
        float sh = activity.getSessionHeight() * zoomThen;
        float sw = activity.getSessionWidth() * zoomThen;
        // clamp zoom
        if (zoomThen > MAX_ZOOM || zoomThen < minZoom()) {
            matrix.set(savedMatrix);
        } else {
            // zoomed motion
            if (xDist > 0) {
                mid.x = 0;
            } else if (xDist < prevXdist) {
                if ((xDist + sw) < STOPZ) {
                    mid.x = prevXdist;
                }
            }
            // The same rules apply vertically, using the top edge and the scaled bottom edge.
            if (yDist > 0) {
                mid.y = 0;
            } else if (yDist < prevYdist) { // scrolling down
                if ((yDist + sh) < STOPZ) {
                    mid.y = prevYdist;
                }
            }
            // redo the zoom around the adjusted midpoint
            if (mid.x == 0 || mid.y == 0) {
                matrix.set(savedMatrix);
                matrix.postScale((float) zoomLevel, (float) zoomLevel,
                        mid.x, mid.y);
            }
        }
        // xDist and yDist here are the offsets from the first post-scale, not from any redo.
        clampZoom(matrix, xDist, yDist, zoomThen, sw, sh, STOPZ, STOPZ);
    }

    /**
     * Writes the scale limit when zoomThen is out of range, and sets any non-negative offset to 0
     * so the session's left or top edge stays at the view edge. Afterwards the zoom buttons are
     * refreshed.
     */
    @SuppressWarnings("javadoc")
    private void clampZoom(Matrix thatMatrix, float xDist, float yDist, float zoomThen, float sw, float sh,
                           final float rRight, final float bRight) {
        thatMatrix.getValues(matBuf);
        if (zoomThen > MAX_ZOOM) {
            matBuf[Matrix.MSCALE_X] = (float) MAX_ZOOM;
            matBuf[Matrix.MSCALE_Y] = (float) MAX_ZOOM;
        } else if (zoomThen < minZoom()) {
            matBuf[Matrix.MSCALE_X] = (float) minZoom();
            matBuf[Matrix.MSCALE_Y] = (float) minZoom();
        }
        if (xDist >= 0)
            matBuf[Matrix.MTRANS_X] = 0;
        if (yDist >= 0)
            matBuf[Matrix.MTRANS_Y] = 0;
        thatMatrix.setValues(matBuf);
        checkZoomButtons();
    }

    /**
     * Zooms by a relative factor about the session centre mapped into view space; for example,
     * 0.25 means 25% larger. The factor is first shrunk so the result lands exactly on the limit.
     */
    public void zoom(double zoomFactor) {
        double zm = zoomFactor;
        float[] pts = {activity.getSessionWidth() / 2.0f, activity.getSessionHeight() / 2.0f};
        matrix.mapPoints(pts);
        mid.x = pts[0];
        mid.y = pts[1];
        // The test (1 + zoomFactor) > 1 is the same as zoomFactor > 0.
        if ((1 + zoomFactor) > 1) {
            // zooming in
            if ((getScale() * (1 + zoomFactor)) > MAX_ZOOM)
                zm = ((MAX_ZOOM / getScale()) - 1);
        } else { // zooming out
            if ((getScale() * (1 + zoomFactor)) < minZoom())
                zm = ((minZoom() / getScale()) - 1);
        }
        scale(1 + zm);
        // matBuf holds the final matrix here, because scale ends with checkZoomButtons, whose
        // getScale call refills it.
        double yDist = matBuf[Matrix.MTRANS_Y];
        double xDist = matBuf[Matrix.MTRANS_X];
        double sh = activity.getSessionHeight() * getScale();
        double sw = activity.getSessionWidth() * getScale();
        // If too little of the session would remain visible at the right or bottom, it is shifted
        // back to show STOPZ + 2 px. For example, sw 1000 with xDist -800 gives 200 <= 255, so
        // xDist becomes -743.
        if ((xDist + sw) <= STOPZ)
            xDist = (STOPZ - sw) + 2;
        if ((yDist + sh) <= STOPZ)
            yDist = (STOPZ - sh) + 2;
        setTranslate(xDist, yDist);
        checkZoomButtons();
    }

    @SuppressWarnings("javadoc")
    public void quickZoom() {
        // Only enqueues a fit while rendering. The ZoomFitter constructor runs here on the
        // caller's thread and reads the matrix and flips zoomToDim at once; the worker later runs
        // the animation.
        if (activity == null || !activity.isFinishing()) {
            if (activity.rendering) {
                LogWrapper.i("quickZoom");
                ZoomFitter zf = new ZoomFitter();
                synchronized (queue) {
                    queue.add(zf);
                    queue.notify();
                }
            }
        }
    }

    /**
     * Allows for float error; for example, a scale of 3.9995 leaves 0.0005 < 0.001, so zoom-in is
     * off.
     */
    public boolean canZoomIn() {
        return MAX_ZOOM - getScale() > EPSILON;
    }

    /**
     * The lower limit follows the current orientation through minZoom().
     */
    public boolean canZoomOut() {
        return getScale() - minZoom() > EPSILON;
    }

    /**
     * Sets absolute offsets with no clamping. zoom and ZoomFitter use it to place the view
     * exactly.
     */
    public void setTranslate(double xDist, double yDist) {
        matrix.getValues(matBuf);
        matBuf[Matrix.MTRANS_X] = (float) xDist;
        matBuf[Matrix.MTRANS_Y] = (float) yDist;
        matrix.setValues(matBuf);
    }

    /**
     * Pans by a delta after limiting it against the session edges, then enforces the final offset
     * bounds in clampTranslate.
     */
    public void translate(float xDist, float yDist) {
        matrix.getValues(matBuf);
        float zoomScale = matBuf[Matrix.MSCALE_X];
        float xOffset = matBuf[Matrix.MTRANS_X];
        float yOffset = matBuf[Matrix.MTRANS_Y];
        float vw = activity.getSessionWidth();
        float vh = activity.getSessionHeight();
        float rPad = activity.getrPadding();
        float tPad = activity.gettPadding();
        vw *= zoomScale;
        vh *= zoomScale;
        // A leftward move is dropped if it would bring the scaled right edge plus right padding
        // inside the content width. A rightward move that would leave a positive x offset is
        // dropped entirely, not shortened; for example, offset -5 with a move of +8 stays at -5.
        float lx = xOffset + vw + xDist + rPad;
        if ((lx < getContentWidth()) && (xDist < 0)) {
            xDist = 0;
        } else {
            if (xOffset + xDist > 0) {
                xDist = 0;
            }
        }
        // An upward move is dropped if less than 130 px of the scaled session bottom would remain.
        // A downward move is shortened so the offset stops at the top padding; for example, offset
        // -20, padding 10 and move 50 become a move of 30, ending at 10.
        if ((yOffset + yDist + vh < 130f) && (yDist < 0)) {
            yDist = 0;
        } else {
            if (yOffset + yDist >= tPad) {
                yDist = tPad - yOffset;
            }
        }

        matrix.postTranslate(xDist, yDist);
        // Final guard: the x offset is at most 0 and the y offset is at most the top padding.
        clampTranslate(matrix);
    }

    private void clampTranslate(Matrix thatMatrix) {
        thatMatrix.getValues(matBuf);
        if (matBuf[Matrix.MTRANS_X] > 0)
            matBuf[Matrix.MTRANS_X] = 0;
        if (matBuf[Matrix.MTRANS_Y] > activity.gettPadding())
            matBuf[Matrix.MTRANS_Y] = activity.gettPadding();
        thatMatrix.setValues(matBuf);
    }

    private boolean isPortrait() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Turns a still finger into a drag, but not for pen events or during a pinch. needFirstDown
     * defers the button-down to the first move, and an up with no movement also becomes a right
     * click in onTouchEvent.
     */
    public void onLongPress(MotionEvent e) {
        isTapSoundEnabled = true;
        if (!WrapMotionEvent.wrap(e).isPenEvent() && !pinchZoomOrScroll) {
            dragOrRightClick = true;
            needFirstDown = true;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
    }

    /**
     * Panning happens in onTouchEvent. This callback only cancels a pending hide and, on the first
     * scroll of a gesture, fades in the zoom bar when ANDROID_DEVICE_TYPE is not 0.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        if (!pinchZoomOrScroll) {
            if (newScrollEvent) {
                activity.getHandler().removeCallbacks(activity.clearZoomControls);
                if (Conf.ANDROID_DEVICE_TYPE != 0 && activity.getZoomBar().getVisibility() == View.GONE) {
                    activity.getZoomBar().startAnimation(AnimationUtils.loadAnimation(
                            activity.getApplicationContext(),
                            android.R.anim.fade_in));
                    activity.getZoomBar().setVisibility(View.VISIBLE);
                }
                newScrollEvent = false;
            }
        }
        return true;
    }

    public boolean onSingleTapUp(MotionEvent e) {
        LogWrapper.i("onSingleTapUp");
        // The tap that ends a three-finger press is swallowed.
        if (isTripplet) {
            isTripplet = false;
        } else {
            int currX = (int) e.getX();
            int currY = (int) e.getY();
            // A second tap within 500 ms and within SPACE_FUZZ of the reference tap is sent at the
            // reference point, so both clicks land on one spot. For example, (100,100) and then
            // (110,95) 300 ms later, with a fuzz of 27, gives two clicks at (100,100). The
            // reference is not updated here, so a third quick tap snaps as well.
            if ((e.getEventTime() - lastTouchEvent) < 500
                    && Math.abs(Math.abs(lastX) - Math.abs(currX)) < SPACE_FUZZ
                    && Math.abs(Math.abs(lastY) - Math.abs(currY)) < SPACE_FUZZ) {
                sendMotion(0, lastX, lastY);
                sendMotion(1, lastX, lastY);
            } else {
                sendMotion(0, currX, currY);
                sendMotion(1, currX, currY);
                lastX = currX;
                lastY = currY;
                lastTouchEvent = e.getEventTime();
                lastKnownX = lastX;
                lastKnownY = lastY;
            }
        }
        return true;
    }

    /**
     * Returning true lets the detector keep delivering scroll, fling and long-press events for
     * this gesture.
     */
    public boolean onDown(MotionEvent e) {
        lastKnownX = (int) e.getX();
        lastKnownY = (int) e.getY();
        return true;
    }

    public void onShowPress(MotionEvent e) {
        //not used
    }

    /**
     * Ignored unless rendering and outside a touch guard. Distance is velocity * 0.18; for
     * example, 2000 px/s gives 360 px, or 12 px per step over 30 slices.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        if (activity.rendering && !touchGuard) {
            final int distX = (int) (velocityX * Flinger.FLINGYNESS);
            final int distY = (int) (velocityY * Flinger.FLINGYNESS);
            Flinger flinger = new Flinger(SURFACE_FLINGER_DURATION, distX, distY);
            synchronized (queue) {
                queue.add(flinger);
                queue.notify();
            }
        }
        return true;
    }

    /* =================== flinging handler (fling action) ================= */
    class Flinger extends Thread implements Runnable {
        protected static final float FLINGER_DECAY = 0.98f;
        public static final float FLINGYNESS = 0.18f;
        private Object lock;
        private volatile boolean stepDone;
        private final int THIRTIETH_OF_SECOND = 33;
        private long duration;
        private float dx, dy;
        private int numSlices;
        private long time;
        private long sliceTime;
        private long nextTime;
        private long elapsed;
        private Runnable callback;
        private final Doit doit = new Doit();

        private class Doit implements Runnable {
            private Doit() {
                // Field initializers run in order, so this sets lock before the Flinger
                // constructor body runs. Each Flinger gets its own lock object.
                lock = new Object();
            }

            /**
             * Runs on the UI thread: pans by the current step, which translate may limit, shrinks
             * the step by 2%, and wakes the fling thread.
             */
            public void run() {
                translate(dx, dy);
                dx *= FLINGER_DECAY;
                dy *= FLINGER_DECAY;
                savedMatrix.set(matrix);
                invalidate();
                unlock();
            }
        }

        /**
         * stepDone is set under the lock, and the waiter checks it before waiting, so a step that
         * finishes before the wait is not missed.
         */
        public void unlock() {
            synchronized (lock) {
                stepDone = true;
                lock.notify();
            }
        }

        /**
         * The per-slice step is the total distance divided by the slice count; for example, 360 /
         * 30 = 12 px.
         */
        public Flinger(long duration, int dX, int dY) {
            super("Flinger-" + duration + "-[" + dX + "," + dY + "]");
            this.duration = duration;
            this.numSlices = (int) (duration / THIRTIETH_OF_SECOND);
            this.dx = (float) dX / numSlices;
            this.dy = (float) dY / numSlices;
        }

        public Flinger(long duration, int dX, int dY, Runnable callback) {
            this(duration, dX, dY);
            this.callback = callback;
        }

        /**
         * Stops when flinging is cleared, the measured time passes the duration, or the step falls
         * to 5 px or less. A 12 px step would need about 44 decays to fall that low, so the 1000
         * ms limit usually ends it first.
         */
        public void run() {
            time = System.currentTimeMillis();
            sliceTime = 0;
            elapsed = 0;
            flinging = true;
            while (flinging && ((duration - elapsed) > 0) && (FloatMath.sqrt(dx * dx + dy * dy) > 5)) {
                stepDone = false;
                activity.getHandler().post(doit);
                synchronized (lock) {
                    try {
                        if (!stepDone)
                            lock.wait(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                // Elapsed time grows by the real slice length, and slices shorter than 33 ms are
                // topped up by sleeping.
                nextTime = System.currentTimeMillis();
                sliceTime = nextTime - time;
                elapsed += sliceTime;
                try {
                    if (sliceTime < THIRTIETH_OF_SECOND)
                        sleep(THIRTIETH_OF_SECOND - sliceTime);
                } catch (InterruptedException ignored) {
                }
                time = nextTime;
            }
            // Clears the shared flag and runs any callback on this fling thread.
            flinging = false;
            if (callback != null) {
                callback.run();
            }
        }
    }

    /* =================== zoom fitter handler (scale action) ================= */
    public class ZoomFitter extends Thread implements Runnable {
        private final long THIRTIETH_OF_SECOND = 33;
        private final long duration = 500;
        private final int steps = 15;
        private Object lock = new Object();
        private volatile boolean stepDone;

        private Runnable doIt;
        private double deltaZ;
        private double deltaX;
        private double deltaY;
        private long time;
        private long sliceTime;
        private long nextTime;
        private long elapsed;
        private int count;

        private double scaleFrom;
        private double scaleTo;
        private double xDist;
        private double yDist;
        private double scale;

        public void unlock() {
            synchronized (lock) {
                stepDone = true;
                lock.notify();
            }
        }

        /* compute the zoom target and step sizes */
        public ZoomFitter() {
            // Runs on the caller's thread. In portrait, SMALLEST fits the width and LARGEST the
            // height; landscape swaps them. Each choice flips zoomToDim, and for example a content
            // width of 720 with a session width of 1440 gives scaleTo 0.5.
            super("ZoomFitter");
            savedMatrix.set(matrix);
            matrix.getValues(matBuf);
            scale = matBuf[Matrix.MSCALE_X];
            xDist = matBuf[Matrix.MTRANS_X];
            yDist = matBuf[Matrix.MTRANS_Y];
            if (!isLandscape()) {
                if (zoomToDim == ZoomToDimension.SMALLEST) {
                    scaleTo = ((double) getContentWidth() / activity.getSessionWidth());
                    zoomToDim = ZoomToDimension.LARGEST;
                } else {
                    scaleTo = ((double) getContentHeight() / activity.getSessionHeight());
                    zoomToDim = ZoomToDimension.SMALLEST;
                }
            } else {
                if (zoomToDim == ZoomToDimension.SMALLEST) {
                    scaleTo = ((double) getContentHeight() / activity.getSessionHeight());
                    zoomToDim = ZoomToDimension.LARGEST;
                } else {
                    scaleTo = ((double) getContentWidth() / activity.getSessionWidth());
                    zoomToDim = ZoomToDimension.SMALLEST;
                }
            }

            // Per-step sizes; for example, scale 1.0 to 0.5 gives deltaZ ≈ -0.033, and an offset
            // of -300 gives deltaX -20, so each step moves it 20 closer to 0.
            deltaZ = (scaleTo - scale) / steps;
            deltaX = xDist / steps;
            deltaY = yDist / steps;
            scaleFrom = scale;

            time = System.currentTimeMillis();

            elapsed = 0;

            // Runs on the UI thread: pins the pivot to the origin and applies the current
            // scaleFrom and offsets absolutely.
            doIt = new Runnable() {
                public void run() {
                    // the 0,0 is the upper left corner
                    PointF mid = SessionDrawingView.this.mid;
                    SessionDrawingView.this.mid.y = 0f;
                    mid.x = 0f;
                    setScale(scaleFrom);
                    setTranslate(xDist, yDist);
                    savedMatrix.set(matrix);
                    invalidate();
                    unlock();
                }
            };
        }

        @SuppressWarnings("javadoc")
        public void run() {
            sliceTime = 0;
            count = 0;
            // Ends after 500 ms, once scaleFrom passes or reaches within EPSILON of the target, or
            // after 15 steps. The first posted step reapplies the starting scale.
            while (((duration - elapsed) > 0)
                    && (scale < scaleTo ? scaleFrom < scaleTo
                    : scaleFrom > scaleTo) && (Math.abs(scaleFrom - scaleTo) > EPSILON) && count < steps) {
                stepDone = false;
                activity.getHandler().post(doIt);
                synchronized (lock) {
                    try {
                        if (!stepDone)
                            lock.wait(1000);
                    } catch (InterruptedException ignored) {
                    }
                }
                nextTime = System.currentTimeMillis();
                sliceTime = nextTime - time;
                elapsed += sliceTime;
                try {
                    if (sliceTime < THIRTIETH_OF_SECOND)
                        sleep(THIRTIETH_OF_SECOND - sliceTime);
                } catch (InterruptedException ignored) {
                }
                time = nextTime;
                scaleFrom += deltaZ;
                xDist -= deltaX;
                yDist -= deltaY;
                count += 1;
            }
            // The final state is the exact target scale with a zero offset. It is posted before
            // the button refresh, so the buttons see the final scale.
            scaleFrom = scaleTo;
            yDist = 0;
            xDist = 0;
            activity.getHandler().post(doIt);
            activity.getHandler().post(new Runnable() {
                public void run() {
                    checkZoomButtons();
                }
            });
        }
    }

    /**
     * Updates are posted to the UI thread. At MAX_ZOOM
     * only zoom-in is turned off and zoom-out is left as it is; at the minimum only zoom-out is
     * turned off.
     */
    public void checkZoomButtons() {
        if (!canZoomIn()) {
            activity.getHandler().post(enableZoomIn);
        } else {
            if (!canZoomOut()) {
                activity.getHandler().post(canNotZoomOut);
            } else {
                // When both directions are possible, both buttons are re-enabled, undoing any
                // earlier disable.
                activity.getHandler().post(canZoomInOrOut);
            }
        }
    }

    /* =========================== queue worker =========================== */
    public class QueueWorker extends Thread implements Runnable {
        private boolean qwork = true;

        public QueueWorker() {
            super("QueueWorker");
        }

        /**
         * Starts queued threads one at a time in list order. Each is started and not waited for,
         * so a new fling can begin while an older one is still running.
         */
        public void run() {
            Thread w;
            while (qwork) {
                synchronized (queue) {
                    if (queue.isEmpty()) {
                        try {
                            // An interrupt from halt wakes this wait, and the loop then checks
                            // qwork.
                            queue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    if (!queue.isEmpty()) {
                        w = queue.remove(0);
                        w.start();
                    }
                }
                System.gc();
            }
        }

        /**
         * Drops threads not yet started; threads already started keep running.
         */
        public void halt() {
            qwork = false;
            queue.clear();
            interrupt();
        }
    }

    /**
     * Same as quickZoom, which alternates between the two fits.
     */
    public void zoomOutFull() {
        quickZoom();
    }

    /**
     * Returns the screen size stored by ViewUtilities, not this view's own measured size.
     */
    public int getContentWidth() {
        return ViewUtilities.getScreenWidth(activity);
    }

    public int getContentHeight() {
        return ViewUtilities.getScreenHeight(activity);
    }

    /**
     * Returns a new PointF snapshot of the current pan offset.
     */
    public PointF getOffset() {
        matrix.getValues(matBuf);
        return new PointF(matBuf[Matrix.MTRANS_X], matBuf[Matrix.MTRANS_Y]);
    }

    /**
     * Recomputed on every call: landscape fits the height and portrait fits the width. For
     * example, a portrait content width of 720 and a session width of 1440 give 0.5. It also
     * overwrites the MIN_ZOOM field.
     */
    public double minZoom() {
        if (isLandscape()) {
            MIN_ZOOM = ((double) getContentHeight() / activity.getSessionHeight());
        } else {
            MIN_ZOOM = ((double) getContentWidth() / activity.getSessionWidth());
        }
        return MIN_ZOOM;
    }

    public boolean isLandscape() {
        return this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Maps a view position to session coordinates and sends it as a touch.
     *
     * @param action The touch action.
     * @param x      The view x.
     * @param y      The view y.
     */
    public void sendMotion(int action, int x, int y) {
        ptBuf[0] = x;
        ptBuf[1] = y;
        // Inverting the current matrix maps a view point into session space. At scale 2 with
        // offset (-100,0), view point (300,50) becomes session point (200,25).
        matrix.invert(inverse);
        inverse.mapPoints(ptBuf);
        activity.processTouch(action, (int) ptBuf[0],
                (int) ptBuf[1], swapMouseButtons);
    }

    public void updateBorderPadding() {
    }

    /**
     * Binding only happens on isCius devices, the only ones where the constructor created
     * mConnection.
     */
    @SuppressWarnings("javadoc")
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Bind the service on start of this activity
        if (DeviceUtils.isCius()) {
            getContext().bindService(new Intent(IMouseInputService.class.getName()), mConnection,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @SuppressWarnings("javadoc")
    @Override
    protected void onDetachedFromWindow() {
        // Unbind to the service
        if (DeviceUtils.isCius()) {
            // The listener is unregistered while the service is still bound, then the binding is
            // released.
            unregisterMouseInputListener();
            getContext().unbindService(mConnection);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Builds the connection, which registers the listener once the service connects, and the
     * listener, which turns each reported event into a right click at the matching view position.
     */
    private void setupRightMouseClickService() {
        // -----For Right Mouse Service /
        mConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Bind to the IRemoteService interface
                mCiscoService = IMouseInputService.Stub.asInterface(service);
                registerMouseInputListener();
            }

            public void onServiceDisconnected(ComponentName className) {
                unregisterMouseInputListener();
                mCiscoService = null;
            }

        };

        // Create the callback that will be invoked from clients.
        mMouseInputListener = new IMouseInputListener.Stub() {
            // Called by the service through the binder interface. It uses postInvalidate because
            // it is not assumed to run on the UI thread.
            public void OnMouseEvent(MotionEvent event) {
                // Reject the onMouseEvent if current window is invisible.
                int currentVisibility = getWindowVisibility();
                // Events are dropped while the window is not visible.
                if (currentVisibility == VISIBLE) {
                    final float x2, y2;
                    final int arr[] = new int[2];
                    final float fX = event.getX();
                    final float fY = event.getY();
                    getLocationOnScreen(arr);
                    // Screen coordinates become view coordinates by subtracting the view's screen
                    // position; for example, (500,300) with the view at (0,75) gives (500,225).
                    x2 = fX - arr[0];
                    y2 = fY - arr[1];

                    SessionDrawingView.this.sendMotion(3, (int) x2, (int) y2);
                    SessionDrawingView.this.postInvalidate();
                }
            }
        };
    }

    void registerMouseInputListener() {
        // This does nothing until the service has connected and set mCiscoService.
        if (mCiscoService != null) {
            try {
                mCiscoService.registerMouseRightButtonListener(mMouseInputListener);
            } catch (RemoteException e) {
                LogWrapper.v("Registering MouseInputListener");
            }
        }
    }

    void unregisterMouseInputListener() {
        if (mCiscoService != null) {
            try {
                mCiscoService.unregisterMouseRightButtonListener(mMouseInputListener);
            } catch (RemoteException e) {
                // Nothing needs to do here.
            }
        }
    }

    /**
     * Resets the input type of the stored editor attributes.
     */
    public void resetIME() {
        // Before the first input connection mOutAttrs is null, and the resulting exception is
        // swallowed.
        try {
            if (mIWnn)
                mOutAttrs.inputType = InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PHONETIC |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE;
            else
                mOutAttrs.inputType = EditorInfo.TYPE_NULL;
        } catch (Exception ignore) {
        }
    }

    /**
     * Holds touchGuard true for a fixed time. The flag is set in the constructor, on the creating
     * thread, so the guard is active before the worker starts the thread. With overlapping guards,
     * the first to finish clears the flag.
     */
    class TouchGuard extends Thread implements Runnable {
        private long duration;

        public TouchGuard(long sleep) {
            super("TouchGuard-" + sleep);
            duration = sleep;
            touchGuard = true;
        }

        public void run() {
            try {
                sleep(duration);
            } catch (InterruptedException ignore) {
            }
            touchGuard = false;
        }
    }

    /**
     * Handles back before the input method sees it. On SDKs after GINGERBREAD, a back key whose
     * device source mask equals the value checked is treated as a hardware right button. Other
     * back keys go to the keyboard manager first.
     */
    @SuppressWarnings("javadoc")
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        boolean processed;
        LogWrapper.i("dispatchKeyEventPreIme " + event.toString());
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
                LogWrapper.i("right click source id: " + event.getSource());
                InputDevice device = event.getDevice();
                if (device != null) {
                    LogWrapper.i("device sources " + device.getSources());
                    // The down sends action 3 once per press at the last known pointer and is
                    // consumed. The up only clears the flag and continues into the back handling
                    // below.
                    if (event.getDevice().getSources() == 0x00002002 && event.getAction() == KeyEvent.ACTION_DOWN) {
                        LogWrapper.i("Right mouse clicked");
                        if(hwRightMouseBtnDn == false){
                            sendMotion(3, lastKnownX, lastKnownY);
                            hwRightMouseBtnDn = true;
                        }
                        return true;
                    } else if (event.getDevice().getSources() == 0x00002002 && event.getAction() == KeyEvent.ACTION_UP) {
                        LogWrapper.i("Right mouse unclicked");
                        hwRightMouseBtnDn = false;
                    }
                }

            }
            // Try to let the activity exit before platform back does.
            activity.softKeyboardUp = false;
            // If the keyboard manager consumes back, IME detection is cleared. Otherwise the
            // platform handles it.
            if (activity.keyboardManager.backEvent()) {
                activity.setImeDetected(false);
                processed = true;
            } else {
                processed = super.dispatchKeyEventPreIme(event);
            }
        } else {
            processed = super.dispatchKeyEventPreIme(event);
        }
        return processed;
    }

    /**
     * Sends key releases. The built-in keyboard gets the event first. Keys with no character are
     * released by function-key kind or matched against the stored Ctrl/Alt key codes, and keys
     * with a character release their raw scan code.
     */
    @SuppressWarnings("javadoc")
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        LogWrapper.i("onKeyUp " + event.toString());
        boolean rval = true;
        boolean doHandled = true;

        /* Send first to built in keyboard handler */
        if (BuiltInKeyboard.isEventFrom(event) && handleBuiltInKey(keyCode, event)) {
            // It was handled by the built in keyboard handler
            return rval;
        }

        WrappedKeyEvent wrEvent = WrappedKeyEvent.wrap(event);
        int scanCode = event.getScanCode();
        if (event.getUnicodeChar() == 0) { // null key character
            if (FUNKEY_SCANCODES.isA(scanCode)) {
                FUNKEY_SCANCODES fn = FUNKEY_SCANCODES.forCode(scanCode);

                switch (fn) {
                    case DEL:
                        if (wrEvent.isCtrlPressed() && wrEvent.isAltPressed()) {
                            // Each code in ctrlAltDel is pressed in order and pushed, then the
                            // codes are released in reverse; for example, A, B, C go down as A, B,
                            // C and up as C, B, A.
                            Stack<ScanCode> reverseCodes = new Stack<>();
                            List<ScanCode> codeSpec = Arrays.asList(ctrlAltDel);
                            for (ScanCode thatCode : codeSpec) {
                                activity.handleScancode(0,
                                        reverseCodes.push(thatCode).getScanCode());
                            }
                            while (!reverseCodes.isEmpty()) {
                                activity.handleScancode(1,
                                        reverseCodes.pop().getScanCode());
                            }
                            return rval; // CTRL-ALT-DEL
                        }
                        // DEL without both modifiers, and PGU, fall to the check below: false for
                        // known key codes, and the platform handler for KEYCODE_UNKNOWN.
                        break;
                    case PGU:
                        break;
                    case CAMENU:
                    case AMENU:
                        return super.onKeyUp(keyCode, event);
                    case ABACK:
                        if (keyCode == KeyEvent.KEYCODE_MENU)
                            return super.onKeyUp(keyCode, event);
                        activity.handleScancode(1, scanCode);
                        return rval;
                    // For any key other than menu, NOP falls through to default and sends the
                    // release.
                    case NOP:
                        if (keyCode == KeyEvent.KEYCODE_MENU)
                            return super.onKeyUp(KeyEvent.KEYCODE_MENU, event);
                    default:
                        activity.handleScancode(1, scanCode);
                        return rval;
                }
                if (keyCode != KeyEvent.KEYCODE_UNKNOWN)
                    return false;
            } else {
                /* if metaState for CTRL or ALT is still down, send scan code*/
                if (keyCode == whichCtrl){
                    if (scanCode == 29) {
                        activity.set_L_CtrlKey(false);
                    } else {
                        if (scanCode == 97) {
                            activity.set_L_CtrlKey(false);
                        } else {
                            return false;
                        }
                    }
                    // The release is sent with the scan code that came in, 29 or 97.
                    activity.handleScancode(1, scanCode);
                    whichCtrl = 0;
                    doHandled = false;
                } else if (keyCode == whichAlt){
                    // Any alt other than scan code 56 clears both alt flags. The release sent is
                    // 56, or 100 when right Alt itself is released.
                    if (scanCode == 56) {
                        activity.set_L_AltKey(false);
                    } else {
                        activity.set_R_AltKey(false);
                        activity.set_L_AltKey(false);
                    }
                    activity.handleScancode(1, scanCode == 100 ? 100 : 56);
                    whichAlt = 0;
                    doHandled = false;
                } else{
                    /* return control back for a secondary attempt at character mapping */
                    Log.e("PocketCloud", FUNKEY_SCANCODES.NOP.toString());
                }
            }
        } else {
            LogWrapper.i("sent up " + scanCode);
            // For a VNC session, a Tab key up first sends a press of scan code 15 and then the
            // release of the event's scan code.
            if (activity instanceof VncSessionActivity) {
                if (keyCode == KeyEvent.KEYCODE_TAB) {
                    activity.handleScancode(0, 15);
                }
            }
            activity.handleScancode(1, scanCode);
            doHandled = false;
        }
        if (doHandled)
            rval = super.onKeyUp(keyCode, event);

        return rval;
    }

    /**
     * Sends key presses. The order is: built-in keyboard, back handling, Ctrl/Alt combinations and
     * function keys for keys with no character, then VNC keysyms or mapped scan codes and
     * characters for everything else.
     */
    @SuppressWarnings("javadoc")
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        LogWrapper.i("onKeyDown:" + event.toString());
        boolean rval = true;

        /* Identify and pass on the event rather then attempt to process it */
        if (BuiltInKeyboard.isEventFrom(event) && handleBuiltInKey(keyCode, event)) {
            // It was handled by the built in keyboard handler
            return rval;
        }

        int scanCode = event.getScanCode();
        int uniCode = event.getUnicodeChar();

        FUNKEY_SCANCODES fnk = FUNKEY_SCANCODES.forCode(scanCode);
        String keyName = fnk.getName();
        WrappedKeyEvent wrEvent = WrappedKeyEvent.wrap(event);
        LogWrapper.i(event.toString() + " " + keyName + " "
                + "UnicodeChar: " + uniCode + " "
                + "is ctrl " + wrEvent.isCtrlPressed() + " "
                + "is alt " + wrEvent.isAltPressed() + " "
                + "deviceId " + event.getDeviceId());
        // Back, or a back function key that is not menu, goes first to the keyboard manager, then
        // to the activity's back handling. The platform only gets it while the session is
        // disconnecting.
        if ((fnk == FUNKEY_SCANCODES.ABACK && keyCode != KeyEvent.KEYCODE_MENU) || keyCode == KeyEvent.KEYCODE_BACK) {
            LogWrapper.i("back buttoned, hiding keyboards");
            if (activity.keyboardManager.backEvent()) {
                return true;
            }
            if (!activity.isDisconnecting()) {
                activity.userBackButtoned();
                return true;
            } else
                return super.onKeyDown(keyCode, event);
        }
        /* Processing Unicode encounters first */
        if (uniCode == 0) { // null key character
            // With Ctrl and Alt both down, only DEL sends a press, and every such key is consumed.
            // onKeyUp sends the rest of the sequence.
            if (wrEvent.isCtrlPressed() && wrEvent.isAltPressed()) {
                switch (FUNKEY_SCANCODES.forCode(scanCode)) {
                    case DEL:
                        activity.handleScancode(0, scanCode);
                        break;
                    default:
                        break;
                }
                return rval;
            } else if (wrEvent.isCtrlPressed()) {
                // right / left ctrl
                whichCtrl = keyCode;
                switch (CTRL_ALT_SCANCODES.forCode(scanCode)) {
                    case CTRLL:
                        activity.set_L_CtrlKey(true);
                        activity.handleScancode(0, scanCode);
                        return rval;
                    case CTRLR:
                        activity.set_L_CtrlKey(true);
                        activity.handleScancode(0, scanCode);
                        return rval;
                    default:
                        activity.handleScancode(0, scanCode);
                        return rval; // CTRL-*
                }
            } else if (wrEvent.isAltPressed()) {
                // right / left alt
                whichAlt = keyCode;
                switch (CTRL_ALT_SCANCODES.forCode(scanCode)) {
                    case ALTL:
                        activity.set_L_AltKey(true);
                        activity.handleScancode(0, scanCode);
                        return rval;
                    case ALTR:
                        activity.set_L_AltKey(true);
                        activity.set_R_AltKey(true);
                        activity.handleScancode(0, scanCode);
                        return rval;
                    default:
                        return false; // ALT-*
                }
            }
            else if (FUNKEY_SCANCODES.isA(scanCode)) {
                FUNKEY_SCANCODES fn = FUNKEY_SCANCODES.forCode(scanCode);
                // false when the key goes on to the character handling below
                boolean sendFunKey = true;
                switch (fn) {
                    case PGU:
                    case CAMENU:
                    case AMENU:
                    case ATRSTAB:
                        // Under these kinds, DPAD_UP sends a press of scan code 15. Otherwise the
                        // key goes to the platform while the Windows keyboard view is visible, or
                        // on to character handling.
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            activity.handleScancode(0, 15);
                            return rval;
                        }
                        if (activity.getWinKeyboardView().getVisibility() == View.VISIBLE)
                            return super.onKeyDown(keyCode, event);
                        sendFunKey = false;
                        break;
                    case ABACK:
                        if (keyCode == KeyEvent.KEYCODE_MENU)
                            return false;
                        sendFunKey = false;
                        break;
                    case NOP:
                        if (keyCode == KeyEvent.KEYCODE_MENU)
                            return super.onKeyDown(KeyEvent.KEYCODE_MENU, event);
                        break;
                    // Mouse-wheel keys send nothing here and go on to character handling.
                    case MOUSEW:
                        switch (SCROLL_WHEEL_KEYCODES.getDirectionFor(keyCode)) {
                            default:
                                break;
                        }
                        sendFunKey = false;
                        break;
                    // Windows keys send handleMetaKey(0) and then handleMetaKey(1) immediately,
                    // and are consumed.
                    case WINL:
                    case WINR:
                        activity.handleMetaKey(0);
                        activity.handleMetaKey(1);
                        return rval;
                    // Returning false leaves volume keys to the platform.
                    case VOLU:
                    case VOLD:
                        return false;
                    case ATRTAB:
                        // One device model below GINGERBREAD_MR1 sends scan code 15 for DPAD_DOWN,
                        // and its raw scan code for other keys of this kind. Elsewhere, only
                        // DPAD_DOWN is sent here, using its mapped scan code.
                        if (Build.MODEL.equals("MB860") && Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                activity.handleScancode(0, 15);
                                return rval;
                            }
                            activity.handleScancode(0, scanCode);
                            return rval;
                        }
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            int tmpScanCode = KeyboardUtils.keyCodeToScanCode(keyCode);
                            if (tmpScanCode != 0)
                                scanCode = tmpScanCode;
                            activity.handleScancode(0, scanCode);
                            return rval;
                        }
                        break;
                    default:
                        break;
                }
                // A scan code mapped from the key code wins over the raw scan code when it is
                // nonzero.
                if (sendFunKey) {
                    int tmpScanCode = KeyboardUtils.keyCodeToScanCode(keyCode);
                    if (tmpScanCode != 0)
                        scanCode = tmpScanCode;
                    activity.handleScancode(0, scanCode);
                    return rval;
                }
            }
        }
        /* Send a Unicode key if we can't process as above */
        if (activity instanceof VncSessionActivity
                && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_MENU) {
            // A VNC session gets a keysym, converted from the Unicode character or, when there is
            // none, from the key code.
            LogWrapper.v("VNC keyCode " + keyCode);
            if (0 != event.getUnicodeChar())
                activity.processUnicode(0, VncUtilities.unicodeToVncKey(event.getUnicodeChar()));
            else
                activity.processUnicode(0, VncUtilities.keyCodeToVncKey(event.getKeyCode()));
        } else {
            // Other sessions use the mapped scan code when the key code has one. Otherwise they
            // try an ASCII value from the key code, then the event's character, then the
            // activity's remap, and fall back to sending the raw Unicode.
            int tmpScanCode = KeyboardUtils.keyCodeToScanCode(keyCode);
            if (tmpScanCode != 0) {
                LogWrapper.i("tmpScanCode " + tmpScanCode
                        + " scanCode " + event.getScanCode());
                KeyboardPressed kp = new KeyboardPressed(tmpScanCode);
                kp.handleKeyPressed(activity);
            } else {
                uniCode = KeyboardUtils.keyCodeToAscii(keyCode);
                if (0 == uniCode)
                    uniCode = event.getUnicodeChar();
                KeyboardPressed kp = activity.charRemap(uniCode);
                if (null != kp) {
                    kp.handleKeyPressed(activity);
                } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
                    return super.onKeyDown(keyCode, event);
                } else
                    activity.processUnicode(0, event.getUnicodeChar());
            }
        }
        return rval;

    }

    /**
     * The built-in keyboard handler is created on first use, and its result decides whether the
     * event is consumed.
     */
    private boolean handleBuiltInKey(int keyCode, KeyEvent event) {
        LogWrapper.i("handleBuiltInKeyboard ");
        if (null == builtInKeyboard)
            builtInKeyboard = new BuiltInKeyboard(activity);
        return builtInKeyboard.handleKeyEvent(event);
    }

    @SuppressWarnings("javadoc")
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {

        LogWrapper.e(this.getClass().getName() + ": On KeyMultiple " + event.getUnicodeChar() + " getKeyCode: " + event.getKeyCode());

        // A key code of 0 carries a string, and each character is sent as a press; for example,
        // "ab" gives two calls. Otherwise the character is sent repeatCount times. Only the press
        // action 0 is sent.
        if (0 == keyCode) {
            String s = event.getCharacters();
            for (int x = 0; x < s.length(); x++) {
                activity.processUnicode(0, s.charAt(x));
            }
        } else {
            uniCode = event.getUnicodeChar();
            for (int x = 0; x < repeatCount; x++)
                activity.processUnicode(0, uniCode);
        }
        return true;
    }

    /**
     * Trackball event handler, currently reports to log
     *
     * @param event The incoming event.
     * @return True if the event was handled, false otherwise.
     */
    public boolean onTrackballEvent(MotionEvent event) {
        // Returning true consumes every trackball event, so none reach default focus handling.
        LogWrapper.i("Trackball " + event.toString());
        return true;

    }

    /**
     * Handles hover and wheel events without a touch. Cancel sends action 3, a hover move sends
     * action 2 and records the position, and any other action only records the position for later
     * right clicks.
     */
    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        WrapMotionEvent wmEvent = WrapMotionEvent.wrap(event);
        boolean handled = false;
        LogWrapper.i("generic " + event.toString());

        // The raw action is compared without masking.
        switch (wmEvent.getAction()) {
            case MotionEvent.ACTION_CANCEL:
                sendMotion(3, (int) event.getX(), (int) event.getY());
                handled = true;
                break;
            case MotionEvent.ACTION_HOVER_MOVE:
                lastKnownX = (int) event.getX();
                lastKnownY = (int) event.getY();
                sendMotion(2, (int) event.getX(), (int) event.getY());
                handled = true;
                break;
            case MotionEvent.ACTION_SCROLL:
                float vs = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                // Positive values pick direction 0 and negative values pick 1; a zero value sends
                // nothing. Scroll events are reported as unhandled.
                if (vs != 0)
                    activity.handleScroll(vs > 0 ? 0 : 1, (int) event.getX(), (int) event.getY());
                break;
            default:
                // remembering last known position for right click
                lastKnownX = (int) event.getX();
                lastKnownY = (int) event.getY();
                break;
        }
        return handled;
    }

    public void cleanup() {
        try {
            // Stops the worker. Any exception, such as from a repeated call, is ignored.
            queueWorker.halt();
        } catch (Exception ignore) {
        }
    }

    /**
     * Halts the old worker, then builds a fresh queue and worker. Threads already started keep
     * running.
     */
    public void restore() {
        cleanup();
        LogWrapper.v("Restoring queueWorker.");
        queue = new ArrayList<Thread>();
        queueWorker = new QueueWorker();
        queueWorker.start();
    }

    /**
     * disables the zoom in button
     */
    public Runnable enableZoomIn = new Runnable() {
        public void run() {
            if (activity == null || !activity.isFinishing()) {
                activity.getZoomControls().setIsZoomInEnabled(false);
                activity.getZoomControls().invalidate();
            }
        }
    };

    /**
     * disables the zoom out button
     */
    public Runnable canNotZoomOut = new Runnable() {
        public void run() {
            if (activity == null || !activity.isFinishing()) {
                activity.getZoomControls().setIsZoomOutEnabled(false);
                activity.getZoomControls().invalidate();
            }
        }
    };

    /**
     * Posted by checkZoomButtons when both directions are possible; it re-enables both buttons.
     */
    public Runnable canZoomInOrOut = new Runnable() {
        public void run() {
            if (activity == null || !activity.isFinishing()) {
                activity.getZoomControls().setIsZoomOutEnabled(true);
                activity.getZoomControls().setIsZoomInEnabled(true);
                activity.getZoomControls().invalidate();
            }
        }
    };

    /**
     * Plays the tap sound.
     */
    Runnable tapper = new Runnable() {
        // isTapSoundEnabled is checked when this runs, not when it is posted, so a later move or
        // second finger silences a queued tap.
        public void run() {
            if ((null == activity) || (!activity.isFinishing())) {
                if (isTapSoundEnabled)
                    activity.getSoundManager().playSound(1);
            }
        }
    };
    /**
     * Resets the vertical offset to 0 and re-snapshots savedMatrix so the next gesture starts from
     * it. The redraw is posted through the view's handler.
     */
    Runnable dropDownFixer = new Runnable() {
        public void run() {
            matrix.getValues(matBuf);
            matBuf[Matrix.MTRANS_Y] = (float) 0.0d;
            matrix.setValues(matBuf);
            savedMatrix.set(matrix);
            SessionDrawingView.this.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    SessionDrawingView.this.invalidate();
                }
            });
        }
    };
}
