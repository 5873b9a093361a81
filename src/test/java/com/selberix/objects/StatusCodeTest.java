package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;

import org.junit.Test;

public class StatusCodeTest {

	@Test
	public void okStatusIsNoError() {
		assertFalse(StatusCode.OK.isError());
		assertEquals(0, StatusCode.OK.getCode());
		StatusCode parsed = new StatusCode(new StatusCode(0).getBytes());
		assertFalse(parsed.isError());
		assertEquals(0, parsed.getCode());
	}

	@Test
	public void errorStatusCarriesCodeAndText() throws Exception {
		// as the server sends it: '0', ' ', then a list holding the list (code, text)
		ConnectionInfo ci = new ConnectionInfo();
		Object error = SysListProxy.createSysList(ci);
		SysListProxy.setInteger(error, 5001);
		SysListProxy.setString(error, "ERROR #5001: Name is required");
		Object status = SysListProxy.createSysList(ci);
		SysListProxy.setSysList(status, error);
		byte[] data = SysListProxy.getBinaryData(status);
		byte[] bytes = new byte[data.length + 2];
		bytes[0] = '0';
		bytes[1] = ' ';
		System.arraycopy(data, 0, bytes, 2, data.length);

		StatusCode sc = new StatusCode(bytes);
		assertTrue(sc.isError());
		assertEquals(5001, sc.getCode());
		assertEquals("ERROR #5001: Name is required", sc.getText());
		// a status read from a call's output is parsed only when asked: the text comes first here
		assertEquals("ERROR #5001: Name is required", new StatusCode(bytes, null).getText());
	}
}
