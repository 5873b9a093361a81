package com.selberix.EJB.objects;

import com.selberix.objects.Database;

/**
 * The database an EJB wrapper loads its server objects from and stores them to.
 */
public class EJBDB {
	public Database db;
}
