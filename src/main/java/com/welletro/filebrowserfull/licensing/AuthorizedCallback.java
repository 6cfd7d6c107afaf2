/*
 * Contract for reporting authorization, reporting update state, and setting whether an update is
 * required.
 */
package com.welletro.filebrowserfull.licensing;

public interface AuthorizedCallback {
	public boolean isAuthorized();

	public boolean isUpdated();

	public void setUpdatedRequired(boolean isUpdated);
}
