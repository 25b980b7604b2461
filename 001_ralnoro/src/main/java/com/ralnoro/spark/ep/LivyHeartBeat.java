/*
 * Background thread that polls a Livy session's state every 45 seconds. It stops when the client
 * is closed, when the session reaches a terminal state, or when any exception is logged, including
 * an interrupt during sleep.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

import org.codehaus.jettison.json.JSONObject;

public class LivyHeartBeat extends Thread{
   
   private static final ClientLogger logger = ClientLogger.getLogger(LivyHeartBeat.class);
    private final LivyClient livyClient;
    private final int sessionId;

    public LivyHeartBeat(LivyClient client, int id) {
        livyClient = client;
        sessionId = id;
    }   
    
    @Override
    public void run() {
        try {
            while (true) {
                // Checked before each poll, so a closed client ends the thread without sending
                // another request.
                if(livyClient.isClosed()) {
                    logger.info("Livy session has been closed. Livy session heartbeat thread terminated.");
                    break;
                }
                JSONObject jSessionResponse = livyClient.getSessionState(sessionId);
                String state = jSessionResponse.getString("state");
                // Any other state, such as idle or busy, keeps the loop polling.
                if ((state.equals("not_found")) || 
                    (state.equals("shutting_down")) || 
                    (state.equals("dead")) || 
                    (state.equals("killed")) || 
                    (state.equals("error")) ||
                    (state.equals("success"))) {
                    logger.info("Livy session heartbeat thread terminated. Session " + sessionId + " state: " + state);
                    break;
                }
                sleep(45000);
           }
       } catch (Exception e) {
           logger.error("Exception occurred", e);
       }
    }
}
