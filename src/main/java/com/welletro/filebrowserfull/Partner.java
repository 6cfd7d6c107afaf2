/*
 * Lists the partner variants, each with a readable display name.
 */
package com.welletro.filebrowserfull;

public enum Partner {

	NONE("None"),
	SOFTBANK("SoftBank")
	;
	
	private String friendlyName;
	
	Partner(String friendly) {
		friendlyName = friendly;
	}
	public String getFriendlyName() {return friendlyName ;}
}
