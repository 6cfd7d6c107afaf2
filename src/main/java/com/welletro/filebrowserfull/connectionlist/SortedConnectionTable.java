package com.welletro.filebrowserfull.connectionlist;

/**
 * The sorted_connections table: the user's order of connections of every type. A row points at a
 * connection through connection_id, type ("rdp", "vnc", "view", "local") and is_automatic (1 or
 * 0). DatabaseManager creates it.
 */
public class SortedConnectionTable {
	public static final String NAME = "sorted_connections";
	static public enum Columns {
		ID(0, "id"),
		CONNECTION_ID(1, "connection_id"),
		TYPE(2, "type"),
		IS_AUTOMATIC(3, "is_automatic"),
		SORTED_ID(4, "sort_id");

		public final int index;
		public final String name;

		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
