/*
 * Keeps a Livy session alive from a background thread by pinging it every 45 seconds until the
 * session ends. Synapse sessions get a timeout-reset request, and a reply code other than 200
 * stops the loop. Other sessions have their state read, and the loop stops once that state is
 * terminal. Any exception, including an interrupt during the sleep, is logged and ends the thread
 * without retry.
 */
package com.ralnoro.spark.ep;

import com.ralnoro.hadoop.ep.logging.ClientLogger;

import java.io.IOException;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LivyHeartBeat extends Thread
{
    private static final ClientLogger logger = ClientLogger.getLogger(LivyHeartBeat.class);

    private final LivyClient livyClient;
    private final int sessionId;
    private final boolean isSynapseSession;
    public LivyHeartBeat(LivyClient client, int id, boolean isSynapse)
    {
        this.livyClient = client;
        this.sessionId = id;
        this.isSynapseSession = isSynapse;
    }
    
    @Override
    public void run()
    {
        boolean keepAlive;
        try
        {
            while(true)
            {
                keepAlive = isSynapseSession
                    ? (livyClient.sendSynapseResetTimeout(sessionId) == 200)
                    : sendGetStatusToKeepAlive();
                if( !keepAlive )
                    break;
                // The wait comes after the first ping, so the session is refreshed right away when
                // the thread starts.
                Thread.sleep(45000);
            }
        }
        catch(Exception e)
        {
            logger.error("Exception occurred", e);
        }
        logger.info("Livy session has been closed. Heartbeat thread terminated.");
    }

    private boolean sendGetStatusToKeepAlive()
        throws IOException, JSONException
    {
        JSONObject jSessionResponse = this.livyClient.getSessionState(this.sessionId);

        String state = jSessionResponse.getString("state");
        // Any state outside this list, including one not named here, counts as alive and keeps the
        // heartbeat going.
        if( !(state.equals("not_found") || state.equals("shutting_down") || state.equals("dead") || state.equals("killed") ||
                state.equals("error") || state.equals("success")) )
            return true;
        logger.info("Livy session heartbeat thread terminated. Session "+sessionId+" state: "+state);
        return false;
    }
}
