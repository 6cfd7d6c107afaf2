/*
 * Storage contract for RdpConnection objects; RdpDaoCombinedImpl forwards each call to several
 * such stores in turn.
 */
package com.welletro.filebrowserfull.rdp.data;

import com.welletro.filebrowserfull.rdp.RdpConnection;

import java.util.List;

public interface RdpDao {
    public void save(RdpConnection conn);

    public RdpConnection newImpl();

    public RdpConnection getById(String id);

    public List<RdpConnection> getAll();

    public void delete(RdpConnection delete);

    public void deleteAll();
}
