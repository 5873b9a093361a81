/*
 * Starts JMSGateway with a log file path and one more argument after the port, and creates an
 * Inbox inside the gateway by class name. Its single text message is fetched through getJMSMessage
 * as a handle, and getText is then called on that handle remotely. A second fetch from the emptied
 * inbox gives null. Finally the log file must mention JMS_GET_MESSAGE.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import org.junit.Test;

import standin.StandInGatewayClient;

/** The Java Gateway's JMS variant: the server (the stand-in) fetches messages through a consumer the gateway holds. */
public class JMSGatewayTest {

	/** The JMS provider of this test: a consumer of text messages queued in memory. */
	public static class Inbox implements MessageConsumer {
		/**
		 * Messages wait in FIFO order; every receive variant takes the head at once, or null when
		 * empty, and never waits.
		 */
		private final LinkedList mMessages = new LinkedList();

		public Inbox(String text) {
			// The message is a proxy over TextMessage, with Text answering its calls.
			mMessages.add(Proxy.newProxyInstance(Inbox.class.getClassLoader(), new Class[] { TextMessage.class }, new Text(text)));
		}

		public synchronized Message receiveNoWait() {
			return mMessages.isEmpty() ? null : (Message) mMessages.removeFirst();
		}

		public Message receive(long timeout) {
			return receiveNoWait();
		}

		public Message receive() {
			return receiveNoWait();
		}

		public String getMessageSelector() {
			return null;
		}

		public MessageListener getMessageListener() {
			return null;
		}

		/**
		 * The listener is not kept, so this consumer can only be polled.
		 */
		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static class Text implements InvocationHandler {
		private final String mText;

		Text(String text) {
			mText = text;
		}

		public Object invoke(Object proxy, Method m, Object[] args) throws Exception {
			// getText gives the stored text; any other call is invoked on this handler, which
			// succeeds only for methods Object declares, such as toString or hashCode.
			return m.getName().equals("getText") ? mText : m.invoke(this, args);
		}
	}

	@Test
	public void fetchesMessagesAndLogsAsStarted() throws Exception {
		File log = File.createTempFile("jmsgateway", ".log");
		log.deleteOnExit();
		GatewayProcess gw = new GatewayProcess("com.selberix.gateway.JMSGateway", log.getPath(), "0");
		try {
			StandInGatewayClient c = gw.client();
			c.connect("USER", new String[0], false, 0);
			// create returns a handle for an Inbox built inside the gateway with the text hello.
			String inbox = c.create("com.selberix.gateway.JMSGatewayTest.Inbox", null, new Object[] { "hello" });
			// 100 is passed as the wait, but the Inbox answers at once either way.
			String message = c.getJMSMessage(inbox, 100);
			assertEquals("javax.jms.TextMessage", c.getReturnType());
			assertEquals("hello", c.call(message, "getText", null, new Object[0]));
			// The inbox held one message, so the second fetch gives null.
			assertNull(c.getJMSMessage(inbox, 0));
			c.disconnect();
			// the log file given after the port and before the system class level
			assertTrue(new String(Files.readAllBytes(log.toPath()), "ISO8859_1").indexOf("JMS_GET_MESSAGE") > 0);
		} finally {
			gw.stop();
		}
	}
}
