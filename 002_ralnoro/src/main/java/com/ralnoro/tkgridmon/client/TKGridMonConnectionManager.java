package com.ralnoro.tkgridmon.client;

import java.awt.Label;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

/**
 * Manages connections between the LocalMon UI and tkgridmon.
 * 
 * @see TKGridMonNode
 * 
 * 
 */
public class TKGridMonConnectionManager {

    private int connectionTimeoutSeconds=120;
    private int unresponsiveTimeoutSeconds=30;
    private String shellCommand;
    private String startCommand;
    private java.net.ServerSocket serverSocket;
    private java.net.Socket socket;
    private int maxRanks = 10000;

    // ASSUMPTION: only a single long running initial connection handler
    // Count on not getting a lot of bogus requests on our TKGridMon port

    /** Incoming connection requests queue */
    private final BlockingQueue<Socket> socketQueue = new LinkedBlockingQueue<Socket>();

    /** Network read buffer */
    private final byte[] nameBuffer = new byte[64];

    /** Network read buffer */
    private final byte[] userIDBuffer = new byte[60];

    /** Grid nodes */
    private TKGridMonNode[] nodes = new TKGridMonNode[200];
    private int highRank;

    /**
     * Construct without any netowrk connections.
     */
    public TKGridMonConnectionManager() {
        if (File.separatorChar == '/') {
            // unix; use Bourne shell by default
            shellCommand = "/bin/sh";
        } else {
            shellCommand = "cmd /c";
        }
    }

    private final Object nodeLock = new Object();

    // #####################################################################
    // Lifecycle
    // #####################################################################

    Process tkgridmonProcess;

    public boolean isStarted = false;

    /**
     * Shutdown the TKGridMon process and close our server socket to which it
     * connects and looks for a client. Closing the socket accepting input from
     * tkgridmon cause the SASGridMon process to terminate because of the I/O
     * error.
     */
    public synchronized void shutdownNow() {
        if (tkgridmonProcess != null)
            tkgridmonProcess.destroy();

        close(socket);
        socket = null;

        close(serverSocket);
        serverSocket = null;
    }

    private void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // no-op
            }
        }
    }

    private void close(ServerSocket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                // no-op
            }
        }
    }

    // #####################################################################
    // Startup
    // #####################################################################
    /**
     * Start a TKGridMon process and wait for it to connect to our port. Fork a
     * thread to begin reading nodes.
     * 
     * @param port
     * @throws IOException
     */
    public synchronized void startTKGridMon(int port) throws IOException {

        // clean up the last go-around if we have any
        close(serverSocket);

        // Listen on the grid port through which the TKGridMon process will
        // connect to us.

        int serverport = port;

        serverSocket = new ServerSocket(serverport);
        log("ServerSocket open on " + serverSocket.getLocalPort());

        // Fork a thread to handle future connection

        // Fork a thread to read node usage from the socket

        Thread connectionHandler = new Thread(new Runnable() {
            public void run() {
                try {
                    // Add the first connection
                    socket = serverSocket.accept();

                    // Wait until data is available
                    DataInputStream dis = new DataInputStream(
                            socket.getInputStream());
                    while (serverSocket != null && dis.available() == 0) {
                        Thread.sleep(100);
                    }

                    socketQueue.add(socket);

                    // Now enter read into the nodes
                    while (true)
                        readRecord(dis);
                } catch (Exception e) {
                    shutdownNow();
                }
            }
        }, "socketHandler");
        connectionHandler.setDaemon(true);
        connectionHandler.start();

        startProcess(serverSocket.getLocalPort());

        // Make sure we can establish connection before returning
        try {
            Socket success = socketQueue.poll(getConnectionTimeoutSeconds(),
                    TimeUnit.SECONDS);
            if (success == null) {
                JFrame frame = new JFrame();
                Label l = new Label("Failed to connect ");
                frame.add(l);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setSize(150, 70);
                frame.show();

                shutdownNow();
                throw new IOException("TKGridMon failed to start within "
                        + getConnectionTimeoutSeconds() + " seconds");

            }
            if (!LocalMon.noUI)
                log("TKGridMon ready on port " + success.getLocalPort());
        } catch (Exception e) {
            shutdownNow();
            throw new IOException(e.getMessage());
        }

        // Fork a thread to monitor for unresponsive nodes. Sweep through
        // the nodes, marking the ones that we haven't received updates
        // as "unresponsive".

        Thread unresponsiveSweeper = new Thread(new Runnable() {
            public void run() {
                while (serverSocket != null) {
                    checkNodes();
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                    }
                }
            }

        }, "node-sweeper");
        unresponsiveSweeper.setDaemon(true);
        unresponsiveSweeper.start();
        isStarted = true;
    }

    /**
     * Sweep through the nodes marking the ones as unresponsive if
     * they haven't been recieved update packets recently.
     * 
     * @see TKGridMonNode#isUnresponsive()
     * @see #getUnresponsiveTimeoutSeconds()
     */
    protected void checkNodes() {
        synchronized (nodeLock) {
            long threshold = System.currentTimeMillis() - (getUnresponsiveTimeoutSeconds() * 1000);
            for (TKGridMonNode node : nodes) {
                if (node != null
                        && !node.isUnresponsive()
                        && node.getLastUpdateTime() < threshold) {

                    node.setUnresponsive(true); // will get highlighted by the
                    // renderer
                }
            }
        }
    }

    // #####################################################################
    // Accessing underlying node info
    // #####################################################################

    /**
     * Get the grid nodes. These may still be being updated, so we don't want
     * people to hold onto these for a ling time.
     * 
     * @see #getCopyOfNodes
     */
    public TKGridMonNode[] getNodes() {
        TKGridMonNode[] snapshot = null;
        synchronized (nodeLock) {
            snapshot = nodes;
        }
        return snapshot;
    }

    /**
     * Return a copy of the current notes. Use this if you want to hold on to
     * a snapshot for a period of time (e.g. paging through a JTable data
     * model).
     * 
     * @return snapshot of the nodes
     * @see #getNodes()
     */
    public TKGridMonNode[] getCopyOfNodes() {
        TKGridMonNode[] snapshot = null;
        synchronized (nodeLock) {
            if (nodes != null) {
                snapshot = new TKGridMonNode[nodes.length];
                for (int i = 0; i < nodes.length; i++) {
                    if (nodes[i] != null)
                        snapshot[i] = nodes[i].copy();
                }
            }
        }
        return snapshot;
    }

    /**
     * The number of nodes is the number of highest rank + 1
     */
    public int getNodeCount() {
        return (highRank + 1);
    }

    // ####################################################################
    // Command execution
    // ####################################################################

    /**
     * Kick off a TKGridMon process.
     * 
     * 
     * @param guiport
     */
    protected void  startProcess(int guiport) {
        // Construct the grid monitor command

        List<String> cmds= new ArrayList<String>();
        startCommand = startCommand.trim();

        if(startCommand.contains("sdssas"))
        {
            for(int x=0; x<startCommand.split(" ").length; x++)
            {
                if(!startCommand.split(" ")[x].trim().isEmpty())
                {
                    cmds.add(startCommand.split(" ")[x].trim());
                }
            }
        }
        else
            cmds.add(startCommand);

        cmds.add("-showranks");
        cmds.add("-shownice");
        cmds.add("-nousers");
        cmds.add("-extcpus");
        cmds.add("-guiport"); cmds.add(Integer.toString(guiport));


        log("Executing " + cmds);


        Thread cmdHandler = new Thread(new Runnable() {
            public void run() {
                try {
                    execCommand((String[]) cmds.toArray(new String[cmds.size()]), null);
                } catch (Exception e) {
                    // no-op
                }
            }

        }, "execCommand");
        cmdHandler.setDaemon(true);
        cmdHandler.start();
    }

    // ####################################################################
    // TKGridMon Data Format Reading
    // ####################################################################

    /**
     * Read a record of from the provided input stream.
     * 
     * @param dis
     *            input stream
     * @throws IOException
     */
    protected void readRecord(DataInputStream dis) throws IOException {
        // STRUCTURE "GridNodeHeader"
        /* Only sent on ranks, not on masters */

        byte nameBuffer[] = this.nameBuffer;

        String name = readString(dis, nameBuffer);
        int rank = intSwap(dis.readInt());
        int nprocs = intSwap(dis.readInt());
        int ncpus = intSwap(dis.readInt());
        if (nprocs < 0)
            throw new IOException("Illegal process count for " + name + " of " + nprocs);
        // the record carries 32 + 256 CPU levels at most
        if (ncpus < 0 || ncpus > 32 + 256)
            throw new IOException("Illegal cpu count for " + name + " of " + ncpus);

        TKGridMonNode node = getNode(name, rank, ncpus);
        node.setLastUpdateTime(System.currentTimeMillis());
        node.setUnresponsive(false);




        // STRUCTURE "input"
        /* Only sent on ranks, not on masters */
        for (int i = 0; i < 32; i++) {
            int cpuLevel = dis.readInt();
            if (i < ncpus)
            {
                node.setCpuLevel(i, firstInt(intSwap(cpuLevel)));
                node.setMeanCpuLevel(i, secondInt(intSwap(cpuLevel)));
            }

        }

        int bytesIn = intSwap(dis.readInt());
        int bytesOut = intSwap(dis.readInt());
        node.setMemTotal(intSwap(dis.readInt()) & 0xFFFFFFFFL); // convert to unsigned
        node.setMemFree(intSwap(dis.readInt()) & 0xFFFFFFFFL); // convert to unsigned
        int nusers = intSwap(dis.readInt());
        if (nusers < 0)
            throw new IOException("Illegal user count for " + name + " of " + nusers);
        int netmax = intSwap(dis.readInt());
        if (netmax == 0) netmax = 100000000;
        node.setBytesIn(getNetworkLevel(bytesIn, netmax));
        node.setBytesOut(getNetworkLevel(bytesOut, netmax));
        node.setMaxNet(netmax);

        intSwap(dis.readInt()); // clock speed, unused
        // STRUCTURE "rank_more_stuff"
        long ntotal = longSwap(dis.readLong()); // mem total (bigger chance)
        if (ntotal > 0)
            node.setMemTotal(ntotal);
        long nfree = longSwap(dis.readLong()); // mem free (bigger chance)
        if (nfree > 0)
            node.setMemFree(nfree);
        for (int i = 0; i < 1; i++)
            dis.readInt(); // longpad

        // STRUCTURE "input_part2"

        if (ncpus > 32) {
            for (int i = 0; i < 256; i++) {
                int cpuLevel = dis.readInt();
                if (i + 32 < ncpus)
                {
                    node.setCpuLevel(i + 32, firstInt(intSwap(cpuLevel)));
                    node.setMeanCpuLevel(i + 32, secondInt(intSwap(cpuLevel)));
                }
            }
        }

        // SEND_OLD_USER_PROCESSES

        // STRUCTURE "rank_info":
        List<TKGridMonProcess> processes = new ArrayList<TKGridMonProcess>();

        for (int i = 0; i < nprocs; i++) {

            String hostName = readString(dis, nameBuffer);
            String owner = readString(dis, this.userIDBuffer);
            TKGridMonProcess process = new TKGridMonProcess(owner);

            process.setHostName(hostName);
            process.setCompletedConnections(intSwap(dis.readInt()));
            process.setRank(intSwap(dis.readInt()));
            process.setPort(intSwap(dis.readInt()));
            process.setCpuUsage(intSwap(dis.readInt()));
            process.setPid(intSwap(dis.readInt()));
            process.setMemUsed(intSwap(dis.readInt()) & 0xFFFFFFFFL); // convert to unsigned
            process.setMemTotal(intSwap(dis.readInt()) & 0xFFFFFFFFL); // convert to unsigned

            process.setParentpid(intSwap(dis.readInt()));
            process.setMaxTime(intSwap(dis.readInt()));
            process.setTimeLeft(intSwap(dis.readInt()));
            process.setSnapServerPort(intSwap(dis.readInt()));
            process.setSnapStartTime(intSwap(dis.readInt()));
            process.setSnapLastUseTime(intSwap(dis.readInt()));
            process.setNice(intSwap(dis.readInt()));
            process.setActiveC(shortSwap(dis.readShort()));
            process.setPendingC(shortSwap(dis.readShort()));
            for (int j = 0; j < 0; j++)
                dis.readInt(); // pad to long (64-bit)
            processes.add(process);
        }
        node.setProcessInfo(processes.toArray(new TKGridMonProcess[processes.size()]));

        // STRUCTURE "user_info":

        List<TKGridMonUser> users = new ArrayList<TKGridMonUser>();
        for (int i = 0; i < nusers; i++) {
            String hostName = readString(dis, nameBuffer);
            String owner = readString(dis, nameBuffer);

            TKGridMonUser user = new TKGridMonUser(owner);
            user.setCpuUsage(intSwap(dis.readInt()));
            user.setMemUsed(intSwap(dis.readInt()));
            user.setMemTotal(intSwap(dis.readInt()));
            user.setProcesses(intSwap(dis.readInt()));
            user.setHostName(hostName);
            for (int j = 0; j < 7; j++)
                dis.readInt(); // pad to long (64-bit)
            users.add(user);
        }
    }

    /**
     * Get the node for the rank and name. Returns the pre-constructed instance
     * if we already have it allocated, else a new instance.
     * 
     * @param name
     *            hostname
     * @param rank
     *            rank number
     * @param cpuCount
     *            number of CPU/cores
     * @return a node
     */
    @SuppressWarnings("unused")
    protected TKGridMonNode getNode(String name, int rank, int cpuCount)
            throws IOException {
        // the nodes array is "sparsely" populated; rank also must be checked
        if(rank>=0 && rank <= getMaxRanks())
        {

            TKGridMonNode node = null;
            if (rank < nodes.length
                    && (node = nodes[rank]) != null
                    && !node.getName().equals(name)) {
                System.out.println("## WARNING: Rank " + rank + " has "
                        + node.getName() + " change to " + name);
            }
            if (node == null) {
                node = new TKGridMonNode(name, rank, cpuCount);
                if (rank >= nodes.length) {
                    int newsize = ((nodes.length * 3) / 2) + 1; // 50% larger
                    if (newsize <= rank)
                        newsize = rank + 1;
                    synchronized (nodeLock) {
                        TKGridMonNode array[] = new TKGridMonNode[newsize];
                        System.arraycopy(nodes, 0, array, 0, nodes.length);
                        nodes = array;
                    }
                }
                nodes[rank] = node;

                // Computing node count without relying on nodes.length
                if (rank > highRank)
                    highRank = rank;

            }
            return node;
        }
        else
            throw new IOException("Illegal rank for " + name + " of " + rank);

    }

    /**
     * Extract a network level from network counters and our network maximum.
     * 
     * @param n
     *            network count
     * @param netmax
     *            network maximum
     * @return Network level in the range 0-100 inclusive
     */
    protected byte getNetworkLevel(int n, int netmax) {
        return (byte) Math.min(100, n / (netmax / 100));
    }

    /**
     * Read a string from the provided input stream. It will be null terminated
     * in the buffer, which is returned as a string.
     * 
     * @param dis
     *            input stream
     * @param buffer
     *            reuse buffer
     * @return the returned string
     */
    protected String readString(DataInputStream dis, byte[] buffer) {
        int offset = 0;


        try {
            dis.readFully(buffer, offset, buffer.length - offset);
        } catch (IOException e) {
            // Connection to the grid lost
    	    LocalMon.ConnectionLost.add(new Label("Connection to grid lost"));
    	    LocalMon.ConnectionLost.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
    	    LocalMon.ConnectionLost.setLocation(100, 100);
			LocalMon.ConnectionLost.setVisible(true); 

        }

        int end = 0;
        while (end < buffer.length && buffer[end] != 0)
            ++end;
        return new String(buffer, 0, end);
    }

    // #####################################################################
    // Convenience methods
    // #####################################################################

    public static int intSwap(int x) {
        return (int) ((x & 0xff) << 24 | (x & 0xff00) << 8
                | (x & 0xff0000) >>> 8 | (x & 0xff000000l) >>> 24);
    }

    public static long longSwap(long i) {
        return (long) ((i & 0xffl) << 56 | (i & 0xff00l) << 40
                | (i & 0xff0000l) << 24 | (i & 0xff000000l) << 8
                | (i & 0xff00000000l) >>> 8 | (i & 0xff0000000000l) >>> 24
                | (i & 0xff000000000000l) >>> 40 | (i & 0xff00000000000000l) >>> 56);
    }

    public static int shortSwap(short i) {
        return (int) (i & 0xff00) >>> 8 | (i & 0xff) << 8;
    }

    public static int firstInt(int i) {
        return i & 0x000000FF;
    }

    public static int secondInt(int i) {
        return (i >> 16) & 0x000000FF;
    }

    // #####################################################################
    // Command execution
    // #####################################################################

    /**
     * Execute a command synchronously.
     * 
     * @param cmd
     *            command-line command
     * @param envvars
     * @return command exit value
     * @throws IOException
     *             if the command fails to run
     */
    protected int execCommand(String[] cmd, Map<String, String> envvars) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(cmd);

        if (envvars != null) {
            for (Map.Entry<String, String> ev : envvars.entrySet()) {
                builder.environment().put(ev.getKey(), ev.getValue());
            }
        }

        // add GRIDHOST environment
        builder.environment().put("GRIDHOST", LocalMon.gridHost + ":" +LocalMon.gridInstall);

        tkgridmonProcess = builder.start();

        // Drain the error stream concurrently so the child never blocks on it
        final InputStream errStream = tkgridmonProcess.getErrorStream();
        final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
        Thread errDrainer = new Thread(new Runnable() {
            public void run() {
                byte[] buf = new byte[1024];
                int n;
                try {
                    while ((n = errStream.read(buf)) != -1)
                        errBytes.write(buf, 0, n);
                } catch (IOException e) {
                    // no-op
                }
            }
        }, "execCommand-stderr");
        errDrainer.setDaemon(true);
        errDrainer.start();

        BufferedReader br = new BufferedReader(new InputStreamReader(
                tkgridmonProcess.getInputStream()));
        StringBuffer serr = new StringBuffer();
        String line = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0)
                continue; // Empty line
            if (serr.length() > 0)
                serr.append("\n");
            serr.append(line);

            if (line.contains("Unable to enumerate grid")) {
                shutdownNow();
            }
        }
        log(serr.toString());

        // Catch any errors as well
        serr = new StringBuffer();
        try {
            errDrainer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        br = new BufferedReader(new InputStreamReader(
                new ByteArrayInputStream(errBytes.toByteArray())));
        line = null;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0)
                continue; // Empty line
            if (serr.length() > 0)
                serr.append("\n");
            serr.append(line);
        }
        if(serr.length()>0){
            log(serr.toString());
            throw new IOException(serr.toString());
        }

        int rc;
        try {
            rc = tkgridmonProcess.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted waiting for TKGridMon");
        }
        if(rc != 0 ) {
            tkgridmonProcess.destroy();
        }
        return rc;
    }

    // #####################################################################
    // Configuration
    // #####################################################################

    /**
     * The local command that we use to initiate the tkgridmon program. This
     * is "/bin/sh" on unix-like systems (e.g. Linux, IBM AIX, Solaris) and
     * "cmd /c" on Windows.
     * 
     * @return the command used to execute a shell
     */
    public String getShellCommand() {
        return shellCommand;
    }

    /**
     * Set the command used to execute a shell from the current platform. You
     * may use another shell such as a C shell or Korn shell as well.
     * 
     * @param shellCommand
     *            the shell to use
     */
    public void setShellCommand(String shellCommand) {
        this.shellCommand = shellCommand;
    }

    /**
     * The command to start tkgridmon.
     * 
     * @return the command
     */
    public String getStartCommand() {
        return startCommand;
    }

    /**
     * The command to start tkgridmon.
     * 
     * @param command
     */
    public void setStartCommand(String command) {
        this.startCommand = command;
    }

    /**
     * The number of seconds after requesting a connection to the tkgridmon
     * process after which we consider a timeout to have occurred.
     * 
     * @return timeout in seconds
     */
    public int getConnectionTimeoutSeconds() {
        return connectionTimeoutSeconds;
    }

    public void setConnectionTimeoutSeconds(int connectionTimeoutSeconds) {
        this.connectionTimeoutSeconds = connectionTimeoutSeconds;
    }

    /**
     * The maximum number of seconds between updates.
     * 
     * @return timeout in seconds
     */
    public int getUnresponsiveTimeoutSeconds() {
        return unresponsiveTimeoutSeconds;
    }

    public void setUnresponsiveTimeoutSeconds(int unresponsiveTimeoutSeconds) {
        this.unresponsiveTimeoutSeconds = unresponsiveTimeoutSeconds;
    }

    /**
     * @return the maximum number of ranks (nodes in the grid)
     */
    public int getMaxRanks() {
        return maxRanks;
    }

    /**
     * Set maximum number of ranks to accept from a running grid monitor (included to prevent
     * memory growth)
     *
     **/
    public void setMaxRanks(int maxRanks) {
        this.maxRanks = maxRanks;
    }

    // #####################################################################
    // Logging
    // #####################################################################
    /**
     * Log a message. Messages are written to standard output.
     * 
     * @param msg
     *            message to log
     */
    protected void log(String msg) {
        System.out.println("TKGridMon: " + msg);
    }

}
