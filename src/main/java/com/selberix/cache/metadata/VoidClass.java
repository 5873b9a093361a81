package com.selberix.cache.metadata;

import com.selberix.cache.serial.FullSerialStorageInfo;
import com.selberix.cache.serial.SerialCacheClass;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CacheClass;

import java.sql.SQLException;

/**
 * The class of "no type": the return type of methods that return nothing and the type of
 * arguments and fields whose type is not named. It has no fields, methods or queries, and its
 * Java class is void.
 */
public class VoidClass extends SerialCacheClass {

	public static final CacheClass CLASS = new VoidClass();

	private VoidClass() {
		super("void", null, noElements());
	}

	private static FullSerialStorageInfo noElements() {
		try {
			return new FullSerialStorageInfo(SysListProxy.createSysList());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Class getJavaClass() {
		return void.class;
	}

	public Class getJavaClass(boolean allowDefault) {
		return void.class;
	}

	public String getJavaClassName() {
		return "void";
	}

	public int getModifiers() {
		return 0;
	}

	public boolean isPersistent() {
		return false;
	}

	public boolean isSerial() {
		return false;
	}

	public boolean isDatatype() {
		return false;
	}

	public boolean isAbstract() {
		return false;
	}
}
