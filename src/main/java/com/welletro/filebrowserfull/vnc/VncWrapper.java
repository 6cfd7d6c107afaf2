/*
 * Links a VncSessionActivity to native VNC code: native methods configure, connect and send input,
 * while the public Java methods relay drawing and connection events to the activity. Drawing calls
 * act on the activity directly, and copyRect marks changed areas in its dirty rectangle under its
 * dirty lock. Connection events are posted to the activity's Handler so they run on that Handler's
 * thread. Every relay swallows exceptions, so a failure inside the activity is dropped without
 * trace.
 */
package com.welletro.filebrowserfull.vnc;

import com.welletro.filebrowserfull.VncSessionActivity;
import com.welletro.filebrowserfull.helper.LogWrapper;

public class VncWrapper {
    public static final int BUFFER_SIZE = 20000;

    public static final int GDI_BITMAP = 1;

    public int color;
    public int left;
    public int right;
    public int top;
    public int bottom;

    public int width;
    public int height;
    public int screen_width, screen_height, pxwidth;
    public int srcx, srcy, dstx, dsty;
    public int function;
    public boolean primaryMouseButtonDown = false;
    
    /**
     * Sized by BUFFER_SIZE and allocated once per wrapper.
     */
    public int[] colors = new int[BUFFER_SIZE];

    private VncSessionActivity activity;

    public VncWrapper(VncSessionActivity activity) {
        this.activity = activity;
    }

    public void gdi_data() {
        try {
            activity.gdi_data();

        } catch (Exception e) {
        }
    }

    public void updateResolution(int width, int height) {
        try {
            // Width and height are stored before createDrawingObjects runs, so the new objects are
            // built for the new size.
            activity.setSessionWidth(width);
            activity.setSessionHeight(height);
            activity.createDrawingObjects();

            LogWrapper.w("set resolution to " + width + "x" + height);
        } catch (Exception e) {
        }
    }

    public void copyRect(int src_left, int src_top, int dst_left,
                                int dst_top, int pxwidth, int pxheight) {
        try {
            int srcx = src_left;
            int srcy = src_top;
            int dstx = dst_left;
            int dsty = dst_top;
            // Both the source area and the destination area are added to the dirty rectangle. For
            // example, src (10,20) and dst (30,40) at 100x50 union 10,20,110,70 and 30,40,130,90
            // as left, top, right, bottom.
            activity.copyRect(srcx, srcy, dstx, dsty, pxwidth, pxheight);
            // Holding the lock keeps the two unions together against other code that uses the
            // dirty rectangle.
            synchronized (activity.getDirtyLock()) {
                activity.getDirtyRect().union(srcx, srcy, srcx + pxwidth , srcy + pxheight);
                activity.getDirtyRect().union(dstx, dsty, dstx + pxwidth , dsty + pxheight);
            }
        } catch (Exception e) {
        }
    }


    public void connectionFailed() {
        // Posting moves the activity callback to the Handler's thread instead of running it on the
        // caller's thread.
        activity.getHandler().post(new Runnable() {
            public void run() {
                try {
                    if (activity != null) {
                        activity.connectionFailed();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void disconnected() {
        LogWrapper.i("disconnected() called by the native code, triggered by disconnect().");
        activity.getHandler().post(new Runnable() {
            public void run() {
                try {
                    if (activity != null) {
                        activity.disconnected();
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    public void authenticationFailed() {
        LogWrapper.e("Authentication failed");
        // The activity learns of this through loginFailed, after the error is logged.
        activity.getHandler().post(new Runnable() {
            public void run() {
                try {
                    if (activity != null) {
                        activity.loginFailed();
                    }
                }
                catch (Exception e) {
                }
            }
        });
    }

    public native void updateGraphics(int index);

    public native void connect();
    public native void disconnect();

    public native void configure(String host, int port, String username, String password);

    public native int hasError();
    public native String getError();

    /**
     * down is passed as an int, like the int results of hasError and isDrawing.
     */
    public native void sendKeyEvent(int keyCharacter, int down);
    public native void processTouch(int x, int y, int buttonMask);

    public native int isDrawing();
    public native int cacheGDI(int c);

    public native void resume();

}
