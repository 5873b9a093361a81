/*
 * Adds to CacheClassMetadata the lookups of single fields, methods and queries by name, the index
 * and candidate-key queries, and the calls that make, open and delete objects. Keys move in a
 * loop: createBestCandidateKey or createKey builds a CandidateKey, and openByKey and
 * deleteObjectByKey consume it. openObject and deleteObject work from an Id instead.
 */
package com.selberix.objects.reflect;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;

/**
 * A server class as the bindings use it: its metadata plus opening, creating and deleting its
 * objects.
 */
public interface CacheClass extends CacheClassMetadata {

	CacheField getField(String name) throws CacheException;

	CacheMethod getMethod(String name) throws CacheException;

	/**
	 * Takes argument types as CacheClassInfo values, so a method can be chosen by its name
	 * together with its parameter classes.
	 */
	CacheMethod getMethod(String name, CacheClassInfo[] argumentTypes) throws CacheException;

	CacheQueryDefinition getQuery(String name) throws CacheException;

	CacheIndexInfo[] getIndexInfo() throws CacheException;

	CandidateKeyInfo getBestCandidateKey() throws CacheException;

	CandidateKey createBestCandidateKey() throws CacheException;

	CandidateKey createKey(String keyName) throws CacheException;

	CandidateKey createKey(String keyName, String value) throws CacheException;

	String getJavaPojoName() throws CacheException;

	String getFullSQLTableName();

	String getIdPlaceholder();

	String getVersionPropertyName() throws CacheException;

	boolean isExternallyMapped() throws CacheException;

	boolean eagerFetchRequiredForPOJO() throws CacheException;

	Object newInstance(String initValue) throws CacheException;

	Object newInstance(CacheObject object, boolean bindVariables) throws CacheException;

	Object openObject(Id id) throws CacheException;

	Object openByKey(CandidateKey key) throws CacheException;

	void deleteObject(Id id) throws CacheException;

	boolean deleteObjectByKey(CandidateKey key) throws CacheException;

	void close();
}
