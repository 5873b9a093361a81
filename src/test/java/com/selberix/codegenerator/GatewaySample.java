package com.selberix.codegenerator;

/** A Java class for which the Java Gateway generates a server class (GatewayGenerateStandInTest). */
public class GatewaySample {
	public int count;

	public String greet(String who) {
		return "Hello " + who;
	}

	public static int twice(int x) {
		return 2 * x;
	}
}
