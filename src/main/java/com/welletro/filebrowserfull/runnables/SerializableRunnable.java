package com.welletro.filebrowserfull.runnables;

import com.welletro.filebrowserfull.browser.BrowserInterface;

import java.io.Serializable;

/**
 * The SerializableRunnable provides us with a runnable object that can be serialized.
 *
 */
public abstract class SerializableRunnable implements Serializable, Runnable {

    private static final long serialVersionUID = -3551068336713259273L;

    /**
     * Transient, so after deserialization this is null until setInterface is called; every
     * subclass reaches the UI through getInterface().
     */
    private transient BrowserInterface browserInterface;

    /**
     * Creates a Serializable Runnable object.
     * @param mBrowserInterface The interface to use.
     */
    public SerializableRunnable(BrowserInterface mBrowserInterface) {
        this.browserInterface = mBrowserInterface;
    }
    
    /**
     * Gets an interface to operate on.
     * @return The {@link BrowserInterface} to operate on.
     */
    public BrowserInterface getInterface() {
        return browserInterface;
    }

    /**
     * Sets the interface reference.
     * @param browserInterface The new interface reference. 
     */
    public void setInterface(BrowserInterface browserInterface) {
        this.browserInterface = browserInterface;
    }
    
    /**
     * The default does nothing; subclasses that hold a path override it so it can be retargeted
     * before run().
     */
    public void updatePath(String newPath) {
        // For the sake of overriding
    }

    @Override
    public abstract void run();
}
