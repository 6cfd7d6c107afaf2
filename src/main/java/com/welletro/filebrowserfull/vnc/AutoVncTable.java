/*
 * Names the table of automatic VNC connections and its columns, with each column pairing a
 * position with its stored column name.
 */
package com.welletro.filebrowserfull.vnc;

public class AutoVncTable {
	public static final String NAME = "automatic_vnc_connections";
	/**
	 * Must equal the highest index in Columns, which is 10 for Version.
	 */
	public static final int LAST_COLUMN_ID = 10;
	static public enum Columns {
		ID(0, "id"),
		Host(1,"host"),
		MAC(2, "mac"),
		Status(3,"status"),
		Port(4,"port"),
		Username(5,"username"),
		Password(6,"password"),
		CreationDate(7,"creationDate"),
		Name(8,"nickname"),
		OperatingSystem(9, "os"),
		Version(10, "version");
		
		public final int index;
		public final String name;
		
		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
