package com.welletro.filebrowserfull.view;

/**
 * The view_connections table of View connections. The indices follow the column order of the
 * create statement in ViewDaoSQLiteImpl. The resolution is kept as width and height.
 */
public class ViewTable {
	public static final String NAME = "view_connections";
	static public enum Columns {
		ID(0, "id"),
		Name(1, "nickname"),
		Server(2, "viewserver"),
		Port(3, "viewport"),
		User(4, "viewuser"),
		Password(5, "viewpassword"),
		Domain(6, "viewdomain"),
		Desktop(7, "viewdesktop"),
		Ssl(8, "ssl"),
		Width(9, "width"),
		Height(10, "height"),
		KbLayout(11, "kb_layout"),
		CreationDate(12, "creationDate");

		public final int index;
		public final String name;

		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
