/*
 * Shows one process of a node as a small tile, with a green bar for CPU, a cyan bar for memory,
 * and the user and job name in text. setNumbers stores the latest figures, builds the HTML tooltip
 * and asks for a repaint, and paint draws from those stored fields. A right-click records the node
 * name and pid, and the popup menu's actions then use them: open an xterm, kill the pid through a
 * remote script, select it in the job view, copy a text row, or open a command window. The remote
 * command lines are built from static LocalMon settings.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

public class NodeRank extends JComponent{
	
	
	private static final long serialVersionUID = -2231942284994428789L;
	String userName;
	double cpu;
	int timeLeft;
	int totalTime;
	JPopupMenu popup;
	private String hostName;
	private int pid;
	private nodeDisplay Parent;
	int parentPid;
	private double percentMem;
	/**
	 * Node name recorded by PopupListener at the last right-click; the "Execute Commands" item
	 * uses it for the command window and its title.
	 */
	String popupHost;
	private double usedMem;
	/**
	 * Pid recorded at the last right-click; "Show in Job View" passes it to jobWindow.select.
	 */
	int target;
	/**
	 * Preformatted row text from setNumbers; "Copy to Clipboard" puts it under its own header
	 * line.
	 */
	String ClipString;
	/**
	 * When false, paint scales cpu by numCPU; e.g. cpu 0.1 on 8 CPUs in a 75 px tile gives 0.8*70
	 * = 56 px of green.
	 */
	boolean fullScale;
	String Job;
	private Object jobID;
	private int numCPU;
	private int activeConnections;
	private int pendingConnections;
	private int completedConnections;
	
	/**
	 * Builds the popup menu once, with five items. The xterm item reacts to an ActionEvent, while
	 * the other four act in mouseReleased over the item.
	 */
	public NodeRank(String username, int pid, String job, nodeDisplay Parent){
		this.setBackground(Color.white);
		this.userName = username;
		this.Parent = Parent;
		this.pid = pid;
		Job = job;
		this.setPreferredSize(new Dimension(75,35));
		this.addMouseListener(new PopupListener());
		popup = new JPopupMenu();
		fullScale = true;
		
		JMenuItem menuItem1 = new JMenuItem("XTerm",KeyEvent.VK_X);
		menuItem1.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// The command list is an optional TKsshPath prefix plus gridHost, then
				// gridSSHPath, the node name and one remote shell string.
				String localName = "";
				List<String> cp = new ArrayList<String>();
				String linux = "";
				try {
					localName = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e1) {
				}
				if(LocalMon.TKsshPath.equals("")){
					
				}
				else{
					// A TKsshPath containing "sdssas" is split on spaces into separate arguments
					// with blank tokens dropped; any other value is passed as a single argument.
					if(LocalMon.TKsshPath.contains("sdssas")){
						for(int k = 0;k<LocalMon.TKsshPath.split(" ").length;k++){
							if(!LocalMon.TKsshPath.split(" ")[k].trim().isEmpty())
								cp.add(LocalMon.TKsshPath.split(" ")[k].trim());
						}
					}
					else{
						cp.add(LocalMon.TKsshPath);
					}
					
					cp.add(LocalMon.gridHost);
				}
				// On '/' separator systems DISPLAY comes from the local environment; otherwise it
				// is the canonical local host name plus ":0".
				if(File.separatorChar == '/'){
					cp.add(LocalMon.gridSSHPath);
					linux = System.getenv("DISPLAY");
				}
				else{
					 cp.add(LocalMon.gridSSHPath);
					linux = localName +":0";
				}
				cp.add(Parent.getName());
				cp.add("export DISPLAY="+linux +"\\; xterm");
				System.out.println(cp);
				// The process starts without waiting; its output and exit status are never read.
				ProcessBuilder xterm = new ProcessBuilder(cp);
				try {
					xterm.start();
				} catch (IOException e1) {
					System.out.println("failed to open xterm");
					e1.printStackTrace();
				}
			}
		});
		popup.add(menuItem1);
		menuItem1 = new JMenuItem("Kill Rank");
		
		
		menuItem1.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// root or the owner kills without sudo; a closed dialog kills nothing
				int choice = JOptionPane.NO_OPTION;
				
				// Root or the tile's user skips the dialog and keeps the NO_OPTION default, so the
				// plain killpid script is used.
				if(!(isRootOrSame(username))){
					choice = JOptionPane.showConfirmDialog(null, "Run kill as sudo?","sudo kill?",JOptionPane.YES_NO_OPTION);
				}
				
				List<String> cp = new ArrayList<String>();
				if(LocalMon.TKsshPath.equals("")){}
					else {
						if(LocalMon.TKsshPath.contains("sdssas")){
							for(int k = 0;k<LocalMon.TKsshPath.split(" ").length;k++){
								if(!LocalMon.TKsshPath.split(" ")[k].trim().isEmpty())
									cp.add(LocalMon.TKsshPath.split(" ")[k].trim());
							}
						}
						else{
							cp.add(LocalMon.TKsshPath);
						}
						
						cp.add(LocalMon.gridHost);
					}
									
				if(File.separatorChar == '/'){
					cp.add(LocalMon.gridSSHPath);
				}
				else{
					
					cp.add(LocalMon.gridSSHPath);
				}
			
				// gridHost comes after gridSSHPath, so the script runs on gridHost and receives
				// the node name as its first argument.
				cp.add(LocalMon.gridHost);
				// This opens a double quote that is closed after the pid, so the remote command
				// goes as one argument.
				String killAction = "\"";

				// A non-empty GRIDRSHCOMMAND is forwarded by an export placed in front of the
				// script inside the quoted command.
				if(System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()){
					killAction += "export GRIDRSHCOMMAND="+System.getenv().get("GRIDRSHCOMMAND")+"; ";
				}
				if(choice == JOptionPane.YES_OPTION){
					killAction+=LocalMon.gridInstall +"/bin/sudokillpid.sh ";
				}
				if(choice == JOptionPane.NO_OPTION){
					killAction+=LocalMon.gridInstall + "/bin/killpid.sh ";
				}
				if(!killAction.contains("killpid")){
					return;
				}
				// E.g. for node n1 and pid 4321 the last argument becomes
				// "<gridInstall>/bin/killpid.sh n1 4321" inside its quotes.
				killAction+=Parent.getName() + " " + NodeRank.this.pid;
				
				cp.add(killAction +"\"");
				ProcessBuilder xterm = new ProcessBuilder(cp.toArray(new String[cp.size()]));
				try {
					xterm.start();
				} catch (IOException e1) {
					System.out.println("failed to kill");
					e1.printStackTrace();
				}
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
			
				
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
			
				
			}
		});
		popup.add(menuItem1);
		
		menuItem1 = new JMenuItem("Show in Job View");
		menuItem1.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// A hidden job frame is made visible first, so the selection can be seen.
				if(!LocalMon.newJobFrame.isVisible()){
					LocalMon.newJobFrame.setVisible(true);
				}
				LocalMon.jobWindow.select(target);
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				
				
			}
		});
		popup.add(menuItem1);
		
		menuItem1 = new JMenuItem("Copy to Clipboard");
		menuItem1.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
				// Header labels are padded with spaces() to fixed column widths of 20, 15 or 10;
				// e.g. "Username" has 8 characters and gets 12 spaces.
				String cb1 = "Username"+ spaces(20-("Username").length()) 
									+"Job Name"+spaces(20-("Job Name").length())
									+"ID" +spaces(20 - ("ID").length())
									+"Run Time"+spaces(20-("Run Time").length())
									+"% CPU"+spaces(15-("% CPU").length())
									+"% Memory"+spaces(20-("% Memory").length())
									+"LASR Port" +spaces(15 - ("LASR Port").length())
									+"Active" +spaces(10 - ("Active").length())
									+"Pending" +"\n\n";
									
				cb1+=ClipString;
				StringSelection data = new StringSelection(cb1);
				
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// The StringSelection is passed as both the contents and the clipboard owner.
				clipboard.setContents(data, data);
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				
				
			}
		});
		popup.add(menuItem1);
		
		menuItem1 = new JMenuItem("Execute Commands");
		menuItem1.addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
			

				// The host and pid come from the last right-click, but username is the constructor
				// argument, not the userName that setNumbers refreshes.
				CustomCommandUI v = new CustomCommandUI(popupHost,NodeRank.this.pid,username);
				
				
				JFrame frame1 = new JFrame();
				frame1.setTitle("Commands on " + popupHost+", pid: "+NodeRank.this.pid);
				frame1.add(v);
				frame1.setMinimumSize(new Dimension(330,300));
				frame1.setLocation(100,100);
				frame1.setVisible(true);
				
				JFrame frame2 = new JFrame();
				frame2.setLocation(-100, 0);
				frame2.setVisible(true);
				frame2.setVisible(false);
				frame2.dispose();
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
				
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				
				
			}
		});
		popup.add(menuItem1);
	}
	
	public void setScale(boolean b){
		fullScale = b;
	}
	
	/**
	 * Stores every figure, keeps only the text before the first ':' of user, and splits timeLeft
	 * seconds into days, hours, minutes and seconds. E.g. 90061 gives min 1501 and sec 1, then hrs
	 * 25 and min 1, then days 1 and hrs 1: "1 days, 1 hours, 1 min, 1 sec".
	 */
	public void setNumbers(double cpu, int timeLeft ,int totalTime, String user, int nodes, int pid, int parentPid, double percentMem, int nice, double usedMem, String job, String s,int ID,
			int numCpuForHost, boolean fullScale, int activeConnections, int pendingConnections, int completedConnections){
		this.cpu = cpu;
		this.fullScale = fullScale;
		ClipString = s;
		numCPU = numCpuForHost;
		
		userName = user.split(":")[0];
		Job = job.trim();
		this.pid = pid;
		this.jobID = ID;
		this.timeLeft = timeLeft;
		this.totalTime = totalTime;
		this.parentPid = parentPid;
		this.percentMem = percentMem;
		this.usedMem = usedMem;
		this.activeConnections = activeConnections;
		this.pendingConnections = pendingConnections;
		this.completedConnections = completedConnections;
		int min = timeLeft /60;
		int sec = timeLeft%60;
		int hrs = 0;
		int days = 0;
		// Below one hour hrs stays 0, and the tooltip then shows only minutes and seconds.
		if(min>=60){
			hrs = min/60;
			min = min%60;
		}
		if(hrs>23){
			days = hrs/24;
			hrs= hrs%24;
		}
		String tooltip = "<html><font face=\"sansserif\" color=\"black\">"+ Parent.getName() + "<br>";
		tooltip += "CPU (Green): " +(int) (cpu*100) +"%<br>";
		// Memory is cut to two decimals, not rounded: 3.149 becomes 314 and then 3.14.
		tooltip += "Memory (Blue): " + (int)((usedMem*100))/100.0 + " Gb<br>";
		tooltip += "ID: " + jobID + "<br>"; 
		tooltip += "PID: " + pid + "<br>";
		tooltip += "Nice: " +nice +"<br>";
		// Connection counts appear only for job names containing "smplasr" in any case.
		if(job.toLowerCase().contains("smplasr")){
			tooltip += "Active: " +activeConnections + "<br>";
			tooltip += "Pending: " + pendingConnections +"<br>";
			tooltip += "Completed: " + completedConnections + "<br>";
		}
		if(days>0)
			tooltip+="Remaining Time: "+days+ " days, " + hrs + " hours, "+min + " min, " + sec + " sec"+"</font></html>";
		else if(hrs>0)
			tooltip+="Remaining Time: "+ hrs + " hours, "+min + " min, " + sec + " sec"+"</font></html>";
		else
			tooltip+="Remaining Time: "+min + " min, " + sec + " sec"+"</font></html>";
		
		this.setToolTipText(tooltip);
		this.repaint();
	}
	
	/**
	 * This overload takes no connection counts, so the tooltip's Active and Pending lines show
	 * whatever the fields already held. Remaining time is added only when the job name does not
	 * contain "lasr" in any case.
	 */
	public void setNumbers(double cpu, int timeLeft ,int totalTime, String user, int nodes, int pid, int parentPid, double percentMem, int nice, double usedMem, String job, String s,int ID,
			int numCpuForHost, boolean fullScale){
		this.cpu = cpu;
		this.fullScale = fullScale;
		ClipString = s;
		numCPU = numCpuForHost;
		
		userName = user.split(":")[0];
		Job = job.trim();
		this.pid = pid;
		this.jobID = ID;
		this.timeLeft = timeLeft;
		this.totalTime = totalTime;
		this.parentPid = parentPid;
		this.percentMem = percentMem;
		this.usedMem = usedMem;
		this.activeConnections = activeConnections;
		this.pendingConnections = pendingConnections;
		int min = timeLeft /60;
		int sec = timeLeft%60;
		int hrs = 0;
		int days = 0;
		if(min>=60){
			hrs = min/60;
			min = min%60;
		}
		if(hrs>23){
			days = hrs/24;
			hrs= hrs%24;
		}
		String tooltip = "<html><font face=\"sansserif\" color=\"black\">"+ Parent.getName() + "<br>";
		tooltip += "CPU (Green): " +(int) (cpu*100) +"%<br>";
		tooltip += "Memory (Blue): " + (int)((usedMem*100))/100.0 + " Gb<br>";
		tooltip += "ID: " + jobID + "<br>"; 
		tooltip += "PID: " + pid + "<br>";
		tooltip += "Nice: " +nice +"<br>";
		if(job.toLowerCase().contains("smplasr")){
			tooltip += "Active: " +activeConnections + "<br>";
			tooltip += "Pending: " + pendingConnections +"<br>";
		}
		if(!job.toLowerCase().contains("lasr")){
			
		
			if(days>0)
				tooltip+="Remaining Time: "+days+ " days, " + hrs + " hours, "+min + " min, " + sec + " sec"+"</font></html>";
			else if(hrs>0)
				tooltip+="Remaining Time: "+ hrs + " hours, "+min + " min, " + sec + " sec"+"</font></html>";
			else
				tooltip+="Remaining Time: "+min + " min, " + sec + " sec"+"</font></html>";
		}
		
		this.setToolTipText(tooltip);
		this.repaint();
	}

	/**
	 * On a right-button press it casts the clicked component to NodeRank and reads its Parent name
	 * and pid, so both are set before any menu item can be released.
	 */
	class PopupListener extends MouseAdapter {	 
		 public void mousePressed(MouseEvent e) {
		        if (e.getButton() == MouseEvent.BUTTON3)
		        {
		        	popupHost = ((NodeRank)e.getComponent()).Parent.getName();
		        	popup.show(e.getComponent(),
		                e.getX(), e.getY());
		        	target = ((NodeRank)e.getComponent()).pid;
		        }
		    }

		    public void mouseReleased(MouseEvent e) {
		    }
		 }

	/**
	 * The outline stops 3 px short of the right and bottom edges, and each bar spans at most
	 * getWidth()-5. E.g. a 75x35 tile with cpu 0.5 draws green 35 px wide and 15 px tall on the
	 * top half, with cyan in the lower half.
	 */
	public void paint(Graphics g){
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(LocalMon.f);
		g2.setColor(Color.black);
		g2.drawRect(0, 0,getWidth()-3,getHeight()-3);
		int cpuwidth;
		if(!fullScale)
			cpuwidth = (int) (cpu*numCPU*(getWidth()-5));
		else
			cpuwidth = (int)(cpu*(getWidth()-5));
		g2.setColor(Color.green);
		g2.fillRect(1, 1, cpuwidth, (getHeight()-4)/2);
		
		g2.setColor(Color.cyan);
		int memwidth = (int)(percentMem*(getWidth()-5));
		g2.fillRect(1, (getHeight()-4)/2, memwidth, (getHeight()-4)/2);
		
		g2.setColor(Color.orange);
		int timewidth = (int)(((double)timeLeft/totalTime)*(getWidth()-5));
		g2.setColor(Color.black);
		
		g2.drawString(" " + userName, 0, (int)(getHeight()*.5));
		String tempJob = Job;
		// Job names longer than 10 characters show their first 8 plus "..", so the text stays
		// within 10 characters.
		if(Job.length()>10){
			tempJob = Job.substring(0, 8)+"..";
			
		}
		g2.drawString(" " + tempJob, 0, (int)(getHeight()*.8));
	}
	
	 /**
	  * The remote user comes from TKSSH_USER when it is set, otherwise from USER on '/' separator
	  * systems and USERNAME elsewhere. It matches when that user is root or equals the trimmed
	  * local name.
	  */
	 protected boolean isRootOrSame(String local) {
		 local = local.trim();
		 String remote = "";
		 if(System.getenv().get("TKSSH_USER") != null){
	            remote = System.getenv().get("TKSSH_USER");
	        } 
	        else if (File.separatorChar == '/') {
	            remote = System.getenv().get("USER");
	        } else {
	            remote = System.getenv().get("USERNAME");
	        }
		 
		 if(remote.equals("root")){
			 return true;
		 }
		 else if(remote.equals(local)){
			 return true;
		 }
		 else{
			 return false;
		 }
		 
	 }

	/**
	 * Builds the string one space at a time; zero or a negative n returns an empty string, so a
	 * label wider than its column gets no padding.
	 */
	String spaces(int n){
		String s = "";
		for(int k = 0; k<n; k++){
			s+=" ";
			
		}
		return s;
	}
}
