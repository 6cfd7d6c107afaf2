/*
 * Storage contract for View connections; ViewDaoFactory always supplies the ViewDaoSQLiteImpl,
 * built on DatabaseManager's database.
 */
package com.welletro.filebrowserfull.view.data;

import com.welletro.filebrowserfull.view.ViewConnection;

import java.util.List;

public interface ViewDao {
    public void save(ViewConnection conn);

    public ViewConnection newImpl();

    public ViewConnection getById(String id);

    public List<ViewConnection> getAll();

    public void delete(ViewConnection delete);

    public void deleteAll();
}
