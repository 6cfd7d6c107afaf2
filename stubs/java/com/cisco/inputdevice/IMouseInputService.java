/*
 * Stand-in for the Cisco Cius mouse-input service interface (AIDL shape). Only used on that device, which
 * DeviceUtils.isCius() rules out; no such service exists elsewhere, so asInterface answers null.
 */
package com.cisco.inputdevice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMouseInputService extends IInterface {
    void registerMouseRightButtonListener(IMouseInputListener listener) throws RemoteException;

    void unregisterMouseRightButtonListener(IMouseInputListener listener) throws RemoteException;

    abstract class Stub extends Binder implements IMouseInputService {
        public static IMouseInputService asInterface(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(IMouseInputService.class.getName());
            return local instanceof IMouseInputService ? (IMouseInputService) local : null;
        }
    }
}
