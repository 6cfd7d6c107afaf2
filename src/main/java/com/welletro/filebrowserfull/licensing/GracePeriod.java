/*
 * Grace period codes 0 to 3. The stored value is an index, not the number that appears in the
 * constant's name.
 */
package com.welletro.filebrowserfull.licensing;

public class GracePeriod {
	public static final int GRACE_PERIOD_0 = 0;
	public static final int GRACE_PERIOD_15 = 1;
	public static final int GRACE_PERIOD_30 = 2;
	public static final int GRACE_PERIOD_45 = 3;
}
