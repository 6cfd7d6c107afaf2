/*
 * Draws a floating pointer image over the remote session view and turns touches on it into mouse
 * events sent through the remote view's sendMotion. onTouchEvent is the router: touches inside the
 * image's inner area, and every event while a gesture is active, go to the GestureDetector, whose
 * callbacks move the pointer, click on tap, and start a drag on long press. Touches on small
 * square hot boxes around the image trigger zoom, keyboard, function keyboard, right click, scroll
 * or close instead. The boolean flags are shared between onTouchEvent and onDraw, which picks one
 * bitmap from them, and ACTION_UP clears them. In compact mode a delayed runnable on the activity
 * handler puts the pointer to sleep, and any new touch on it cancels that.
 */
package com.welletro.filebrowserfull.session;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.welletro.filebrowserfull.Conf;
import com.welletro.filebrowserfull.R;
import com.welletro.filebrowserfull.helper.CommonDb;
import com.welletro.filebrowserfull.helper.LogWrapper;
import com.welletro.filebrowserfull.helper.ViewUtilities;
import com.welletro.filebrowserfull.keyboard.Scancodes;
import com.welletro.filebrowserfull.utils.DeviceUtils;

public class TouchPointerView extends View implements GestureDetector.OnGestureListener, Scancodes {

    public static final int ACTION_DOCUMENT_SCROLL = 2 + 2;

    /**
     * Minimum gap in milliseconds between hover moves sent during a gesture; a move 150 ms after
     * the last one sends nothing, one 250 ms after sends one.
     */
    private static final long MOUSEOVER_RATE = 200;
    /**
     * Delay in milliseconds between sleep() and sleepTP actually setting the sleep image.
     */
    private static final long TP_SLEEP_TIMEOUT = 3000;

    private AbstractSessionActivity activity;

    /**
     * Top-left corner of the pointer image in view coordinates; the arrow tip and every hot box
     * are offsets from this corner.
     */
    private int x;
    private int y;
    /**
     * Position of the current touch, tested against the inner area and the hot boxes.
     */
    private int currx;
    private int curry;
    /**
     * Density-scaled offsets from the image corner: ARROW is the tip where motions are sent, the
     * others are the top-left corners of the hot boxes.
     */
    private int ARROWX;
    private int ARROWY;
    private int ZOOMX;
    private int ZOOMY;
    private int CLOSEX;
    private int CLOSEY;
    private int KBDX;
    private int KBDY;
    private int SCRLLX;
    private int SCRLLY;
    private int RCLKX;
    private int RCLKY;
    private int FNKBDX;
    private int FNKBDY;
    /**
     * tpspacing is the margin of the inner drag area from the image corner; tpBox is the side
     * length of each square hot box.
     */
    private int tpspacing;
    private int tpBox;
    /**
     * Pixels a finger must travel before the first drag move is sent, and between two scroll
     * steps.
     */
    private int TP_MOVE_THRESHOLD;
    private int eventAction;
    private int ACTION_RIGHT_CLICK = 3;
    /**
     * Event time of the last hover motion sent, used with MOUSEOVER_RATE.
     */
    private long lastMoveEvent = 0;
    /**
     * Y of the touch that produced the last scroll step; it only advances when a step is sent, so
     * slow drags add up until they pass the threshold.
     */
    private int prevScrl;
    private boolean tpSleep = false;
    private boolean tpTap = false;
    private boolean tpClose = false;
    private boolean tpZoom = false;
    private boolean tpDrag = false;
    private boolean tpRclick = false;
    private boolean tpKeyboard = false;
    private boolean tpScroll = false;
    private boolean tpFnKeyboard = false;
    /**
     * True from onDown until the next ACTION_UP; while set, onTouchEvent feeds events to the
     * gesture detector instead of testing hot boxes.
     */
    private boolean tpGesture = false;
    /**
     * True while a hot box is held; the more specific flag beside it chooses the image in onDraw.
     */
    private boolean tpOption = false;
    /**
     * Reset on each long press so the first drag move must pass TP_MOVE_THRESHOLD.
     */
    private boolean firstMove = true;
    /**
     * Set when the stored "TP Compact" value is 1; enables the sleep timer and makes the pointer
     * start asleep.
     */
    private boolean compact = true;

    private Bitmap tp_iddle; // Image file for touch pointer idle state image
    private Bitmap tp_sleep; // Image file for touch pointer that appears when the touch pointer is being idle
    private Bitmap tp_tap; // Image file when the touch pointer is tapping
    private Bitmap tp_close; // Image file when the touch pointer is close
    private Bitmap tp_drag; // Image file for touch pointer drag function
    private Bitmap tp_kbd; // Image file for touch pointer keyboard function
    private Bitmap tp_fnkbd; // Image file for touch pointer show function kbd
    private Bitmap tp_zoom; // Image file for touch pointer zoom function
    private Bitmap tp_scroll; // Image file for touch pointer scroll function
    private Bitmap tp_rclick; // Image file for touch pointer right click function
    /**
     * tpOffset is half the image width and centers the image on the finger; tpend is the far edge
     * of the inner area, so that area is x+tpspacing to x+tpend on both axes.
     */
    private int tpOffset;
    private int tpend;

    
    /**
     * Drawable ids chosen in the constructor for the phone or tablet image set; closeImage is 0 in
     * the tablet set, where no close bitmap is decoded.
     */
    int closeImage = 0;
    int dragImage = 0;
    int fnkbdImage = 0;
    int helpImage = 0;
    int idleImage = 0;
    int kbdImage = 0;
    int rclickImage = 0;
    int scrollImage = 0;
    int sleepImage = 0;
    int tapImage = 0;
    int zoomImage = 0;
    
    private GestureDetector tpGestureScanner;
    
    /**
     * Nonzero swaps the two scroll directions passed to handleScroll.
     */
    int scrollDir = 0;

    /**
     * Recycles each decoded bitmap, skipping nulls such as tp_close on the tablet set; onDraw must
     * not run afterwards, because drawing a recycled bitmap throws.
     */
    public void dereference()
    {
    	if (tp_iddle != null)
    		tp_iddle.recycle();
		if (tp_sleep != null)
			tp_sleep.recycle();
		if (tp_tap != null)
			tp_tap.recycle();
		if (tp_close != null)
			tp_close.recycle();
		if (tp_drag != null)
			tp_drag.recycle();
		if (tp_kbd != null)
			tp_kbd.recycle();
		if (tp_fnkbd != null)
			tp_fnkbd.recycle();
		if (tp_zoom != null)
			tp_zoom.recycle();
		if (tp_scroll != null)
			tp_scroll.recycle();
		if (tp_rclick != null)
			tp_rclick.recycle();
    }

    public TouchPointerView(AbstractSessionActivity activity) {

        super(activity);
        this.activity = activity;
        
        // Each offset is a design value times the density scale, rounded by adding 0.5 before
        // truncating; at scale 1.5, 45 * 1.5 + 0.5 = 68.0 gives 68.
        ARROWX = (int) (45 * activity.getDScale() + 0.5f);
        ARROWY = (int) (15 * activity.getDScale() + 0.5f);
        ZOOMX = (int) (25 * activity.getDScale() + 0.5f);
        ZOOMY = (int) (115 * activity.getDScale() + 0.5f);
        CLOSEX = (int) (5 * activity.getDScale() + 0.5f);
        CLOSEY = (int) (70 * activity.getDScale() + 0.5f);
        KBDX = (int) (70 * activity.getDScale() + 0.5f);
        KBDY = (int) (125 * activity.getDScale() + 0.5f);
        SCRLLX = (int) (125 * activity.getDScale() + 0.5f);
        SCRLLY = (int) (60 * activity.getDScale() + 0.5f);
        RCLKX = (int) (110 * activity.getDScale() + 0.5f);
        RCLKY = (int) (15 * activity.getDScale() + 0.5f);
        FNKBDX = (int) (115 * activity.getDScale() + 0.5f);
        FNKBDY = (int) (108 * activity.getDScale() + 0.5f);
        tpspacing = (int) (45 * activity.getDScale() + 0.5f);
        tpBox = (int) (35 * activity.getDScale() +0.5f);
        TP_MOVE_THRESHOLD = (int)(16 * activity.getDScale() + 0.5f);

        // The phone image set, including the close image, is used only when the device type is
        // nonzero and SHOW_TOUCH_POINTER is off; otherwise the tablet set without a close image is
        // used.
        if(Conf.ANDROID_DEVICE_TYPE != 0 && !Conf.SHOW_TOUCH_POINTER)
        {
        	closeImage = R.drawable.tp_close;
        	dragImage = R.drawable.tp_drag;
        	fnkbdImage = R.drawable.tp_fnkbd;
        	helpImage = 0;
        	idleImage = R.drawable.tp_iddle;
        	kbdImage = R.drawable.tp_kbd;
        	rclickImage = R.drawable.tp_rclick;
        	scrollImage = R.drawable.tp_scroll;
        	sleepImage = R.drawable.tp_sleep;
        	tapImage = R.drawable.tp_tap;
        	zoomImage = R.drawable.tp_zoom;
        }
        else
        {
        	closeImage = 0;
        	dragImage = R.drawable.tablet_tp_drag;
        	fnkbdImage = R.drawable.tablet_tp_fnkbd;
        	helpImage = 0;
        	idleImage = R.drawable.tablet_tp_iddle;
        	kbdImage = R.drawable.tablet_tp_kbd;
        	rclickImage = R.drawable.tablet_tp_rclick;
        	scrollImage = R.drawable.tablet_tp_scroll;
        	sleepImage = R.drawable.tablet_tp_sleep;
        	tapImage = R.drawable.tablet_tp_tap;
        	zoomImage = R.drawable.tablet_tp_zoom;
        }
        
        this.setFocusableInTouchMode(true);

        tp_iddle = BitmapFactory.decodeResource(getResources(), idleImage);
        tp_sleep = BitmapFactory.decodeResource(getResources(), sleepImage);
        tp_tap = BitmapFactory.decodeResource(getResources(), tapImage);
        // Same condition as the image choice above, so tp_close is null exactly when closeImage is
        // 0; onDraw and dereference both check for that null.
        if(Conf.ANDROID_DEVICE_TYPE != 0 && !Conf.SHOW_TOUCH_POINTER)
        	tp_close = BitmapFactory.decodeResource(getResources(), closeImage);
        else
        	tp_close = null;
        tp_drag = BitmapFactory.decodeResource(getResources(), dragImage);
        tp_kbd = BitmapFactory.decodeResource(getResources(), kbdImage);
        tp_fnkbd = BitmapFactory.decodeResource(getResources(), fnkbdImage);
        tp_zoom = BitmapFactory.decodeResource(getResources(), zoomImage);
        tp_scroll = BitmapFactory.decodeResource(getResources(), scrollImage);
        tp_rclick = BitmapFactory.decodeResource(getResources(), rclickImage);

        tpGestureScanner = new GestureDetector(this);
        compact = (CommonDb.getKeyValueInt(activity, "TP Compact").intValue() == 1);
        // A compact pointer starts asleep, so the first draw shows the sleep image until a gesture
        // wakes it.
        tpSleep = compact;

        // With a 200-pixel image at scale 1, tpOffset is 100 and tpend is 200 - 45 = 155;
        // position() below depends on tpOffset being set first.
        tpOffset = tp_iddle.getWidth() / 2;
        tpend = tp_iddle.getWidth() - tpspacing;
        
        position();
        
        scrollDir = activity.settings.isInvertScrollingEnabled();
    }
    
    /**
     * Refreshes the stored screen size, then centers the image; a width of 1080 with tpOffset 100
     * gives x = 440.
     */
    public void position() {
    	// Center the touch pointer on the screen
    	ViewUtilities.setScreenDimensionsInAux(activity);
		x = (ViewUtilities.getScreenWidth(activity)/2)  - tpOffset;
		y = (ViewUtilities.getScreenHeight(activity)/2) -  tpOffset;
    }
    
    /**
     * If only the height changed, as when something covers the bottom, the pointer moves up only
     * if its bottom edge would pass the new height. If the width changed, both axes are clamped so
     * a square of side 2*tpOffset stays on screen. With h 1000, y 900 and tpOffset 100, 900 + 200
     * > 1000, so y becomes 800.
     */
    public void rePosition(int w, int h, int oldw, int oldh) {
    	LogWrapper.i("tp rePosition w " + w + " h " + h + " oldW " + oldw + " oldH " + oldh);
    	if (w == oldw)  {
    		if ((h < oldh) && ( y + tpOffset*2) > h) y = h - tpOffset*2;
    	} else {
    		LogWrapper.i("new orientation prev x " + x + " y " + y);
    		if (x > w - tpOffset * 2) x = w - tpOffset * 2;
    		if (y > h - tpOffset * 2) y = h - tpOffset * 2;
    	}
    }

    /**
     * Draws exactly one bitmap at (x, y), by priority: tap, drag, sleep, the held option, then
     * idle.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (tpTap) {
            canvas.drawBitmap(tp_tap, x, y, null);
        }
        else if (tpDrag) {

            canvas.drawBitmap(tp_drag, x, y, null);
        }
        else if (tpSleep) {

            canvas.drawBitmap(tp_sleep, x, y, null);
        }
        else if (tpOption) {

            if (tpScroll)
                canvas.drawBitmap(tp_scroll, x, y, null);
            else if(tpRclick)
                canvas.drawBitmap(tp_rclick, x, y, null);
            else if (tpKeyboard)
                canvas.drawBitmap(tp_kbd, x, y, null);
            else if(tpFnKeyboard)
                canvas.drawBitmap(tp_fnkbd, x, y, null);
            else if(tpZoom)
                canvas.drawBitmap(tp_zoom, x, y, null);
            else if (tp_close != null &&tpClose) {
                canvas.drawBitmap(tp_close, x, y, null);
                // Cleared while drawing, so the close image appears for one frame and the next
                // draw shows idle.
                tpClose=false;
            } else
                canvas.drawBitmap(tp_iddle, x, y, null);
        }
        else {
            canvas.drawBitmap(tp_iddle, x, y, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
		
        eventAction = event.getAction();

        // ACTION_UP ends whatever is in progress: a drag sends its release, and a held option
        // clears every option flag; in compact mode either one schedules sleep.
        if (eventAction == MotionEvent.ACTION_UP) {
            if (compact && tpGesture)
                sleep();
            if (tpDrag) {
                // Release (action 1) at the pointer tip, pairing the press that onLongPress sent.
                sendTPMotion(1, x, y);
                this.tpDrag = false;
                this.tpGesture = false;
                invalidate();
                Rect r = activity.getVisible();
				activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                
                return true;
            } else if (tpOption) {
                if (compact)
                    sleep();
                invalidate();
                this.tpGesture = false;
                tpClose = tpZoom = tpFnKeyboard = tpKeyboard = tpRclick = tpScroll = tpOption = false;
                Rect r = activity.getVisible();
				activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                return true;
            }  else if (!tpGesture)
            	return false;
            else tpGesture = false;
            
        } 
        
        if (tpGesture) {
            invalidate();
            Rect r = activity.getVisible();
			activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
			int screenHeight =  ViewUtilities.getScreenHeight(activity);
			// On tablets, ignore touches below the screen area
			if (DeviceUtils.isTablet() && (event.getY() > screenHeight))
				return false;
			else if ((tpDrag) && (eventAction == MotionEvent.ACTION_MOVE))
				handleMove((int)event.getX() - tpOffset,(int)event.getY() - tpOffset);
			
			else { 
				// Other moves send a hover motion at the pointer's current tip, at most once per
				// MOUSEOVER_RATE, and then reach the detector, whose onScroll moves the image.
				if ((eventAction == MotionEvent.ACTION_MOVE) && (event.getEventTime() - lastMoveEvent > MOUSEOVER_RATE)) {
					sendTPMotion(2, x, y);
					lastMoveEvent = event.getEventTime();
				}
				return tpGestureScanner.onTouchEvent(event);
			}
        } else if (tpScroll && eventAction == MotionEvent.ACTION_MOVE) {
            
        	// While the scroll box is held, vertical finger travel becomes scroll steps instead of
        	// pointer movement.
        	handleDocScroll(event);
        	Rect r = activity.getVisible();
            invalidate();
			activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);

        }  else if (tpOption && eventAction == MotionEvent.ACTION_MOVE) {
        	// Moves while an option is held are consumed
        } else {
            // Not in a gesture, scroll or held option: test the touch against the inner area
            // first, then against the hot boxes.
            currx = (int) event.getX();
            curry = (int) event.getY();
            
            // Strict bounds; a down here reaches onDown, which starts a gesture, so even a
            // sleeping pointer can be moved from its center.
            if (currx > x + tpspacing && currx < x + tpend && curry > y + tpspacing && curry < y + tpend)  
            	return tpGestureScanner.onTouchEvent(event);
            
            // A sleeping pointer ignores its hot boxes, and the touch is left unconsumed.
            if (tpSleep) 
            	return false;
            
            else if (eventAction == MotionEvent.ACTION_DOWN) {
                // Check if close(x button) selected
            	if ((!DeviceUtils.isTablet()) && (!Conf.SHOW_TOUCH_POINTER)  && currx >= x + CLOSEX && currx <= x + CLOSEX + tpBox && curry >= y + CLOSEY && curry <= y + CLOSEY + tpBox) {
                    tpOption = tpClose = true;
					startAnimation(AnimationUtils.loadAnimation(activity.getApplicationContext(), android.R.anim.fade_out));
                    this.setVisibility(View.GONE);
                    if (compact)
                        wakeUp();
                    return true;

                // Check if zoom selected
                } else if (currx >= x + ZOOMX && currx <= x + ZOOMX + tpBox && curry >= y + ZOOMY && curry <= y + ZOOMY + tpBox) {
                	
                    tpOption = tpZoom = true;
                    activity.quickZoom();
                    Rect r = activity.getVisible();
                    invalidate();
					activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                    if (compact)
                        wakeUp();

                    return true;
                // Check if keyboard selected
                } else if (currx >= x + KBDX && currx <= x + KBDX + tpBox && curry >= y + KBDY && curry <= y + KBDY + tpBox) {
                    // The function keyboard flag is cleared before the keyboard event, so only the
                    // keyboard image shows.
                    tpFnKeyboard = false;
                    activity.keyboardManager.keyboardEvent();
                    tpOption = tpKeyboard = true;
                    Rect r = activity.getVisible();
                    invalidate();
					activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                    if (compact)
                        wakeUp();

                    return true;

                // Check if function keyboard selected

                } else if (currx >= x + FNKBDX && currx <= x + FNKBDX + tpBox && curry >= y + FNKBDY && curry <= y + FNKBDY + tpBox) {
                    tpOption = tpFnKeyboard = true;
                    activity.keyboardManager.funkeyEvent();
                    Rect r = activity.getVisible();
                    invalidate();
					activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                    if (compact)
                        wakeUp();

                    return true;

                // Check if right click is selected
                } else if (currx >= x + RCLKX && currx <= x + RCLKX + tpBox
                        && curry >= y + RCLKY && curry <= y + RCLKY + tpBox) {

                    // On this path tpOption stays false, so no right-click image is drawn and the
                    // later ACTION_UP is not consumed.
                    if(activity.getOs() == 1){                       // Right click is sent as Ctrl + click on this OS
                    	activity.handleScancode(0, 29); 
                        sendTPMotion(0, x, y);
                        sendTPMotion(1, x, y);
                    	activity.handleScancode(1, 29); 
                    }else{
                        sendTPMotion(ACTION_RIGHT_CLICK, x, y);
                        tpOption = tpRclick = true;
                    }

                    if (activity.isTapSoundOn())
                        activity.getSoundManager().playSound(1);

                    Rect r = activity.getVisible();
                    invalidate();
					activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                    if (compact)
                        wakeUp();

                    return true;
                    
                    // Check if scroll is selected

                } else if (currx >= x + SCRLLX && currx <= x + SCRLLX + tpBox
                        && curry >= y + SCRLLY && curry <= y + SCRLLY + tpBox) {

                    // The down position is the baseline for the first scroll step.
                    tpScroll = true;
                    prevScrl = (int) event.getY();
                    tpOption = true;
                    Rect r = activity.getVisible();
                    invalidate();
					activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
                    if (compact)
                        wakeUp();

                    return true;
                }
            }
            // A down outside every box, or any other unmatched event, is left unconsumed.
            return false;
        }

        return true;
    }

    /**
     * Only moves the image so its center follows the finger; the hover motion itself is sent from
     * onTouchEvent.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {

        x = ((int) e2.getX()) - tpOffset;
        y = ((int) e2.getY()) - tpOffset;
        Rect r = activity.getVisible();
        invalidate();
		activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);

        return true;
    }


    /**
     * Sends a press (0) and then a release (1) at the arrow tip, giving a click at the pointer's
     * position.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        sendTPMotion(0, x, y);
        sendTPMotion(1, x, y);
        
        if (activity.isTapSoundOn())
            activity.getSoundManager().playSound(1);

        return true;
    }

    /**
     * Returning true keeps the detector's stream going; with false, this down would not be
     * consumed and the later moves and up would not arrive.
     */
    @Override
    public boolean onDown(MotionEvent e) {

        tpGesture = true;
        if (compact)
            wakeUp();

        return true;
    }

    /**
     * Sends a press with no release; tpDrag then routes moves to handleMove until ACTION_UP sends
     * the release.
     */
    @Override
    public void onLongPress(MotionEvent e) {

        sendTPMotion(0, this.x, this.y);
        tpDrag = true;
        firstMove = true;

        Rect r = activity.getVisible();
        invalidate();
		activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);

        if (compact)
            wakeUp();
    }

    @Override
    public void onShowPress(MotionEvent e) {

        if (compact)
            wakeUp();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {

        return true;
    }

    /**
     * Codes as used here: 0 on press, 1 on release, 2 for moves, and ACTION_RIGHT_CLICK. At scale
     * 1 a pointer at (440, 860) sends to (485, 875).
     */
    private void sendTPMotion(int eventAction, int x, int y) {
        /* 
         * Offset by the arrow tip position inside the pointer image.
         */
    
        activity.getRdpView().sendMotion(eventAction, ARROWX + x, ARROWY + y);
    }

    /**
     * Receives the new corner, already shifted by tpOffset. With a threshold of 16, a first move
     * from x 400 to 410 on the same y is dropped; one to 420 clears firstMove and is sent.
     */
    private void handleMove(int x, int y) {

        /*
         * For a drag operation, ignore the first move until it exceeds TP_MOVE_THRESHOLD
         * to avoid small jitter.
         */
        if (firstMove) {
        	LogWrapper.e("First move!");

            if (Math.abs(Math.abs(this.x) - Math.abs(x)) < TP_MOVE_THRESHOLD
                    && Math.abs(Math.abs(this.y) - Math.abs(y)) < TP_MOVE_THRESHOLD)
                return;
            else
                firstMove = false;

        }

    	sendTPMotion(2, x, y);
        this.x = x;
        this.y = y;
        Rect r = activity.getVisible();
        invalidate();
		activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
    }

    private void handleDocScroll(MotionEvent event) {

        // A step needs at least TP_MOVE_THRESHOLD of vertical travel since the last step.
        if (Math.abs(Math.abs(event.getY()) - Math.abs(prevScrl)) < TP_MOVE_THRESHOLD) 
            return;
        
        float currentX;
        float currentY;
        
        PointF offset = activity.getRdpView().getOffset();
        float scaleFactor = (float) (1.0 / activity.getRdpView().getScale());

        // The target is the arrow tip plus the view offset; at other scales the sum is divided by
        // the scale, so scale 2, x 400, ARROWX 45 and offset.x 100 give 545 * 0.5 = 272.
        if (activity.getRdpView().getScale() == 1.0) {
            currentX = (0 + x + ARROWX) + offset.x;
            currentY = (0 + y + ARROWY) + offset.y;
        } else {
            currentX = (0 + ((x + ARROWX) + offset.x)*scaleFactor);
            currentY = (0 + ((y + ARROWY) + offset.y)*scaleFactor);
        }
        
        // A finger moving down sends direction 1, and up sends 0; a nonzero scrollDir swaps them.
        if (event.getY() > prevScrl)
        	activity.handleScroll(scrollDir != 0?0:1, (int) currentX, (int) currentY); 
        else
        	activity.handleScroll(scrollDir != 0?1:0, (int) currentX, (int) currentY);

        prevScrl = (int)event.getY();
    }
    
    /**
     * Send the Touch Pointer to sleep
     */
    private void sleep() {
        // Each call posts another copy; wakeUp's removeCallbacks removes every pending copy.
        activity.getHandler().postDelayed(sleepTP, TP_SLEEP_TIMEOUT);
    }

    /**
     * Wake up the Touch Pointer 
     */
    private void wakeUp() {
        // Cancelling first restarts the sleep timer from the next ACTION_UP; the redraw only
        // happens if the pointer was asleep.
        activity.getHandler().removeCallbacks(sleepTP);
        if (tpSleep) {
            tpSleep = false;
            Rect r = activity.getVisible();
            invalidate();
			activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
        }
    }

    /**
     * Runnable that sends Touch Pointer to Sleep and forces a draw
     */
    private Runnable sleepTP = new Runnable() {
        // Runs on the activity handler's thread after TP_SLEEP_TIMEOUT, unless wakeUp or
        // clearTPRunnables removed it first.
        public void run() {
            tpSleep = true;
            Rect r = activity.getVisible();
            invalidate();
			activity.getRdpView().invalidate(r.left, r.top, r.right, r.bottom);
        }
    };
    
    /**
     * Clear Touch Pointer runnables
     */
    public void clearTPRunnables(){
    
    	// Guards against a missing activity or handler, then removes any pending sleep callback.
    	if(activity!=null){
	    	Handler _handler = activity.getHandler();
	    	if(_handler!=null){
	    		_handler.removeCallbacks(sleepTP);
	    	}
    	}
    }

}
