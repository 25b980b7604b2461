/*
 * Writes timestamped, level-tagged log lines to standard output, each carrying the thread name and
 * the caller class's simple name. The first getLogger call creates one PrintWriter over
 * System.out, shared by every instance; each instance keeps only its caller name. Each level
 * method prefixes the message and hands it to writeToLog, which locks the shared writer so lines
 * from different threads don't interleave, and flushes after every line.
 */
package com.ralnoro.hadoop.ep.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ClientLogger {
	
	private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS");

	/**
	 * Volatile is what makes the double-checked locking in getLogWriter work: a thread that sees a
	 * non-null value also sees a fully built writer.
	 */
	private static volatile PrintWriter logPrintWriter;
	private String callerName;

	private ClientLogger() {
	}

	public static ClientLogger getLogger(Class<?> caller) {
		getLogWriter();
		ClientLogger newLogger = new ClientLogger();
		newLogger.callerName = caller.getSimpleName();
		return(newLogger);
	}

	private static void getLogWriter() {
		if (logPrintWriter == null) {
			synchronized (ClientLogger.class) {
				if (logPrintWriter == null) {
					logPrintWriter = new PrintWriter(System.out);
				}
			}
		}
	}

	private void writeToLog(String msg) {
		if (logPrintWriter != null) {
			synchronized (logPrintWriter) {
				LocalDateTime now = LocalDateTime.now();
				// The line format is the timestamp, the thread name in brackets, the caller name
				// in brackets, then the already-prefixed message.
				logPrintWriter.println(dateTimeFormatter.format(now) + " [" + Thread.currentThread().getName() + "]["
						+ callerName + "] " + msg);
				logPrintWriter.flush();
			}
		}
	}

	private void writeStackTraceToLog(Throwable ex) {
		StringWriter sw = new StringWriter();
		// Printing the trace into a StringWriter turns the whole trace, including causes, into one
		// string, so it goes through the same locked, timestamped write. The message and the trace
		// take the lock separately, so another thread's line can fall between them.
		ex.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();
		writeToLog(exceptionAsString);
	}

	public void debug(Object msg) {
		// String concatenation turns a null msg into "DEBUG: null" rather than throwing.
		writeToLog("DEBUG: " + msg);
	}

	public void debug(Object msg, Throwable t) {
		writeToLog("DEBUG: " + msg);
		writeStackTraceToLog(t);
	}

	public void error(Object msg) {
		writeToLog("ERROR: " + msg);
	}

	public void error(Object msg, Throwable t) {
		writeToLog("ERROR: " + msg);
		writeStackTraceToLog(t);
	}

	public void info(Object msg) {
		writeToLog("INFO: " + msg);
	}

	public void info(Object msg, Throwable t) {
		writeToLog("INFO: " + msg);
		writeStackTraceToLog(t);
	}

	public void warn(Object msg) {
		writeToLog("WARN: " + msg);
	}

	public void warn(Object msg, Throwable t) {
		writeToLog("WARN: " + msg);
		writeStackTraceToLog(t);
	}

	public void fatal(Object msg) {
		writeToLog("FATAL: " + msg);
	}

	public void fatal(Object msg, Throwable t) {
		writeToLog("FATAL: " + msg);
		writeStackTraceToLog(t);
	}

	public void trace(Object msg) {
		writeToLog("TRACE: " + msg);
	}

	public void trace(Object msg, Throwable t) {
		writeToLog("TRACE: " + msg);
		writeStackTraceToLog(t);
	}

}
