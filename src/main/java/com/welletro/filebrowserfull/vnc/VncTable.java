/*
 * Column layout of the second VNC connection table. It has no MAC, status or version columns, so
 * positions differ from AutoVncTable; for example, Port is 2 here and 4 there.
 */
package com.welletro.filebrowserfull.vnc;

public class VncTable {
	public static final String NAME = "vnc_connections";
	/**
	 * This is the highest Columns index, OperatingSystem at 7.
	 */
	public static final int LAST_COLUMN_ID = 7;
	static public enum Columns {
		ID(0, "id"),
		Host(1,"host"),
		Port(2,"port"),
		Username(3,"username"),
		Password(4,"password"),
		CreationDate(5,"creationDate"),
		Name(6,"nickname"),
		OperatingSystem(7, "os");
		
		public final int index;
		public final String name;
		
		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
