/*
 * Orders connections by name, descending, because the second argument's name is compared against
 * the first's.
 */
package com.welletro.filebrowserfull.helper;

import com.welletro.filebrowserfull.Connection;

import java.util.Comparator;

public class ConnectionComparator implements Comparator<Connection>{
	
	@Override
	public int compare(Connection object1, Connection object2)
    {
		//compares based on name
		return object2.getName().compareTo(object1.getName());
    }

}
