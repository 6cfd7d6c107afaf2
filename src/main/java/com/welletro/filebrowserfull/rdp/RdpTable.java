package com.welletro.filebrowserfull.rdp;

/**
 * The rdp_connections table of manual RDP connections. The indices follow the column order of
 * the create statement in RdpDaoSQLiteImpl. The resolution is kept as width and height.
 */
public class RdpTable {
	public static final String NAME = "rdp_connections";
	static public enum Columns {
		ID(0, "id"),
		Host(1, "host"),
		Port(2, "port"),
		Username(3, "username"),
		Password(4, "password"),
		Domain(5, "domain"),
		Width(6, "width"),
		Height(7, "height"),
		Name(8, "nickname"),
		Console(9, "console"),
		CreationDate(10, "creationDate"),
		KbLayout(11, "kb_layout"),
		Nla(12, "nla"),
		FileRedirection(13, "file_redirection"),
		RdgwHost(14, "rdgw_host"),
		RdgwUsername(15, "rdgw_username"),
		RdgwPassword(16, "rdgw_password"),
		RdgwDomain(17, "rdgw_domain"),
		UseRdpCredentials(18, "use_rdp_credentials");

		public final int index;
		public final String name;

		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
