package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.SysListProxy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

/**
 * A Java Gateway that also receives JMS messages for the server: JMS_GET_MESSAGE names a
 * MessageConsumer created earlier through the gateway and a timeout, and is answered with the
 * received message as a proxied object.
 */
public class JMSGateway extends JavaGateway {

	private static final Class[] MESSAGE_TYPES = { TextMessage.class, BytesMessage.class,
		MapMessage.class, ObjectMessage.class, StreamMessage.class };

	JMSGateway(Socket socket, int port, LogFileStream logFile) throws Exception {
		super(socket, port, logFile);
	}

	/**
	 * The JMS message interface a message class implements, "javax.jms.Message" when none of the
	 * specific ones.
	 */
	static String getSpecificMessageType(Class c) {
		for (int i = 0; i < MESSAGE_TYPES.length; i++) {
			if (MESSAGE_TYPES[i].isAssignableFrom(c))
				return MESSAGE_TYPES[i].getName();
		}
		return Message.class.getName();
	}

	/**
	 * Reads the consumer's oref and a timeout in milliseconds (0 = do not wait, negative = wait
	 * until a message comes). Replies with the message's server type and oref, or an empty type
	 * and no oref when none came in time.
	 */
	void getJMSMessage() throws Exception {
		try {
			String consumerOref = SysListProxy.getString(inMessage.wire);
			int timeout = SysListProxy.getInteger(inMessage.wire);
			if (logFile != null) logFile.logApi(" >> JMS_GET_MESSAGE");
			MessageConsumer consumer = (MessageConsumer) orefRegistry.get(consumerOref);
			if (consumer == null)
				throw new GatewayException("No message consumer for oref: " + consumerOref);
			Message msg;
			if (timeout > 0)
				msg = consumer.receive(timeout);
			else if (timeout == 0)
				msg = consumer.receiveNoWait();
			else
				msg = consumer.receive();
			String oref = null;
			String type = "";
			if (msg != null) {
				type = getSpecificMessageType(msg.getClass());
				// the server hands out the oref of each new Java object
				SysListProxy.writeHeader(outMessage.wire, MESSAGE_JAVA_OBJECT_CREATED);
				SysListProxy.setInteger(outMessage.wire, 1);
				SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(type));
				outMessage.send(0);
				inMessage.readHeader();
				oref = SysListProxy.getString(inMessage.wire);
				orefRegistry.put(oref, msg);
				orefToClassMap.put(oref, type);
			}
			SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_GET_MESSAGE);
			SysListProxy.setString(outMessage.wire, TypeMap.getCacheClassName(type));
			SysListProxy.setString(outMessage.wire, oref);
			outMessage.send(0);
			if (logFile != null) logFile.logApi(" << JMS_GET_MESSAGE");
		} catch (Throwable throwable) {
			processException(throwable);
		}
	}

	/**
	 * Started as the Java Gateway is: port, then an optional log file and system class level.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0)
			throw new GatewayException("Port number must be supplied as the first command line argument");
		int port = Integer.parseInt(args[0]);
		LogFileStream logFile = null;
		if (args.length == 2 || args.length == 3)
			logFile = new LogFileStream(args[1]);
		if (args.length == 3)
			systemClassLevel = Integer.parseInt(args[2]);
		// Only this machine may connect: a session loads classes and calls methods as it asks.
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			while (true) {
				Socket socket = server.accept();
				try {
					socket.setReuseAddress(true);
					socket.setTcpNoDelay(true);
					new JMSGateway(socket, port, logFile).start();
				} catch (Exception clientException) {
					clientException.printStackTrace();
					socket.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new GatewayException("[JMS Gateway] Communication link failure: " + e.getMessage());
		}
	}
}
