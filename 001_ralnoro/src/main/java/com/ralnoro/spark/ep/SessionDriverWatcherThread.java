package com.ralnoro.spark.ep;

/**
 * Base thread for watching the session driver; can be terminated by the caller.
 */
public abstract class SessionDriverWatcherThread extends Thread {
    
	/**
	 * Subclasses define how the watcher stops; callers use this in place of stopping the thread
	 * directly.
	 */
	abstract public void terminate();
	
}
