/*
 * Combines several RDP stores into one by forwarding each call to them in array order. Reads stop
 * at the first store that yields a non-null result, while writes and deletes go to every store.
 */
package com.welletro.filebrowserfull.rdp.data.combined;

import com.welletro.filebrowserfull.rdp.RdpConnection;
import com.welletro.filebrowserfull.rdp.data.RdpDao;

import java.util.List;
import java.util.Vector;

public class RdpDaoCombinedImpl implements RdpDao {

    private RdpDao[] daos;

    public RdpDaoCombinedImpl(RdpDao[] daos) {
        this.daos = daos;
    }

    @Override
    public void delete(RdpConnection delete) {
        // Unlike save, delete and deleteAll catch nothing, so an exception from one store ends the
        // loop before the later stores are reached.
        for (int i = 0; i < daos.length; ++i) {
            daos[i].delete(delete);
        }
    }

    @Override
    public void deleteAll() {
        for (int i = 0; i < daos.length; ++i) {
            daos[i].deleteAll();
        }
    }

    @Override
    public List<RdpConnection> getAll() {
        // A new list on each call; entries come grouped by store, in store order, and duplicates
        // are not removed.
        List<RdpConnection> list = new Vector<RdpConnection>();
        for (int i = 0; i < daos.length; ++i) {
            list.addAll(daos[i].getAll());
        }
        return list;
    }

    @Override
    public RdpConnection getById(String id) {
        for (int i = 0; i < daos.length; ++i) {
            // An exception from one store is swallowed and the next store is asked; null means no
            // store returned a connection for the id.
            try {
                RdpConnection impl = daos[i].getById(id);
                if (impl != null) {
                    return impl;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public RdpConnection newImpl() {
        // The first store that returns an object decides the concrete type.
        for (int i = 0; i < daos.length; ++i) {
            try {
                RdpConnection impl = daos[i].newImpl();
                if (impl != null) {
                    return impl;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public void save(RdpConnection conn) {
        // Every store is offered the connection; stores reject connections of the wrong kind
        // themselves.
        for (int i = 0; i < daos.length; ++i) {
            try {
                daos[i].save(conn);
            } catch (Exception e) {

            }
        }
    }
}
