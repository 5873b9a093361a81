package com.selberix.objects;

/**
 * Thrown when a database already exists for the connection.
 *
 */
public class DatabaseExistsException extends CacheException
{
	public DatabaseExistsException(String pid)
	{
		// A pid of "0" or "-1" is reported as an unknown process number.
		super("Database already exists for connection with " + 
		      ((pid.equals("0") || pid.equals("-1"))
			  ?"unknown process number"
			  :"process #" + pid));
	}
}
