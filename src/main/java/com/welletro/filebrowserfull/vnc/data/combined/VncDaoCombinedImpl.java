/*
 * Presents several VNC stores as one by running each operation over the wrapped array in order.
 * save goes to every store and ignores a store's failure; delete and deleteAll also go to every
 * store, but an exception from one stops the loop and reaches the caller. getAll joins every
 * store's list without removing duplicates, while getById and newImpl return the first non-null
 * result, skip stores that throw, and give null when none answers.
 */
package com.welletro.filebrowserfull.vnc.data.combined;

import com.welletro.filebrowserfull.vnc.VncConnection;
import com.welletro.filebrowserfull.vnc.data.VncDao;

import java.util.List;
import java.util.Vector;

public class VncDaoCombinedImpl implements VncDao {

    /**
     * The array is used as given; an empty array makes lookups return null and getAll return an
     * empty list.
     */
    private VncDao[] daos;

    public VncDaoCombinedImpl(VncDao[] daos) {
        this.daos = daos;
    }

    @Override
    public void delete(VncConnection delete) {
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
    public List<VncConnection> getAll() {
        List<VncConnection> list = new Vector<VncConnection>();
        for (int i = 0; i < daos.length; ++i) {
            list.addAll(daos[i].getAll());
        }
        return list;
    }

    @Override
    public VncConnection getById(String id) {
        for (int i = 0; i < daos.length; ++i) {
            try {
                VncConnection impl = daos[i].getById(id);
                if (impl != null) {
                    return impl;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public VncConnection newImpl() {
        for (int i = 0; i < daos.length; ++i) {
            try {
                VncConnection impl = daos[i].newImpl();
                if (impl != null) {
                    return impl;
                }
            } catch (Exception e) {

            }
        }
        return null;
    }

    @Override
    public void save(VncConnection conn) {
        for (int i = 0; i < daos.length; ++i) {
            try {
                daos[i].save(conn);
            } catch (Exception e) {

            }
        }
    }
}
