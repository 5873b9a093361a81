/*
 * Checks CandidateKey first without a server and then against a StandInServer. A key built from
 * "Smith,Anna" goes to a list with toSysList, and read back slot by slot into a new key it gives
 * an equal key with the id value "Smith||Anna". A key with no slot set writes undefined items when
 * stuffed into a list. An object whose unique-key property was never set yields a null key entry.
 */
package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CandidateKeyInfoData;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

import standin.StandInServer;

public class CandidateKeyTest {

	static CandidateKeyInfoData info() {
		return new CandidateKeyInfoData(true, false, false, "NameKey", "NameKey", "Sample.Person",
				"Sample.Person", "NameKeyOpen", "Person", "Last,First", 2);
	}

	@Test
	public void keyGoesToAListAndBack() throws Exception {
		CandidateKeyInfoData meta = info();
		CandidateKey key = new CandidateKey(meta, "Smith,Anna");
		Object list = key.toSysList();
		CandidateKey back = new CandidateKey(meta);
		back.set(0, SysListProxy.getString(list));
		back.set(1, SysListProxy.getString(list));
		// After exactly two reads the list is at its end, so toSysList wrote one item per slot and
		// nothing more.
		assertTrue(SysListProxy.atEnd(list));
		assertEquals(key, back);
		assertEquals("Smith||Anna", back.toIdValue());

		// a slot never set travels as an undefined item
		Object more = SysListProxy.createSysList();
		// The integer written first shows that stuffToSysList appends to a list that already has
		// items: after rewind the 1 is read back before the key's items.
		SysListProxy.setInteger(more, 1);
		new CandidateKey(info()).stuffToSysList(more);
		SysListProxy.rewind(more);
		assertEquals(1, SysListProxy.getInteger(more));
		assertTrue(SysListProxy.isUndefined(more));
		// isUndefined only looks at the next item, and the two getString calls then read the two
		// unset slots, each as null.
		assertNull(SysListProxy.getString(more));
		assertNull(SysListProxy.getString(more));
		assertTrue(SysListProxy.atEnd(more));
	}

	@Test
	public void keyOfAnObjectWithTheKeyPropertyUnsetHasANullSlot() throws Exception {
		StandInServer server = StandInServer.start(0);
		SysDatabase db = (SysDatabase) CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/CKEY", "_SYSTEM", "SYS");
		try {
			File xml = File.createTempFile("ckey", ".xml");
			xml.deleteOnExit();
			FileWriter w = new FileWriter(xml);
			w.write("<Export><Class name=\"" + CkItem.class.getName() + "\"><Super>%Persistent</Super><Property name=\"Code\"><Type>%String</Type></Property>"
				+ "<Index name=\"CodeKey\"><Properties>Code</Properties><Unique>1</Unique></Index></Class></Export>");
			w.close();
			db.utilities().loadRemoteFile(xml.getPath(), "ck");
			Persistent item = (Persistent) db.newCacheObject(CkItem.class.getName()).newJavaInstance();
			// Code was never set on the new object, so the key's entry for it is null.
			assertNull(item.getKey("CodeKey").toArray()[0]);
		} finally {
			db.close();
			server.shutdown();
		}
	}
}

/** The Java proxy of the key test's server class. */
class CkItem extends Persistent {
	public CkItem(CacheObject o) throws CacheException {
		super(o);
	}
}
