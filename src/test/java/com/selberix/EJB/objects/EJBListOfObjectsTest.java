/*
 * Copies a server list of persistent objects into an EJBListOfObjects with serialLoad, edits the
 * EJB copies, and writes them back with serialStore. EjbPerson is the Java proxy of a server class
 * named after it, and EjbPersonEJB is the EJB copy that _load fills from an object handle and
 * _store writes back through it. The test checks that both a reordering and a field change reach
 * the server list.
 */
package com.selberix.EJB.objects;

import static org.junit.Assert.assertEquals;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.Test;

import standin.StandInServer;

/** A server ListOfObjects of a persistent class copied to EJB objects and back. */
public class EJBListOfObjectsTest {

	@Test
	public void listIsLoadedAndStoredInOrder() throws Exception {
		StandInServer server = StandInServer.start(0);
		EJBDB ejbdb = new EJBDB();
		ejbdb.db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/EJB", "_SYSTEM", "SYS");
		try {
			File xml = File.createTempFile("ejb", ".xml");
			xml.deleteOnExit();
			FileWriter w = new FileWriter(xml);
			// The server class takes EjbPerson's full Java name, the same name person() uses to
			// create objects.
			w.write("<Export><Class name=\"" + EjbPerson.class.getName() + "\"><Super>%Persistent</Super>"
				+ "<Property name=\"Name\"><Type>%String</Type></Property></Class></Export>");
			w.close();
			ejbdb.db.utilities().loadRemoteFile(xml.getPath(), "ck");

			EJBListOfObjects ejbs = new EJBListOfObjects();
			// A new server list serves as both the source for serialLoad and the target for
			// serialStore.
			List src = (List) ejbs._newCacheObject(ejbdb);
			src.add(person(ejbdb, "Ada"));
			src.add(person(ejbdb, "Bob"));
			ejbs.serialLoad(ejbdb, src);
			assertEquals(2, ejbs.size());
			// Index 1 holds Bob, so the load keeps the list order.
			assertEquals("Bob", ((EjbPersonEJB) ejbs.get(1)).mName);

			// Moving Bob to the front leaves Ada at index 1, which is renamed Ann; after the store
			// the server list reads [Bob, Ann] with its size still 2.
			ejbs.add(0, ejbs.remove(1));
			((EjbPersonEJB) ejbs.get(1)).mName = "Ann";
			ejbs.serialStore(ejbdb, src);
			assertEquals(2, src.size());
			assertEquals("Bob", name(src.get(0)));
			assertEquals("Ann", name(src.get(1)));
		} finally {
			ejbdb.db.close();
			server.shutdown();
		}
	}

	static EjbPerson person(EJBDB ejbdb, String name) throws CacheException {
		// Creates the server object through SysDatabase, sets its Name, and returns its Java proxy
		// for the list.
		CacheObject o = ((SysDatabase) ejbdb.db).newCacheObject(EjbPerson.class.getName());
		o.setProperty("Name", new Dataholder(name));
		return (EjbPerson) o.newJavaInstance();
	}

	static String name(Object handle) throws CacheException {
		return ((Persistent) handle).getProxy().getProperty("Name", false).getString();
	}
}

/** The Java proxy of the test's server class. */
class EjbPerson extends Persistent {
	public EjbPerson(CacheObject o) throws CacheException {
		super(o);
	}
}

/** The EJB copy of EjbPerson, found by EJBFactory under the proxy's name + "EJB". */
class EjbPersonEJB implements CacheGeneratedEJBObject {
	/**
	 * The handle kept from _load lets _store write back to the same server object.
	 */
	ObjectHandle mHandle;
	String mName;

	public EjbPersonEJB() {
	}

	public void _load(EJBDB ejbdb, ObjectHandle obj, int[] fields) throws EJBException {
		try {
			mHandle = obj;
			mName = EJBListOfObjectsTest.name(obj);
		} catch (CacheException e) {
			throw new EJBException(e);
		}
	}

	/**
	 * Returns the same handle it was loaded with, so the stored list holds the original objects in
	 * the EJB list's new order.
	 */
	public ObjectHandle _store(EJBDB ejbdb) throws EJBException {
		try {
			((Persistent) mHandle).getProxy().setProperty("Name", new Dataholder(mName));
			return mHandle;
		} catch (CacheException e) {
			throw new EJBException(e);
		}
	}
}
