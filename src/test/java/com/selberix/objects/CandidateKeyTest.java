package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CandidateKeyInfoData;

import org.junit.Test;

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
		assertTrue(SysListProxy.atEnd(list));
		assertEquals(key, back);
		assertEquals("Smith||Anna", back.toIdValue());

		// a slot never set travels as an undefined item
		Object more = SysListProxy.createSysList();
		SysListProxy.setInteger(more, 1);
		new CandidateKey(info()).stuffToSysList(more);
		SysListProxy.rewind(more);
		assertEquals(1, SysListProxy.getInteger(more));
		assertTrue(SysListProxy.isUndefined(more));
		assertNull(SysListProxy.getString(more));
		assertNull(SysListProxy.getString(more));
		assertTrue(SysListProxy.atEnd(more));
	}
}
