package com.welletro.filebrowserfull.rdp;

/**
 * The automatic_rdp_connections table of discovered RDP connections. The indices follow the
 * column order of the create statement in RdpDaoMemoryImpl. The names match RdpTable but the
 * indices do not: MAC and Status come second and third here, Version last.
 */
public class AutoRdpTable {
	public static final String NAME = "automatic_rdp_connections";
	static public enum Columns {
		ID(0, "id"),
		Host(1, "host"),
		MAC(2, "mac"),
		Status(3, "status"),
		Port(4, "port"),
		Username(5, "username"),
		Password(6, "password"),
		Domain(7, "domain"),
		Width(8, "width"),
		Height(9, "height"),
		Name(10, "nickname"),
		Console(11, "console"),
		CreationDate(12, "creationDate"),
		KbLayout(13, "kb_layout"),
		Nla(14, "nla"),
		FileRedirection(15, "file_redirection"),
		RdgwHost(16, "rdgw_host"),
		RdgwUsername(17, "rdgw_username"),
		RdgwPassword(18, "rdgw_password"),
		RdgwDomain(19, "rdgw_domain"),
		UseRdpCredentials(20, "use_rdp_credentials"),
		Version(21, "version");

		public final int index;
		public final String name;

		Columns(final int index, final String name){
			this.index = index;
			this.name = name;
		}
	}
}
