/*
 * Stand-in for the Cisco Cius mouse-input service's listener interface (AIDL shape). Only used on that device,
 * which DeviceUtils.isCius() rules out.
 */
package com.cisco.inputdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.view.MotionEvent;

public interface IMouseInputListener extends IInterface {
    void OnMouseEvent(MotionEvent event) throws RemoteException;

    abstract class Stub extends Binder implements IMouseInputListener {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
