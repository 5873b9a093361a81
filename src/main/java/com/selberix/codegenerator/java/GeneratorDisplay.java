package com.selberix.codegenerator.java;

/**
 * Receives the progress messages of a generator run, one line at a time.
 */
public interface GeneratorDisplay {
	void add(String msg);
}
