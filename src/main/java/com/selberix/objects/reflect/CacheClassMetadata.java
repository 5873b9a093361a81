/*
 * Extends CacheClassInfo with what a server class is (abstract, persistent, serial, child), what
 * it holds (fields, declared fields, methods, queries) and how it projects to Java and to SQL.
 * Getters that declare CacheException can fail when called; isAbstract, isChild, getSchemaName,
 * getSQLTableName and getRowIdJDBCCode declare none.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The metadata of a server class: its kind, members, Java projection names and SQL table.
 */
public interface CacheClassMetadata extends CacheClassInfo {

	CacheClass getSuperclass() throws CacheException;

	boolean isAbstract();

	boolean isPersistent() throws CacheException;

	boolean isSerial() throws CacheException;

	boolean isChild();

	CacheField[] getFields() throws CacheException;

	CacheField[] getDeclaredFields() throws CacheException;

	CacheMethod[] getMethods() throws CacheException;

	CacheQueryDefinition[] getQueries() throws CacheException;

	String getJavaClassName() throws CacheException;

	String getJavaPackage() throws CacheException;

	String getJavaImplements() throws CacheException;

	String getSchemaName();

	String getSQLTableName();

	TableMetadata getSQLTableMetadata() throws CacheException;

	int getRowIdJDBCCode();
}
