/*
 * Writes timestamped, level-tagged log lines to one shared file. The path comes from the
 * SAS_EP_LOG_FILE_NAME environment variable, or otherwise from a per-OS default. The first
 * getLogger call opens the file once in append mode under double-checked locking and tries to
 * widen its POSIX permissions. Each write first checks the file size and, from 2 MiB up, reopens
 * the file truncated before writing. Instances hold only their caller's simple name, while close()
 * ends the single writer for all of them until a later getLogger reopens it.
 */
package com.ralnoro.hadoop.ep.logging;

import com.ralnoro.access.hadoop.ep.utils.OSInformation;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;

public class Logger {

	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes, compared against the file length before every line.
	 */
	private final static long MAX_LOG_SIZE = 2 * 1024 * 1024;

	private final static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss.SSS");

	private static String logFileName;
	private static File logFile;
	private static volatile PrintWriter logPrintWriter;
	private String callerName;

	static {
		// The environment variable wins. Otherwise an OS name starting with "windows"
		// (case-insensitive) gives the Java temp dir plus separator plus sasep.log, and any other
		// OS gives /tmp/sasep.log.
		logFileName = System.getenv("SAS_EP_LOG_FILE_NAME");
		if (logFileName == null) {
			String osName = OSInformation.getOsName().toLowerCase();
			if (osName.startsWith("windows")) {
				logFileName = OSInformation.getJavaTempDir() + OSInformation.getFileSeparator() + "sasep.log";
			} else {
				logFileName = "/tmp/sasep.log";
			}
		}
	}

	private Logger() {
	}

	public static Logger getLogger(Class<?> caller) {
		getLogWriter();
		Logger newLogger = new Logger();
		newLogger.callerName = caller.getSimpleName();
		return (newLogger);
	}

	private static void getLogWriter() {
		if (logPrintWriter == null) {
			synchronized (Logger.class) {
				if (logPrintWriter == null) {
					// Append mode keeps whatever an earlier run already wrote; only a size
					// rollover truncates.
					internalCreateLogWriter(logFileName, true);
				}
			}
		}
	}

	private static void internalCreateLogWriter(String fileName, boolean isAppend) {

		// Create a file object
		logFile = new File(fileName);
		logFile.setWritable(true, true);
		logFile.setReadable(true, true);

		// Set file permissions to read/write/execute for owner, group and others
		Set<PosixFilePermission> permissions = new HashSet<PosixFilePermission>();
		permissions.add(PosixFilePermission.OWNER_READ);
		permissions.add(PosixFilePermission.OWNER_WRITE);
		permissions.add(PosixFilePermission.OWNER_EXECUTE);
		permissions.add(PosixFilePermission.GROUP_READ);
		permissions.add(PosixFilePermission.GROUP_WRITE);
		permissions.add(PosixFilePermission.GROUP_EXECUTE);
		permissions.add(PosixFilePermission.OTHERS_READ);
		permissions.add(PosixFilePermission.OTHERS_WRITE);
		permissions.add(PosixFilePermission.OTHERS_EXECUTE);

		// Create a file writer object and print writer
		try {
			// The writer is opened first because the CREATE option is what makes the file exist
			// before its permissions are set. An IOException from either step leaves the writer
			// null, so every later writeToLog silently drops its message.
			logPrintWriter = openLogWriter(logFile, isAppend);
			Files.setPosixFilePermissions(Paths.get(fileName), permissions);
		} catch (IOException e) {
			System.out.println("ERROR: Failed to create Session Mediation log file writer: " + e.getMessage());
			logPrintWriter = null;
		} catch (UnsupportedOperationException e) {
			// A file system without POSIX permissions (Windows) keeps the file's default ones.
		}
	}

	private static PrintWriter openLogWriter(File file, boolean isAppend) throws IOException {
		// The choice of APPEND or TRUNCATE_EXISTING decides between keeping and emptying the file.
		// NOFOLLOW_LINKS makes the open fail when the path is a symbolic link, on systems that
		// support that option.
		OutputStream out = Files.newOutputStream(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
				isAppend ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, LinkOption.NOFOLLOW_LINKS);
		return new PrintWriter(new OutputStreamWriter(out, Charset.defaultCharset()));
	}

	private void writeToLog(String msg) {
		if (logPrintWriter != null) {
			synchronized (logPrintWriter) {
				// Check for log file growing too big
				long fileSize = logFile.length();
				if (fileSize >= MAX_LOG_SIZE) {
					logPrintWriter.flush();
					logPrintWriter.close();
					try {
						logPrintWriter = openLogWriter(logFile, false);
					} catch (IOException e) {
						System.out.println("ERROR: Failed to re-create a log file writer: " + e.getMessage());
						logPrintWriter = null;
						// After a failed reopen the writer stays null, so this and all later
						// messages are skipped by the null check.
						return;
					}
				}
				LocalDateTime now = LocalDateTime.now();
				logPrintWriter.println(dateTimeFormatter.format(now) + " [" + Thread.currentThread().getName() + "]["
						+ callerName + "] " + msg);
				// PrintWriter buffers, so flushing every line keeps logFile.length() accurate for
				// the size check on the next write.
				logPrintWriter.flush();
			}
		}
	}

	private void writeStackTraceToLog(Throwable ex) {
		StringWriter sw = new StringWriter();
		ex.printStackTrace(new PrintWriter(sw));
		String exceptionAsString = sw.toString();
		writeToLog(exceptionAsString);
	}

	public void debug(Object msg) {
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

	/**
	 * The writer is static, so this stops logging for every Logger instance. The next getLogger
	 * call sees null and reopens the file in append mode.
	 */
	public void close() {
		logPrintWriter.flush();
		logPrintWriter.close();
		logPrintWriter = null;
	}
}
