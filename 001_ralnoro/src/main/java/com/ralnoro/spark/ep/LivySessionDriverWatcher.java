package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

/**
 * Polls the driver statement state every 2 seconds until terminate() is called or the statement
 * fails. A final state of 1 leaves the session open.
 */
public class LivySessionDriverWatcher extends SessionDriverWatcherThread
{
   private static final ClientLogger logger = ClientLogger.getLogger(LivySessionDriverWatcher.class);
   private final LivySession livySession;
   private final LivyClient livyClient;
   private final int sessionId;
   private final int stmtId;
   private final SocketConnectionInfo sessionSocketInfo;
   private volatile boolean keepRunning = true;

   LivySessionDriverWatcher(LivySession livySession, LivyClient client, int session, int stmt, SocketConnectionInfo connInfo) {
      this.livySession = livySession;
      livyClient = client;
      sessionId = session;
      stmtId = stmt;
      sessionSocketInfo =  connInfo;
   }

   /**
    * The flag is set before notify, so the woken wait ends the loop without waiting out the full 2
    * seconds.
    */
   @Override
   public void terminate() {
      keepRunning = false;
      synchronized(this){ 
         notify();
      }
   }

   @Override
   public void run() {
      int rc = 1;
      try {
         // A failed driver statement (rc 2) ends polling at once. An exception, including an
         // interrupt, ends the loop with rc 2.
         while(keepRunning && rc == 1) {
            rc = livyClient.getSessionDriverProgramState(sessionId, stmtId);
            synchronized(this){ 
               this.wait(2000);
            }
         }
      } catch(Exception ignore) {
         rc = 2; 
      }  
      // A failed driver program tears down the session and its server socket.
      if(rc != 1) {
         try{ 
            livySession.close(); 
            if(sessionSocketInfo != null)
               sessionSocketInfo.getServerSocket().close();
         } catch(Exception ignore) {}
      }
      logger.info("Session driver watcher thread has been terminated.");
   }
}
