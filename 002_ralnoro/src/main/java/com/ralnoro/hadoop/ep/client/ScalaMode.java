package com.ralnoro.hadoop.ep.client;

/**
 * How a Scala request is run by a session: SHELL interprets the code line by line in the
 * session's interpreter, so values persist between requests; CLASS compiles the code as a driver
 * class and runs it.
 */
public enum ScalaMode {
  SHELL,
  CLASS
}
