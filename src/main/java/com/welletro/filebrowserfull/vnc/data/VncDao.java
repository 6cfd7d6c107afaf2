/*
 * Contract for storing and looking up VNC connections: create an unsaved instance, save it, fetch
 * one by id or all of them, and delete one or all.
 */
package com.welletro.filebrowserfull.vnc.data;

import com.welletro.filebrowserfull.vnc.VncConnection;

import java.util.List;

public interface VncDao {
    public void save(VncConnection conn);

    public VncConnection newImpl();

    public VncConnection getById(String id);

    public List<VncConnection> getAll();

    public void delete(VncConnection delete);

    public void deleteAll();
}
