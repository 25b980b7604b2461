/*
 * Runs a desktop monitor for a compute grid. main reads settings from the command line, opens an
 * error log and, on the Swing event thread, builds every window before handing the remaining
 * arguments to a TKGridMonConnectionManager as its start command. An UpdateThread then wakes once
 * a second, copies the manager's node snapshot, totals CPU, memory, per-user and per-job figures,
 * and pushes them into the node boxes, job labels, disk labels, history graph and job window.
 * State is shared through static fields that both the event thread and the update thread read and
 * write. Window layout and node width are restored from a per-user config file at start and
 * written back when the last visible main or job window closes.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LocalMon {
	
	/**
	 * Holds the user totals graph panel and is the content of userDataFrame.
	 */
	static JPanel usersPanel;
	static JPanel newJobPanel;
	
    /**
     * Main node-view frame; its width, less 25 pixels, sets the width of the cluster panel on
     * every layout pass.
     */
    static JFrame mainPanel;
    private static JFrame gridCPUHistoryFrame;
    private static JFrame userDataFrame;
    static JFrame newJobFrame;
    
    /**
     * Shown by the update thread when more than three nodes in one pass are unresponsive; the
     * update loop runs only while this frame is hidden, so showing it ends polling.
     */
    static JFrame ConnectionLost;
    
    /**
     * Classic jobs view; it wraps jobPane in a scroll pane.
     */
    public static JFrame jobsFrame;
    private static JFrame diskFrame;
    
    private static JScrollPane jobScroll;
    private static JScrollPane diskScroll;

      
    private static JPanel subMain;
    static JPanel clusterPanel;
    /**
     * Holds one jobLabel per job key; the update thread casts every child to jobLabel, so only job
     * labels may be added here.
     */
    public static JPanel jobPane;
    /**
     * Holds one DiskLabel per disk key; labels for disks that drop out are hidden rather than
     * removed, so a returning disk reuses its label.
     */
    static JPanel diskPane;
        
    /**
     * Fed the 60-sample CPU and memory histories on every update pass.
     */
    static Graph cpuGraph;
    static UserDataList userDataGraph;
    static JobWindow jobWindow;
    
    static JScrollPane scrollPane;
        
    /**
     * Job labels currently in jobPane, repainted when jobPane moves.
     */
    static ArrayList<jobLabel> usersLabels;
    /**
     * Disk labels currently visible, repainted when diskPane moves.
     */
    static ArrayList<DiskLabel> diskLabels;
    
    /**
     * Width in pixels of each node box, recomputed by maxNodeSize every fifth pass and on each
     * size choice; resizeNodes raises it to at least nodeY.
     */
    static int nodeX = 100;
    /**
     * Horizontal allowance per node used when counting how many node boxes fit on a row.
     */
    static int nodeXBuffer = 15;
    static int nodeY = 50;
    /**
     * Overwritten with each node's memory total in turn, so after a pass it holds the last node's
     * total, which the percentage maths treats as the per-node size.
     */
    static long totalMem = 0;
    double memFree = 0;
    static JComboBox sortArg;
    static JPanel infoRow;
    static JScrollPane userScroll;
    /**
     * Width multiplier 1, 2 or 3 from the Small, Normal and Large menu items or the config file,
     * and saved back to the config.
     */
    static int nodeSizeSelection = 2;
   
    NumberFormat format;
    
    TextArea pixelBox;
    
    boolean dragging = false;
    
    int gradientSize = 400;
    
    JPanel gridview;
    JPanel CPUUsers;
    JPanel MemoryUsers;
    JPanel topCPUNodes;
    
    boolean needsrefresh;

    int prevtotalcpu = 0;
    int totalcpu = 0;
    double prevpercent = 0;
    int totalnumcpus;

    
    String config;
    
    int oldnodecount = 0;
    
    JPanel CommandPanel = new JPanel();
    
    JPanel extraInfoPanel;
    
    Label CommandLabel;
    Label UserLabel;
    Label PasswordLabel;
    Label CommandLine;
   
    
    String Target;
    
    int failCounter = 0;
    
    
    Label uploadLabel;
    Label uploadNumber;
    
    Label downloadLabel;
    Label downloadNumber;
    
    /**
     * Handed to each nodeDisplay when it is created.
     */
    static Object dataLock = new Object();
    static Object jobPaneLock = new Object();
	

	/**
	 * Entry q shows the q-th node of the manager's snapshot; the list only grows, one entry per
	 * new index.
	 */
	static ArrayList<nodeDisplay> nodes;
	/**
	 * Parallel to nodes: a white wrapper panel per node, added to clusterPanel the first time it
	 * is filled.
	 */
	static ArrayList<JPanel> nodeBoxes;
	
	static String userName;
	static TKGridMonConnectionManager manager;
	
	/**
	 * Sixty samples, newest at index 0; each pass shifts every sample one slot up before writing
	 * slot 0.
	 */
	static int[] cpuHistory;
	static int[] memHistory;
	
	/**
	 * Copy of the program arguments; slots past the last argument stay null, and the first null
	 * ends the joined start command.
	 */
	static String[] cmdLine;
	
	static int numCPUs;
	static Font f;
	static String gridHost;
	static String gridInstall;
	
	/**
	 * Starts from the TKsshPath= argument and may later be replaced by a command's output or by
	 * GRIDRSHCOMMAND.
	 */
	static String TKsshPath = "";
	static String gridSSHPath = "";
	
	protected static String prevCommand = "";
	/**
	 * Loaded from the SavedCommands= config line and written back in the list's bracketed toString
	 * form.
	 */
	protected static ArrayList savedCommands = new ArrayList();
	/**
	 * Largest grid-wide memory total seen in any pass.
	 */
	public static long GridMemory;
	
	boolean reformat = false;
	
	/**
	 * Receives uncaught exception traces; being buffered, its text reaches the file when a
	 * window-closing handler closes it.
	 */
	static BufferedWriter errWriter;
	/**
	 * Port passed to startTKGridMon; stays 0 unless a GridmonPort= argument is given.
	 */
	static int startPort = 0;
	/**
	 * Set by -NoUI: skips the DISPLAY check and window showing, and lets the update thread print
	 * the job data and exit once it is ready.
	 */
	static boolean noUI = false;
	/**
	 * Counts recognised setting arguments; the start command is read from index cmdstart on, so
	 * the settings are expected to lead the argument list.
	 */
	static int cmdstart = 0;
	
	/**
	 * Entry point: sets up logging and settings on the calling thread, then does all window
	 * building and manager start-up on the event thread.
	 */
	public static void main(String[] args) {
		File errFile = null;
        // A '/' separator selects HOME, otherwise USERPROFILE; FileWriter without append empties
        // the error file at every start.
        if(File.separatorChar=='/') {
        	errFile = new File(System.getenv().get("HOME") + "/GridmonErrors.txt");
        }
        else {
        	errFile = new File(System.getenv().get("USERPROFILE") + "\\GridmonErrors.txt");
        }	
		// If the file cannot be opened errWriter stays null and the failure is only printed.
		try {
			LocalMon.errWriter = new BufferedWriter(new FileWriter(errFile));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		// Writes each uncaught exception and its stack frames to the error file, except when the
		// top frame's text contains "Vector", which is dropped.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
            	String externalExceptWhiteList = "Vector";
            	try{
            		StackTraceElement[] arr = e.getStackTrace();  
            		if(!arr[0].toString().contains(externalExceptWhiteList)){
            				int i;
            				errWriter.write(e.toString() + '\n');
            				for (i = 0; i < arr.length; i++) {
            					errWriter.write(arr[i] + "\n");
            				}
            				errWriter.write("\n");
            		}
            	}
            	catch(IOException i) {
            		i.printStackTrace();
            	}
            }});
	   f =  new Font("SansSerif", Font.PLAIN, 13);
	   usersLabels = new ArrayList<jobLabel>();
	   diskLabels = new ArrayList<DiskLabel>();
	   cmdLine = new String[50];
       // Each argument is tested for every key by substring, and the value is the text after its
       // first '='; for example "GridmonPort=7000" sets startPort to 7000 and raises cmdstart by
       // one.
       for (int i = 0; i < args.length; i++) {	
           String arg = args[i];
           cmdLine[i] = new String(arg);
           if (arg.contains("Gridhost=")) {
        	   gridHost = arg.substring(arg.indexOf("=") + 1);
        	   cmdstart++;
           }
           if (arg.contains("GridInstall=")) {
        	   gridInstall = arg.substring(arg.indexOf("=") + 1);
        	   cmdstart++;
           }
           if (arg.contains("TKsshPath=")) {
        	   TKsshPath = arg.substring(arg.indexOf("=") + 1).trim();
        	   cmdstart++;
           }
           if (arg.contains("GridmonPort=")) {
        	   startPort = Integer.parseInt(arg.substring(arg.indexOf("=") + 1));
        	   cmdstart++;
           }
           if (arg.contains("-NoUI")){
        	   noUI = true;
        	   cmdstart++;
           }
       }
       // On a '/' system a GUI run needs DISPLAY set and non-empty, otherwise the program exits
       // with status 1.
       if (File.separatorChar == '/' && !noUI) {
    	   if(System.getenv("DISPLAY") == null || System.getenv("DISPLAY").equals("")) {
    		   System.out.println("Gridmon requires the DISPLAY to be properly set.");
    		   System.exit(1);
    	   }
       }
       // Building this first Swing component probes the display; a NoClassDefFoundError here exits
       // with status 1. createAndShowGUI later replaces this combo box.
       try{ 
		   sortArg = new JComboBox(new String[] {  "Sort by CPU", "Sort by Username", "Sort by Memory" });
		} catch (NoClassDefFoundError e) {
			System.out.println("Unable to intialize X connection, please check DISPLAY.\n" +
					"The current value in DISPLAY is: " + System.getenv("DISPLAY"));
			System.exit(1);
				}
        // Use the native look and feel on Windows or GTK+
	  try {
	       // Every installed look and feel named Windows or GTK+ is applied in turn, so the last
	       // match wins; any failure keeps the default.
	       for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
	            if ("Windows".equals(info.getName()) || "GTK+".equals(info.getName())) {
	                UIManager.setLookAndFeel(info.getClassName());
	            }
	       } 
	  } catch (Exception e) {
		  
	  }
	  

	    // Everything below runs on the event thread, after main has returned.
	    javax.swing.SwingUtilities.invokeLater(new Runnable() {
	      public void run() {	    	
	    	// TKSSH_USER, when set, takes precedence over the platform's USER or USERNAME
	    	// variable.
	    	if(System.getenv().get("TKSSH_USER") != null){
	    		userName = System.getenv().get("TKSSH_USER");
	    	}
	    	else{
	    	   if(File.separatorChar == '/') {
	           	userName = System.getenv().get("USER");
	           }
	           else {
	           	userName = System.getenv().get("USERNAME");
	           }
	    	}
	        nodes = new ArrayList<nodeDisplay>();
	       
	        cpuGraph = new Graph();
	        userDataGraph = new UserDataList();
	        jobWindow = new JobWindow();
	        
	        ConnectionLost = new JFrame();
	        ConnectionLost.setSize(150, 70);
	        
	        jobPane = new JPanel();
	  		jobPane.setBackground(Color.white);
	  		jobPane.setAlignmentX(Container.RIGHT_ALIGNMENT);
	  		jobPane.setLayout(new BoxLayout(jobPane, BoxLayout.Y_AXIS));
	  		
	  		diskPane = new JPanel();
	  		diskPane.setBackground(Color.white);
	  		diskPane.setAlignmentX(Container.RIGHT_ALIGNMENT);
	  		diskPane.setLayout(new BoxLayout(diskPane, BoxLayout.Y_AXIS));
	  		           
	        nodeBoxes = new ArrayList<JPanel>();
	        // Both histories hold 60 one-second samples.
	        cpuHistory = new int[60]; 
	        memHistory = new int[60]; 
	        
	        try {
	            // Frames and panels must exist before the update thread starts, since its first
	            // pass writes into them.
	            createAndShowGUI();
	          } catch (InterruptedException ie) {
	          }
	        
	        try {
	        	manager = new TKGridMonConnectionManager();
	        	// The no-direction message is printed only when cmdstart equals the 50-slot array
	        	// length; otherwise arguments from cmdstart up to the first null slot are joined
	        	// with spaces. With "Gridhost=h tkgridmon -p", cmdstart is 1 and the start command
	        	// is "tkgridmon -p".
	        	int i = cmdstart;
	        	if(i == cmdLine.length){
	        		try {
	        			throw new Exception();
	        		} catch (Exception e) {
	        			System.out.println("requires direction to tkgridmon process");
	        		}
	        	}
	        	else{
	        		String commandLine = "";
	        		for(i = cmdstart; i < cmdLine.length; i++){
	        			if(cmdLine[i] == null){
	        				break;
	        			}
	        			commandLine = commandLine + " " + cmdLine[i];
	        		}
	        		commandLine = commandLine.trim();
	        		manager.setStartCommand(commandLine);
	        	}
	        	manager.setConnectionTimeoutSeconds(120);
	        	manager.setUnresponsiveTimeoutSeconds(30);
	        	// The update thread is started before startTKGridMon, and its first pass comes
	        	// after a one-second sleep.
	        	UpdateThread runthread = new UpdateThread();
	        	runthread.setManager(manager);
	        	runthread.start();
				manager.startTKGridMon(startPort);
	        
	        	// When TKsshPath contains that marker it is split on spaces, empty tokens are
	        	// dropped, and the tokens are run as a command on a daemon thread whose last
	        	// output line replaces TKsshPath.
	        	if(TKsshPath.contains("sdssas")){
	        		final ArrayList<String> cmds = new ArrayList<String>();
	        		TKsshPath = TKsshPath.trim();
	        		for(int p = 0; p < TKsshPath.split(" ").length; p++){
	        			if(!TKsshPath.split(" ")[p].trim().isEmpty()){
	        				cmds.add(TKsshPath.split(" ")[p].trim());
	        			}
	        		
	        	}
	        	
	        	System.out.println("executing+ " + cmds);
				Thread t = new Thread (new Runnable() {
					public void run() {

						try {
							
							TKsshPath = execCommand(cmds.toArray(new String[cmds.size()]), null);
							// Keeps only the text after the first colon; a last line of "command
							// line: ssh -x" leaves "ssh -x".
							if(TKsshPath.contains("command line:")){
								TKsshPath = TKsshPath.substring(TKsshPath.indexOf(":") + 1, TKsshPath.length()).trim();
							}
						} catch (Exception e) {
							e.printStackTrace();		
						}
					}
				},"execCommand");
				
	        		// A daemon thread does not keep the JVM alive if the command hangs.
	        		t.setDaemon(true);
	        		t.start();
	        	}
	        } catch (Exception e) {
	        	
	        }
			// A non-empty GRIDRSHCOMMAND replaces whatever TKsshPath holds at this point.
			if(System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()){
				TKsshPath = System.getenv().get("GRIDRSHCOMMAND");
			}
			
			gridSSHPath = gridInstall + "/bin/ssh.sh";
	       
	      }
	  });
	  
	}
	
	/**
	 * Polling loop on its own thread, not the event thread; setManager must be called before
	 * start, because run reads the manager on every pass.
	 */
	static class UpdateThread extends Thread{
		TKGridMonConnectionManager manager;
		
		TKGridMonUser[] newUsers;
		/**
		 * Per-user totals keyed by user ID, rebuilt each pass.
		 */
		HashMap<String, TKGridMonUser> userData = new HashMap<String, TKGridMonUser>();
		/**
		 * Processes grouped under "userID port" keys; keys without a ':' are treated as disk
		 * entries rather than jobs.
		 */
		HashMap<String, ArrayList<TKGridMonProcess>> jobs = new HashMap<String, ArrayList<TKGridMonProcess>>();
		/**
		 * Disk-entry processes regrouped by user ID, rebuilt each pass.
		 */
		HashMap<String, ArrayList<TKGridMonProcess>> disks = new HashMap<String, ArrayList<TKGridMonProcess>>();

		ArrayList<TKGridMonUser> users;
		
		int fails = 0;
		int counter = 0;
		
		public UpdateThread(){
			users = new ArrayList<TKGridMonUser>();
		}
		
		public void run(){
			// Moving jobPane one pixel fires its componentMoved listener, which repaints every job
			// label.
			jobPane.setLocation(jobPane.getLocation().x + 1, jobPane.getLocation().y);
			
			while(!ConnectionLost.isVisible()){
				try {
					sleep(1000);
				} catch (InterruptedException e1) {

				}
				counter++;
				// Every fifth pass recomputes node width from the current nodes; the counter
				// returns to 1 once it passes 10000.
				if(counter % 5 == 0){
					nodeX = maxNodeSize();
					nodeY = 50;
					resizeNodes();
					if(counter > 10000){
						counter = 1;
					}
				}
				// Fresh maps each pass, so entries for users, jobs or disks that vanished are not
				// carried over.
				userData = new HashMap<String, TKGridMonUser>();
				disks = new HashMap<String, ArrayList<TKGridMonProcess>>();
				jobs = new HashMap<String, ArrayList<TKGridMonProcess>>();
				
				// Shifts history up one slot: index 59 takes 58 and so on down to 1 taking 0,
				// which is refilled after the totals are known.
				for(int i = 59; i > 0; i--){
					cpuHistory[i] = cpuHistory[i-1];
					memHistory[i] = memHistory[i-1];
				}
				
				// The loop bound comes from getNodeCount while the data comes from getCopyOfNodes,
				// so the snapshot is expected to hold at least that many entries.
				int size = manager.getNodeCount();
				TKGridMonNode[] Lookatme =  manager.getCopyOfNodes();
				double totalUsed = 0;
				double usedMemory = 0;
				int nodeNum = 0;
				
				numCPUs = 0;
				
				fails = 0;
				
				int k = 0;
				long mem = 0;
				// With no snapshot, or a null first entry, no totals are gathered and the pass
				// still updates the graphs and labels.
				if(Lookatme != null && Lookatme[0] != null){
					//Populate hashmap

					for(int q = 0; q < size; q++){
						// mem sums every node's total memory for the GridMemory high-water mark.
						mem += Lookatme[q].getMemTotal();
						if(Lookatme[q].isUnresponsive()){
							fails++;
						}
						// On the fourth unresponsive node the lost-connection frame is shown;
						// closing it exits the program, and the loop stops after this pass.
						if(fails > 3 && !ConnectionLost.isVisible()){
							ConnectionLost.add(new Label("Connection to grid lost"));
							ConnectionLost.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
							ConnectionLost.setLocation(100, 100);
							ConnectionLost.setVisible(true);
							
						}
						
						if(Lookatme[q].getProcessInfo() != null){
							// Each process is tagged with its node's CPU count and grouped under
							// "userID port", so a user ID "ann: sim" on port 12 yields the key
							// "ann: sim 12".
							for(TKGridMonProcess j : Lookatme[q].getProcessInfo()){
								j.setCpus(Lookatme[q].getCpuCount());
								String newName = j.getUserID() + " " + j.getPort();
								if(jobs.get(newName) != null){
									jobs.get(newName).add(j);
								}
								else{
									ArrayList n = new ArrayList();
									n.add(j);
									jobs.put(newName, n);
								}
							}	
						}
						if(Lookatme[q].getUserInfo() != null){
							for(int i = 0; i < Lookatme[q].getUserInfo().length; i++){
								if(Lookatme[q].getUserInfo()[i] != null){
									
									// A user already seen on another node is merged into a new
									// TKGridMonUser holding the summed CPU and memory; a first
									// sighting stores the node's own object.
									if(userData.get(Lookatme[q].getUserInfo()[i].getUserID()) != null){
										int usageTotal = userData.get(Lookatme[q].getUserInfo()[i].getUserID()).getCpuUsage() +
												Lookatme[q].getUserInfo()[i].getCpuUsage();
										
										long memTotal = userData.get(Lookatme[q].getUserInfo()[i].getUserID()).getMemUsed() +
												Lookatme[q].getUserInfo()[i].getMemUsed();
										
										TKGridMonUser user = new TKGridMonUser(Lookatme[q].getUserInfo()[i].getUserID());
										
										user.setCpuUsage(usageTotal);
										user.setMemUsed(memTotal);
										userData.put(Lookatme[q].getUserInfo()[i].getUserID(), user);
									}
									else{
										userData.put(Lookatme[q].getUserInfo()[i].getUserID(), Lookatme[q].getUserInfo()[i]);
									}
								}
							}
						}
						
						numCPUs += Lookatme[q].getCpuCount();
						
						// nodes and nodeBoxes grow by one entry whenever the snapshot has a node
						// at an index not seen before.
						if(nodes.size() <= q){
							nodeDisplay newNode = new nodeDisplay(dataLock);
							nodes.add(newNode);
						}
						
						if(nodeBoxes.size() <= q){
							JPanel newBox = new JPanel();
							newBox.setBackground(Color.white);
							nodeBoxes.add(newBox);
						}
						
						if(Lookatme[q] != null){
							nodes.get(q).setName(Lookatme[q].getName());
							nodes.get(q).setNumbers(Lookatme[q].getCpuLevels(), Lookatme[q].getMeanCpuLevels(),
									Lookatme[q].getBytesIn(), Lookatme[q].getBytesOut(), Lookatme[q].getMemTotal(), 
									Lookatme[q].getMemFree(), Lookatme[q]);
							
							totalMem = Lookatme[q].getMemTotal();
							
							k++;
							int[] levels = Lookatme[q].getCpuLevels();
							// Adds each CPU's level and counts CPUs, so the grid average is a mean
							// over CPUs, not nodes.
							for(int i = 0; i < Lookatme[q].getCpuCount(); i++){
								totalUsed += levels[i];
								nodeNum++;
							}
							
							usedMemory += Lookatme[q].getMemTotal() - Lookatme[q].getMemFree();
							
							if(nodes.get(q) != null){
								JPanel box = nodeBoxes.get(q);
									// A box still empty gets its nodeDisplay and is appended to
									// clusterPanel, which happens once per index.
									if(nodeBoxes.get(q).getComponentCount() == 0){
									box.add(nodes.get(q));
									clusterPanel.add(box);
								}
								nodes.get(q).cpuGraph.repaint();
							}
						}
						
					}
				}
				
				mainPanel.setTitle("Grid Monitor - " + nodes.size() + " Machines");
				
				if(mem > GridMemory){
					GridMemory = mem;
				}
				// Mean CPU over all CPUs: 8 CPUs whose levels sum to 400 give 50. With no CPUs,
				// 0.0 / 0 is NaN and the int cast gives 0.
				int newSample = (int)(totalUsed / nodeNum);
				cpuHistory[0] = newSample;
				// Used memory as a percent of last node total times node count: 48 used on 4 nodes
				// of 32 gives 100 * 48 / 128 = 37.
				memHistory[0] = (int)(100*usedMemory / (totalMem*size));
				
				
				double roundedUsedMemory = (double)(int)(usedMemory *10)/10;
				double roundedTotalMem = (double)(int)(totalMem* size *10)/10;
				
				// Shows the newest CPU sample as a percent in the job window.
				jobWindow.cpuT.setText(" " + cpuHistory[0] + "%");
				cpuGraph.setData(cpuHistory, null, null, memHistory, (int[][]) null, 0);
				
				
				double[] cpus = new double[100];
				double[] mems = new double[100];
				String[] names = new String[100];
				long[] memUsed = new long[100];
				int q = 0;
				
				TKGridMonUser[] newUsers = new TKGridMonUser[100];
				userData.values().toArray(newUsers);
				
				// Selection ranking: each round reloads the remaining users, picks the one with
				// the largest key for the chosen sort, records it and removes it, so users come
				// out in descending key order.
				for(int k2 = 0;k2 < newUsers.length; k2++){
				
					
					newUsers = new TKGridMonUser[100];
					userData.values().toArray(newUsers);
					
					double max = 0;
					int index = 0;
					for(int i = 1; i < newUsers.length; i++){
						if(newUsers[i] != null){
							double currval = 0;
							if(sortArg.getSelectedIndex() == 0) currval = newUsers[i].getCpuUsage();
							// The name key is the reciprocal from StringToDouble, so names earlier
							// in the alphabet score higher and come first.
							if(sortArg.getSelectedIndex() == 1) currval = StringToDouble(newUsers[i].getUserID());
							if(sortArg.getSelectedIndex() == 2) currval = newUsers[i].getMemUsed();
							if(currval > max){
								max = currval;
								index = i;
							}
						}

					}
					
					if(newUsers[index] == null){
						continue;
					}
					
					cpus[k2]  = ((double)newUsers[index].getCpuUsage()/numCPUs);
					mems[k2]  = (((double)(newUsers[index].getMemUsed()/totalMem)) / size)*100;
					names[k2] = newUsers[index].getUserID();
					memUsed[k2] = newUsers[index].getMemUsed();
					// Negative memory figures are clamped to zero.
					if(memUsed[k2] < 0){
						memUsed[k2] = 0;
					}
					
					// Removing the chosen user makes the next round find the next largest.
					userData.remove(names[k2]);
				}
			
				
				
				// Keys and values taken from the same unchanged HashMap iterate in matching order,
				// so t[k2] is the key for r[k2].
				Object[] t = jobs.keySet().toArray();
				Object[] r = jobs.values().toArray();
				HashMap<String, ArrayList<TKGridMonProcess>> nodeProcessList = new HashMap<String, ArrayList<TKGridMonProcess>>();
				
				// For each node, collects at most one process per job key whose host is that node,
				// sets its job ID from the key's last token and passes the list to the node's
				// updateRanks.
				for(int i = 0; i < nodes.size(); i++){
					nodeProcessList.put(nodes.get(i).getName(),new ArrayList<TKGridMonProcess>());
					for(int k2 = 0; k2 < jobs.size(); k2++){
						String name = (String)t[k2];
						for(int k3 = 0; k3 < ((ArrayList<TKGridMonProcess>) r[k2]).size(); k3++){
							if(!((String)t[k2]).contains(":")){
								//disk data, skip
								continue;
							}
							// The break stops after the first matching process, so one job
							// contributes one process per node; for key "ann: sim 12" the job ID
							// is 12.
							if(((ArrayList<TKGridMonProcess>) r[k2]).get(k3).getHostName().equals(nodes.get(i).getName())){
								((ArrayList<TKGridMonProcess>) r[k2]).get(k3).setJobID(Integer.parseInt(name.substring(name.lastIndexOf(" ") + 1)));
								nodeProcessList.get(nodes.get(i).getName()).add(((ArrayList<TKGridMonProcess>) r[k2]).get(k3));
								break;
							}
						}
					}
					nodes.get(i).updateRanks(nodeProcessList.get(nodes.get(i).getName()));
				}
				
				// Job rows for the job window, up to 1000 entries.
				String[] jobNames = new String[1000];
				String[] jobUsers = new String[1000];
				int[] jobCPUs = new int[1000];
				int[] jobIDs = new int[1000];
				
				int repeat = 0;
				// number of disk entries seen so far; job rows are packed without them
				int diskCount = 0;
				
				// Keys with ':' are jobs, marked 1 if a label with that name already exists or 0
				// if new; other keys are disk entries regrouped into disks and marked 2, which
				// skips label work.
				for(int k2 = 0; k2 < jobs.size(); k2++){
					long cpuTimeUsed = 0;
					String name = (String)t[k2]; 
					if(name.contains(":")){
						repeat = 0;
						for(int i = 0; i < jobPane.getComponentCount(); i++){
							if(((jobLabel) jobPane.getComponent(i)).getName().equals(name)){	
								repeat = 1;
								break;
							}
						}
					}
					else{
						for(int i = 0; i < jobs.get(name).size(); i++){
							TKGridMonProcess j = jobs.get(name).get(i);
							
							if(disks.get(j.getUserID()) != null){
								disks.get(j.getUserID()).add(j);
							}
							else{
								ArrayList n = new ArrayList();
								n.add(j);
								disks.put(j.getUserID(), n);
							}
						}
						repeat = 2;
						diskCount++;
					}
					
					if(repeat == 1){
						for(int i = 0; i < jobPane.getComponentCount(); i++){
							if(((jobLabel) jobPane.getComponent(i)).getName().equals(name)){
								((jobLabel) jobPane.getComponent(i)).updateRanks(jobs.get(name));
								
								// Splits a key such as "ann: sim 12" into username "ann", job name
								// "sim" (two characters past the colon up to the last space) and
								// ID "12", then pads both names to 10 characters.
								String username = name.substring(0, name.indexOf(":"));
								String jobname = name.substring(name.indexOf(":") + 2 , name.lastIndexOf(" ")) ;
								String jobID = name.substring(name.lastIndexOf(" ") + 1);
								
								
								while(username.length() < 10)
									username = username + " ";
								
								while((jobname.length() < 10)){
									jobname = jobname + " ";
								}
								
								TKGridMonProcess p = jobs.get(name).get(0);
								
								// CPU time used is the first process's maxTime minus its timeLeft.
								cpuTimeUsed = p.maxTime - p.timeLeft;
								name = username + jobname + jobID;

								if(username == null){
									System.out.println("problem");
								}

								
								// Subtracting the disk entries seen so far packs job rows
								// together: with keys job, disk, job the second job has k2 2,
								// diskCount 1 and lands in row 1.
								jobNames[k2 - diskCount] = jobname;
								jobUsers[k2 - diskCount] = username;
								jobIDs[k2 - diskCount] = Integer.parseInt(jobID);
								jobCPUs[k2 - diskCount] = (int)cpuTimeUsed;
								
								((jobLabel) jobPane.getComponent(i)).setText(name);
								((jobLabel) jobPane.getComponent(i)).active = true;
								((jobLabel) jobPane.getComponent(i)).repaint();
								break;
							}
						}
					}
					else if(repeat == 0){
						// A new label takes its pid and nice value from the first process under
						// the key.
						jobLabel newlabel = new jobLabel(name);
						newlabel.setName(name);
						
						newlabel.setPid(jobs.get(name).get(0).getPid());
						newlabel.setNice(jobs.get(name).get(0).getNice());
						
						String username = name.substring(0, name.indexOf(":"));
						newlabel.setUserName(username);
						
						String jobname = name.substring(name.indexOf(":") + 2 , name.lastIndexOf(" ")) ;
						String jobID = name.substring(name.lastIndexOf(" ") + 1);
						
						while(username.length() < 10)
							username = username + " ";
						
						while((jobname.length() < 10)){
							jobname = jobname + " ";
						}
						
						name = username + jobname + jobID;

						if(username == null){
							System.out.println("problem");
						}

						jobNames[k2 - diskCount] = jobname;
						jobUsers[k2 - diskCount] = username;
						jobIDs[k2 - diskCount] = Integer.parseInt(jobID);
						
						newlabel.setText(name);
						
						newlabel.active = true;
						newlabel.setPreferredSize(new Dimension(175, 25));
						
						// Inserts before the first label whose text sorts after the padded
						// username, which keeps labels in username order.
						int index = 0;
						while(index < jobPane.getComponentCount() && username.compareTo(((jobLabel) jobPane.getComponent(index)).getText()) >= 0){
							index++;
						}
						
						jobPane.add(newlabel, index);
						// Each new label makes the pane 20 pixels taller.
						jobPane.setSize(jobPane.getWidth(), jobPane.getHeight() + 20);
						usersLabels.add(newlabel);	
					}
				}
				
				// Labels not marked active in this pass are removed and their job frames hidden;
				// survivors are reset to inactive so the next pass must mark them again.
				for(int i = 0; i < jobPane.getComponentCount(); i++){			
					if(!((jobLabel)jobPane.getComponent(i)).active && jobPane.getComponent(i).isVisible()){
						usersLabels.remove(jobPane.getComponent(i));
						((jobLabel)jobPane.getComponent(i)).jobFrame.setVisible(false);
						jobPane.remove(i);
					}
					else{
						((jobLabel)jobPane.getComponent(i)).active = false;
					}
				}
				
				// Hides the detail frame of any label whose updateCounter has passed 15.
				for(int f = 0; f < jobPane.getComponentCount(); f++){
					if(((jobLabel)jobPane.getComponent(f)).updateCounter > 15){
						((jobLabel)jobPane.getComponent(f)).jobFrame.setVisible(false);
					}
				}
				
		
				// The row count passed includes disk entries, with diskCount passed alongside.
				jobWindow.setData(jobUsers, jobNames, jobIDs, jobCPUs, jobs.size(), diskCount);
				// In no-UI mode the program prints the job data and exits with status 0 once jobs
				// exist and the first entry of listModel7 is not "0".
				if(noUI){
					if(jobs.size() > 0){
						if(!jobWindow.listModel7.get(0).equals("0")){
							jobWindow.printData();
							System.exit(0);
						}
					}
				}
				
				// Each disk key updates the label with the same name, or gets a new 175 by 25
				// label when none matches.
				Object[] tU = disks.keySet().toArray();
				for(int i = 0; i < disks.size(); i++){
					boolean match = false;
					
					String name = (String) tU[i];
					for(int q2 = 0; q2 < diskPane.getComponentCount(); q2++){
						if(((DiskLabel) diskPane.getComponent(q2)).name.equals(name) ){									
							match = true;
						
							((DiskLabel) diskPane.getComponent(q2)).updateData(disks.get(name));
							((DiskLabel) diskPane.getComponent(q2)).setText(name);
							((DiskLabel) diskPane.getComponent(q2)).active = true;
							// A disk hidden when it was missing from a pass is shown again.
							if(!diskPane.getComponent(q2).isVisible()){
								diskPane.getComponent(q2).setVisible(true);
								diskLabels.add((DiskLabel) diskPane.getComponent(q2));
							}
							((DiskLabel) diskPane.getComponent(q2)).repaint();
						
							break;
						}
					}
					if(!match){
						DiskLabel newlabel = new DiskLabel(name);
						newlabel.active = true;
						newlabel.setPreferredSize(new Dimension(175, 25));
						
						diskPane.add(newlabel);
						diskPane.setSize(diskPane.getWidth(), diskPane.getHeight() + 20);
						diskLabels.add(newlabel);	
					}
				}
				// Inactive visible disk labels are hidden, not removed; i-- revisits the same
				// now-hidden label, which then takes the else branch and is marked inactive.
				for(int i = 0; i < diskPane.getComponentCount(); i++){			
					if(!((DiskLabel)diskPane.getComponent(i)).active && diskPane.getComponent(i).isVisible()){
						((DiskLabel)diskPane.getComponent(i)).diskFrame.setVisible(false);
						diskLabels.remove(diskPane.getComponent(i));
						diskPane.getComponent(i).setVisible(false);;
						i--;
					}
					else{
						((DiskLabel)diskPane.getComponent(i)).active = false;
					}
				}
				diskPane.validate();
				diskPane.repaint();
				
				userDataGraph.repaint();
				clusterPanel.revalidate();
				clusterPanel.repaint();
				cpuGraph.repaint();
				if(clusterPanel.getWidth() > 3){
					// Rows times row height. A row holds (width + 1) / (nodeX + nodeXBuffer) nodes,
					// at least one, and is nodeY + 17 pixels tall. With width 499 and nodeX 100, a
					// row holds 500 / 115 = 4 nodes. Eight nodes then give (8 / 4 + 1) * 67 = 201, and the
					// exact-multiple check below trims that to 134, which is two rows.
					int newheight = (int)((nodes.size()/ Math.max(1, (clusterPanel.getWidth() + 1) / (nodeX + nodeXBuffer)) + 1) * (nodeY +17));
					if(nodes.size() % Math.max(1, (clusterPanel.getWidth() + 1) / (nodeX + nodeXBuffer)) == 0){
						newheight -= nodeY + 17; 
					}
					
					clusterPanel.setPreferredSize(new Dimension(mainPanel.getWidth() -  25, newheight));
					clusterPanel.setSize(new Dimension(mainPanel.getWidth() - 25, newheight));
				}			
			}
		}
		
		/**
		 * Must run before start, since run reads the manager on every pass.
		 */
		public void setManager(TKGridMonConnectionManager s){
			manager = s;
		}
	}
	
	
	/**
	 * Builds all frames, menus and panels, restores geometry from the config file and shows the
	 * main view unless the config chose the job view or no-UI is set. It expects cpuGraph,
	 * userDataGraph, jobWindow, jobPane and diskPane to exist already.
	 */
	private static void createAndShowGUI() throws InterruptedException {
		JMenuBar menuBar;
		JMenuBar jobMenuBar;
		JMenu gridMenu;
		JMenu jobMenu;
		JMenu submenu;
		JMenuItem menuItem;

		jobMenuBar = new JMenuBar();

		// Build first menu in the menu bar.
		gridMenu = new JMenu("Menu");
		jobMenu = new JMenu("Job Menu");
		menuBar = new JMenuBar();

		gridMenu.setMnemonic(KeyEvent.VK_A);
		menuItem = new JMenuItem("Show Grid History", KeyEvent.VK_G);
		// Menu items here are driven by mouse listeners rather than action listeners, so they
		// respond to pointer presses and releases.
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				gridCPUHistoryFrame.setVisible(true);
			}

			public void mouseReleased(MouseEvent e) {
				gridCPUHistoryFrame.setVisible(true);
			}

		});

		gridMenu.add(menuItem);

		menuItem = new JMenuItem("Show Jobs on Grid", KeyEvent.VK_U);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				newJobFrame.setVisible(true);
			}

			public void mouseReleased(MouseEvent e) {
				newJobFrame.setVisible(true);
			}

		});

		gridMenu.add(menuItem);

		menuItem = new JMenuItem("Show User Totals on Grid", KeyEvent.VK_U);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				userDataFrame.setVisible(true);
			}

			public void mouseReleased(MouseEvent e) {
				userDataFrame.setVisible(true);
			}

		});

		menuItem = new JMenuItem("Show Classic Jobs View", KeyEvent.VK_J);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				jobsFrame.setVisible(true);
			}

			public void mouseReleased(MouseEvent e) {
				jobsFrame.setVisible(true);
			}

		});

		menuItem = new JMenuItem("Show Disks", KeyEvent.VK_J);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				diskFrame.setVisible(true);
			}

			public void mouseReleased(MouseEvent e) {
				diskFrame.setVisible(true);
			}

		});

		gridMenu.add(menuItem);
		gridMenu.addSeparator();

		// Each width choice sets the multiplier, recomputes nodeX through maxNodeSize and applies
		// it with resizeNodes.
		submenu = new JMenu("Node Width");

		menuItem = new JMenuItem("Small");
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				nodeSizeSelection = 1;
				nodeX = maxNodeSize();
				nodeY = 50;
				resizeNodes();
			}

			public void mouseReleased(MouseEvent e) {

			}

		});

		submenu.add(menuItem);

		menuItem = new JMenuItem("Normal");
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				nodeSizeSelection = 2;
				nodeX = maxNodeSize();
				nodeY = 50;
				resizeNodes();
			}

			public void mouseReleased(MouseEvent e) {

			}

		});
		submenu.add(menuItem);

		menuItem = new JMenuItem("Large");
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {
				nodeSizeSelection = 3;
				nodeX = maxNodeSize();
				nodeY = 50;
				resizeNodes();
			}

			public void mouseReleased(MouseEvent e) {

			}

		});
		submenu.add(menuItem);

		gridMenu.add(submenu);

		menuBar.add(gridMenu);

		nodes = new ArrayList<nodeDisplay>();

		mainPanel = new JFrame();
		mainPanel.setMinimumSize(new Dimension(310, 300));
		// Closing the main window while the job window is visible only hides it; otherwise layout
		// is saved and the program exits.
		mainPanel.addWindowListener(new WindowAdapter() {

			public void windowClosing(WindowEvent arg0) {
				if (newJobFrame.isVisible()) {
				} else {
					File configFile = null;
					if (File.separatorChar == '/') {
						configFile = new File(System.getenv().get("HOME") + "/GridmonConfig.txt");
					} else {
						configFile = new File(System.getenv().get("USERPROFILE") + "\\GridmonConfig.txt");
					}
					try {

						// The config is rewritten from scratch: size, main window geometry as x y
						// width height, a line per visible secondary frame, the job window,
						// activeWindow, then the saved commands as "[a, b]".
						BufferedWriter configWriter = new BufferedWriter(new FileWriter(configFile));
						configWriter.write(("size " + nodeSizeSelection));
						configWriter.newLine();
						configWriter.write("mainpanel " + mainPanel.getLocationOnScreen().x + " " + mainPanel.getLocationOnScreen().y
								+ " " + mainPanel.getSize().width + " " + mainPanel.getSize().height);
						configWriter.newLine();
						if (jobsFrame.isVisible()) {
							configWriter.write("jobsFrame " + jobsFrame.getLocationOnScreen().x + " "
									+ jobsFrame.getLocationOnScreen().y + " " + jobsFrame.getSize().width + " "
									+ jobsFrame.getSize().height);
							configWriter.newLine();
						}

						if (diskFrame.isVisible()) {
							configWriter.write("diskFrame " + diskFrame.getLocationOnScreen().x + " "
									+ diskFrame.getLocationOnScreen().y + " " + diskFrame.getSize().width + " "
									+ diskFrame.getSize().height);
					        configWriter.newLine();
						}
						if (gridCPUHistoryFrame.isVisible()) {
							configWriter.write("gridCPUHistoryFrame " + gridCPUHistoryFrame.getLocationOnScreen().x + " "
									+ gridCPUHistoryFrame.getLocationOnScreen().y + " " + gridCPUHistoryFrame.getSize().width + " "
									+ gridCPUHistoryFrame.getSize().height);
							configWriter.newLine();
						}
						if (userDataFrame.isVisible()) {
							configWriter.write("userDataFrame " + userDataFrame.getLocationOnScreen().x + " "
									+ userDataFrame.getLocationOnScreen().y + " " + userDataFrame.getSize().width + " "
									+ userDataFrame.getSize().height);
							configWriter.newLine();
						}
						
						// Showing the job window first makes its isVisible check pass, so its
						// geometry is always recorded here.
						newJobFrame.setVisible(true);
						if (newJobFrame.isVisible()) {
							configWriter.write("newJobFrame " + newJobFrame.getLocationOnScreen().x + " "
									+ newJobFrame.getLocationOnScreen().y + " " + newJobFrame.getSize().width + " "
									+ newJobFrame.getSize().height);
							configWriter.newLine();
						}
						configWriter.write("activeWindow=NodeView");
						configWriter.newLine();		
						configWriter.write("SavedCommands=" + savedCommands);
						configWriter.newLine();		
						if (configWriter != null) {
							configWriter.close();
						}
						if (errWriter != null) {
							LocalMon.errWriter.close();
						}
					} catch (FileNotFoundException f) {
						System.out.println("File containing personal configuration not found, one will be created "
								+ "upon termination of this gridmon.");
					} catch (IOException e) {
					}
					System.exit(0);
				}
			}

		});

		mainPanel.setJMenuBar(menuBar);

		userDataFrame = new JFrame();
		userDataFrame.setLocation(100, 100);

		newJobFrame = new JFrame();
		newJobFrame.setLocation(100, 100);
		newJobFrame.setSize(900, 400);
		newJobFrame.addWindowListener(new WindowAdapter() {

			// Mirror of the main window handler: closing the job view while the main view is
			// visible only hides it; otherwise layout is saved with JobView as the active window.
			public void windowClosing(WindowEvent arg0) {
				if (mainPanel.isVisible()) {
				} else {
					File configFile = null;
					if (File.separatorChar == '/') {
						configFile = new File(System.getenv().get("HOME") + "/GridmonConfig.txt");
					} else {
						configFile = new File(System.getenv().get("USERPROFILE") + "\\GridmonConfig.txt");
					}
					try {

						BufferedWriter configWriter = new BufferedWriter(new FileWriter(configFile));
						configWriter.write("size " + nodeSizeSelection);
						configWriter.newLine();
						mainPanel.setVisible(true);
						if (mainPanel.isVisible()) {
							configWriter.write("mainpanel " + mainPanel.getLocationOnScreen().x + " "
									+ mainPanel.getLocationOnScreen().y + " " + mainPanel.getSize().width + " "
									+ mainPanel.getSize().height);
						} 
						else {
							// Fallback geometry of 100, 100, 400 by 400 if the main window still
							// reports hidden.
							configWriter.write("mainpanel " + 100 + " " + 100 + " "+ 400 + " "+ 400);
						}
						configWriter.newLine();
						if (jobsFrame.isVisible()) {
							configWriter.write("jobsFrame " + jobsFrame.getLocationOnScreen().x + " "
									+ jobsFrame.getLocationOnScreen().y + " " + jobsFrame.getSize().width + " "
									+ jobsFrame.getSize().height);
							configWriter.newLine();
						} 

						if (diskFrame.isVisible()) {
							configWriter.write("diskFrame " + diskFrame.getLocationOnScreen().x + " "
									+ diskFrame.getLocationOnScreen().y + " " + diskFrame.getSize().width + " "
									+ diskFrame.getSize().height);
							configWriter.newLine();
						}
						if (gridCPUHistoryFrame.isVisible()) {
							configWriter.write("gridCPUHistoryFrame " + gridCPUHistoryFrame.getLocationOnScreen().x + " "
									+ gridCPUHistoryFrame.getLocationOnScreen().y + " " + gridCPUHistoryFrame.getSize().width + " "
									+ gridCPUHistoryFrame.getSize().height);
							configWriter.newLine();
						} 
						if (userDataFrame.isVisible()) {
							configWriter.write("userDataFrame " + userDataFrame.getLocationOnScreen().x + " "
									+ userDataFrame.getLocationOnScreen().y + " " + userDataFrame.getSize().width + " "
									+ userDataFrame.getSize().height);
							configWriter.newLine();
						}
						if (newJobFrame.isVisible()) {
							configWriter.write("newJobFrame " + newJobFrame.getLocationOnScreen().x + " "
									+ newJobFrame.getLocationOnScreen().y + " " + newJobFrame.getSize().width + " "
									+ newJobFrame.getSize().height);
							configWriter.newLine();
						}
						configWriter.write("activeWindow=JobView");
						configWriter.newLine();		
						configWriter.write("SavedCommands=" + savedCommands);
						configWriter.newLine();	
						configWriter.close();
						if (errWriter != null) {
							errWriter.close();
						}
					} catch (FileNotFoundException f) {
						System.out.println("File containing personal configuration not found, one will be created "
								+ "upon termination of this gridmon.");
					} catch (IOException e) {
					}
					System.exit(0);
				}
			}

		});

		jobsFrame = new JFrame();
		jobsFrame.setLocation(100, 100);
		jobsFrame.setMinimumSize(new Dimension(250, 250));

		diskFrame = new JFrame();
		diskFrame.setLocation(100, 100);
		gridCPUHistoryFrame = new JFrame();
		gridCPUHistoryFrame.setLocation(100, 100);

		subMain = new JPanel();
		subMain.setLayout(new BorderLayout());

		clusterPanel = new JPanel();
		clusterPanel.setBackground(Color.white);
		clusterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		clusterPanel.setAlignmentX(Container.RIGHT_ALIGNMENT);

		final JPanel jobGradientPanel = new JPanel();
		JPanel alignPanel = new JPanel();
		alignPanel.setAlignmentX(Container.RIGHT_ALIGNMENT);
		jobGradientPanel.add(alignPanel);

		// Node boxes wrap onto rows and scroll vertically only.
		scrollPane = new JScrollPane(clusterPanel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);	
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		// Recomputes the cluster panel height with the same rows-times-row-height rule as the
		// update loop whenever the scroll pane is resized.
		scrollPane.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent e) {

			}

			public void componentMoved(ComponentEvent e) {

			}

			public void componentResized(ComponentEvent e) {
				
				if(clusterPanel.getWidth() > 3){
					int newheight = (int)((nodes.size()/ Math.max(1, (clusterPanel.getWidth() + 1) / (nodeX + nodeXBuffer)) + 1)* (nodeY + 17));
					if(nodes.size() % Math.max(1, (clusterPanel.getWidth() + 1) / (nodeX + nodeXBuffer)) == 0){
						newheight -= nodeY + 17; 
					}
					
					clusterPanel.setPreferredSize(new Dimension(mainPanel.getWidth() - 25, newheight));
					clusterPanel.setSize(new Dimension(mainPanel.getWidth() - 25, newheight));
				}
			}

			public void componentShown(ComponentEvent e) {

			}

		});

		clusterPanel.setVisible(true);

		subMain.add(scrollPane);

		clusterPanel.validate();
		clusterPanel.repaint();

		mainPanel.add(subMain);
		subMain.setVisible(true);
		mainPanel.setTitle("Grid Monitor");

		gridCPUHistoryFrame.setSize(225, 145);
		gridCPUHistoryFrame.add(cpuGraph);
		gridCPUHistoryFrame.setTitle("Grid History");
		gridCPUHistoryFrame.getContentPane().validate();

		// The update thread reads this selection on every pass, so the listener needs no action.
		sortArg = new JComboBox(new String[] { "Sort by CPU", "Sort by Username", "Sort by Memory" });
		sortArg.setMaximumSize(new Dimension(150, 50));
		sortArg.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent arg0) {
			}

		});

		usersPanel = new JPanel();
		usersPanel.setLayout(new BoxLayout(usersPanel, BoxLayout.Y_AXIS));
		usersPanel.setBackground(Color.white);

		usersPanel.add(userDataGraph.getPanel());
		usersPanel.setBackground(Color.black);
		userDataFrame.add(usersPanel);
		userDataFrame.setTitle("User Totals on Grid");
		userDataFrame.setMinimumSize(new Dimension(275, 200));

		newJobPanel = new JPanel();
		newJobPanel.setLayout(new BoxLayout(newJobPanel, BoxLayout.Y_AXIS));
		newJobPanel.setBackground(Color.white);
		newJobPanel.add(jobWindow.getPanel());
		newJobFrame.add(newJobPanel);
		// The title shows the Gridhost= value, or null if it was not given.
		newJobFrame.setTitle("Jobs on GridHost: " + gridHost);

		menuItem = new JMenuItem("  ", KeyEvent.VK_A);

		menuItem = new JMenuItem("Show Node View", KeyEvent.VK_K);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				mainPanel.setVisible(true);
				// Each switch to the node view also shows and at once hides an empty frame placed
				// at x = -100.
				JFrame hidden = new JFrame();	
				hidden.setLocation(-100, 0);
				hidden.setVisible(true);
				hidden.setVisible(false);
			}

		});

		jobMenu.add(menuItem);
		menuItem = new JMenuItem("Export list to clipboard", KeyEvent.VK_K);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				jobWindow.export();

			}

		});

		jobMenu.add(menuItem);
		menuItem = new JMenuItem("Kill Old Processes...", KeyEvent.VK_K);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				jobWindow.killOld();
			}

		});

		jobMenu.add(menuItem);
		menuItem = new JMenuItem("Display Totals", KeyEvent.VK_T);
		menuItem.addMouseListener(new MouseListener() {

			public void mouseClicked(MouseEvent e) {

			}

			public void mouseEntered(MouseEvent e) {

			}

			public void mouseExited(MouseEvent e) {

			}

			public void mousePressed(MouseEvent e) {

			}

			public void mouseReleased(MouseEvent e) {
				jobWindow.displayTotals();
			}

		});

		jobMenu.add(menuItem);

		jobMenuBar.add(jobMenu);

		newJobFrame.setJMenuBar(jobMenuBar);

		jobScroll = new JScrollPane();
		diskScroll = new JScrollPane();
		jobScroll.getVerticalScrollBar().setUnitIncrement(16);
		diskScroll.getVerticalScrollBar().setUnitIncrement(16);

		// The update thread's one-pixel nudge of jobPane lands here and repaints every job label.
		jobPane.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent arg0) {

			}

			public void componentMoved(ComponentEvent arg0) {
				for (int i = 0; i < usersLabels.size(); i++) {
					usersLabels.get(i).repaint();
				}
			}

			public void componentResized(ComponentEvent arg0) {

			}

			public void componentShown(ComponentEvent arg0) {

			}
		});
		
		diskPane.addComponentListener(new ComponentListener() {

			public void componentHidden(ComponentEvent arg0) {

			}

			public void componentMoved(ComponentEvent arg0) {
				for (int i = 0; i < diskLabels.size(); i++) {
					diskLabels.get(i).repaint();
				}
			}

			public void componentResized(ComponentEvent arg0) {

			}

			public void componentShown(ComponentEvent arg0) {

			}
		});

		jobScroll.getViewport().add(jobPane);
		jobsFrame.add(jobScroll);
		jobsFrame.setTitle("Jobs");
		jobsFrame.setSize(250, 250);
		jobsFrame.getContentPane().validate();

		
		diskScroll.getViewport().add(diskPane);
		diskFrame.add(diskScroll);
		diskFrame.setTitle("Disks");
		diskFrame.setSize(225, 250);
		diskFrame.getContentPane().validate();
		
		File configFile = null;
		if(File.separatorChar == '/') {
			configFile = new File(System.getenv().get("HOME") + "/GridmonConfig.txt");
		}
		else {
			configFile = new File(System.getenv().get("USERPROFILE") + "\\GridmonConfig.txt");
		}
		// Saved positions are checked against the first screen's height and the summed width of
		// all screens, or 900 by 1500 when the first screen has no display mode.
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[]gDev =  gEnv.getScreenDevices();
		
		int height = 900;
		int width = 0;
		boolean activeWindow  = false;
		if (gDev[0].getDisplayMode() != null) {
			height = gDev[0].getDisplayMode().getHeight();
			for (int i = 0; i < gDev.length; i++) {
				width += gDev[i].getDisplayMode().getWidth();
			}
		}
		else {
			height = 900;
			width = 1500;
		}
		
		
		try {
			BufferedReader configReader = new BufferedReader(new FileReader(configFile));
			String currstring;
			int k = 0;
			boolean mainPanelSet = false;
			while ((currstring = configReader.readLine()) != null){
				
				// Lines are matched with contains, not by prefix, except "size ", which must start
				// its line since a saved command may contain the word. The leading keyword token is
				// skipped before numbers are read. A size other than 1 to 3 leaves the current
				// setting.
				if (currstring.startsWith("size ")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int i = s.nextInt();
					switch (i) {
					case 1:
						nodeSizeSelection = 1;
						nodeX = maxNodeSize();
						nodeY = 50;
						resizeNodes();
						break;

					case 2:
						nodeSizeSelection = 2;
						nodeX = maxNodeSize();
						nodeY = 50;
						resizeNodes();
						break;

					case 3:
						nodeSizeSelection = 3;
						nodeX = maxNodeSize();
						nodeY = 50;
						resizeNodes();
					}
				}

				// Positions past these bounds are reset while the saved size is kept: "mainpanel
				// 2100 50 400 300" on a 1920-pixel-wide desktop becomes 400 by 300 at 100, 100.
				if (currstring.contains("mainpanel")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 100;
						y = 100;
					}

					mainPanel.setSize(w, h);
					mainPanel.setLocation(x, y);
					mainPanelSet = true;
				}
				if (currstring.contains("jobsFrame")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 0;
						y = 0;
					}
					newJobFrame.setLocation(x, y);
					newJobFrame.setSize(w, h);
					if(x >= 0) {
						newJobFrame.setVisible(true);
					}
					
				}
				
				if (currstring.contains("diskFrame")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 0;
						y = 0;
					}

					diskFrame.setLocation(x, y);
					diskFrame.setSize(w, h);
					if(x >= 0) {
						diskFrame.setVisible(true);
					}
				}
				
				if (currstring.contains("gridCPUHistoryFrame")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 0;
						y = 0;
					}

					gridCPUHistoryFrame.setLocation(x, y);
					gridCPUHistoryFrame.setSize(w, h);
					if(x >= 0) {
						gridCPUHistoryFrame.setVisible(true);
					}
				}
				if (currstring.contains("userDataFrame")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 0;
						y = 0;
					}

					userDataFrame.setLocation(x, y);
					userDataFrame.setSize(w, h);
				}
				if (currstring.contains("newJobFrame")) {
					Scanner s = new Scanner(currstring);
					s.next();
					int x = s.nextInt();
					int y = s.nextInt();
					int w = s.nextInt();
					int h = s.nextInt();
					if(x < 0 || x > width || y > height) {
						x = 0;
						y = 0;
					}

					newJobFrame.setLocation(x, y);
					newJobFrame.setSize(w, h);
				}
				if(currstring.contains("PrevCommand=")) {
					prevCommand = currstring.substring(currstring.indexOf("=") + 1);
				}
				// Brackets and commas are stripped from each comma-separated item, so
				// "SavedCommands=[ls -l, top]" loads "ls -l" and "top"; "[]" loads nothing.
				if(currstring.contains("SavedCommands=")) {
					Scanner m = new Scanner(currstring.substring(currstring.indexOf("=")+1));
					m.useDelimiter(",");
					while(m.hasNext()) {
						String cmd = m.next();
						cmd = cmd.replace("[", "");
						cmd = cmd.replace(",","");
						cmd = cmd.replace("]","");
						cmd = cmd.trim();
						if(!cmd.equals("")){
							savedCommands.add(cmd);
						}
					}
				}
				// JobView shows the job window and hides the main one; any other value shows the
				// main window.
				if(currstring.contains("activeWindow") && !noUI) {
					activeWindow = true;

					if(currstring.substring(currstring.indexOf("=")+1).contains("JobView")) {
						newJobFrame.setVisible(true);
						mainPanel.setVisible(false);
						JFrame hackFrame = new JFrame();
						hackFrame.setLocation(-100, 0);
						hackFrame.setVisible(true);
						hackFrame.setVisible(false);
					}
					else {
						mainPanel.setVisible(true);
						JFrame hackFrame = new JFrame();
						hackFrame.setLocation(-100, 0);
						hackFrame.setVisible(true);
						hackFrame.setVisible(false);
					}
				}
			}

		} 
		catch (FileNotFoundException f) {
			// Without a config file the main window opens at 310 by 300 at 100, 100.
			System.out
					.println("File containing personal configuration not found, one will be created "
							+ "upon termination of this gridmon.");
			mainPanel.setSize(310, 300);
			mainPanel.setLocation(100, 100);
		} catch (IOException i) {

		}
		// Shows the main view when no activeWindow line was read.
		if(!activeWindow && !noUI) {
			mainPanel.setVisible(true);
			mainPanel.repaint();
			JFrame hackFrame = new JFrame();
			hackFrame.setLocation(-100, 0);
			hackFrame.setVisible(true);
			hackFrame.setVisible(false);
		}
	}
	
	/**
	 * Width from the largest per-node value count plus 4, times the multiplier and 2: 8 values on
	 * Normal give (8 + 4) * 2 * 2 = 48, which resizeNodes raises to 50. With no nodes the result
	 * is 0.
	 */
	private static int maxNodeSize(){
		int max = 0;
		for(int i = 0; i < nodes.size(); i++){
			if(nodes.get(i).values.length + 4 > max){
				max = nodes.get(i).values.length + 4;
			}
		}
		
		return max * nodeSizeSelection * 2;
	}
	
	/**
	 * Longest node name length times 8 pixels, so a 12-character name gives 96.
	 */
	private static int maxNameSize(){
		int max = 0;
		for(int i = 0; i < nodes.size(); i++){
			if(nodes.get(i).getName().length() > max){
				max = nodes.get(i).getName().length();
			}
		}
		return max*8;
	}
	
	
	/**
	 * Keeps each box at least as wide as it is tall before applying the size to every nodeDisplay.
	 */
	protected static void resizeNodes(){
		if(nodeX < nodeY){
			nodeX = nodeY;
		}
		for(int i = 0; i < nodes.size(); i++){
			nodes.get(i).setPreferredSize(new Dimension(nodeX, nodeY));
			nodes.get(i).setSize(new Dimension(nodeX, nodeY));
		}
	}
	
	/**
	 * Turns a name into a key so that larger keys mean earlier alphabetical order.
	 */
	static double StringToDouble(String S){
		double num = 0;
		
		for(int i = 0; i < S.length();i++ ){
			
			// Each character adds (code - 96) / 2.7 scaled by 10 to the power -2i; for "ab", 'a'
			// adds about 0.370 and 'b' about 0.0074, for a sum near 0.378.
			num += ((double)(S.charAt(i) - 96)/2.7*10)/10 * Math.pow(10, -2*i);
		}
		
		// Returning the reciprocal makes "ab" score about 2.65 and "c" about 0.9; an empty name
		// gives 1 / 0.0, which is Infinity.
		return 1/num;
	}
	
	/**
	 * Execute given command, and extract the last line from the output.
	 *
	 * @param command
	 *            List of arguments of the command to execute.
	 * @param env
	 *            Map of the environment variables to be passed to the command.
	 * @return Last line of the command standard output.
	 * @throws IOException
	 *             on error from command call.
	 */
	protected static String execCommand(final String[] command, Map<String, String> env) throws IOException {
		// Stays empty when the command prints only blank lines.
		String lastLine = "";
		final ProcessBuilder pb = new ProcessBuilder(command);
		if (env != null) {
			for (final Map.Entry<String, String> entry : env.entrySet()) {
				pb.environment().put(entry.getKey(), entry.getValue());

			}
		}

		// GRIDHOST is set to "host:install" after the caller's entries, so it overrides any
		// GRIDHOST passed in env.
		pb.environment().put("GRIDHOST", gridHost + ":" + gridInstall); 
		final Process p = pb.start();
		
		try {
			// Output is read only after the process ends; an interrupt is printed and reading goes
			// on.
			p.waitFor();
		} catch (InterruptedException e) {
			System.out.println("new meh");
		}
		// Standard output lines are trimmed, blank ones skipped, and each is echoed; the last
		// non-blank one is the result.
		final BufferedReader stdout = new BufferedReader(new InputStreamReader(p.getInputStream()));
		final StringBuffer stdout1 = new StringBuffer();
		String line = "";
		while (true) {
			line = stdout.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (stdout1.length() > 0) {
				stdout1.append("\n");
			}
			stdout1.append(line);
			lastLine = line;
			System.out.println(line);
		}
		
		// Standard error is read after standard output, with the same trimming and blank skipping.
		final StringBuffer stderr1 = new StringBuffer();
		final BufferedReader stderr = new BufferedReader(new InputStreamReader(p.getErrorStream()));
		while (true) {
			line = stderr.readLine();
			if (line == null) {
				break;
			}
			line = line.trim();
			if (line.length() == 0) {
				continue;
			}
			if (stderr1.length() > 0) {
				stderr1.append("\n");
			}
			stderr1.append(line);
		}
		
		// Any non-blank error output raises an IOException carrying that text, whatever the exit
		// status.
		if (stderr1.length() > 0) {
			System.out.println(stderr1.toString());
			throw new IOException(stderr1.toString());
		}

		// A non-zero exit status only destroys the process; the last output line is still
		// returned.
		if (p.exitValue() != 0) {
			p.destroy();
		}

		return lastLine;

	}
}
