/*
 * Draws one rank of a grid job as a small box with a green CPU bar, a cyan memory bar, the rank
 * label and a shortened host name, and gives it a right-click menu of remote actions. setNumbers
 * stores the values that paint, the tooltip and the clipboard item read, and it is the only place
 * hostName is assigned. Each remote action builds a ProcessBuilder argument list from LocalMon's
 * static settings: an optional prefix command and the grid host, then the grid ssh path and grid
 * host, then one quoted shell command that runs a script under gridInstall/bin. Actions that cover
 * the whole job walk the parent's ranks list and send at most 30 host and pid pairs per process.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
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

public class RankDisplay extends JComponent {

	private static final long serialVersionUID = -2231942284994428789L;

	// rank label
	String name;

	// amount of cpu during run time
	double cpu;

	// time left
	int timeLeft;

	// total time for run
	int totalTime;

	/**
	 * Built once in the constructor; each item reads this display's fields at click time, so it
	 * acts on whatever setNumbers last stored.
	 */
	JPopupMenu popup;
	private String hostName;
	private int pid;
	/**
	 * Owning job label: its ranks list drives the batched actions, the first word of its name is
	 * checked as the job owner before kills, and its name decides which tooltip sections appear.
	 */
	private jobLabel Parent;
	int parentPid;
	/**
	 * Fraction of the usable width filled by the memory bar, taken from setNumbers' usedMem
	 * argument, while usedMem holds usedMem2, shown in Gb in the tooltip.
	 */
	private double percentMem;
	/**
	 * Host of the box last right-clicked, recorded by PopupListener; Execute Commands uses this
	 * rather than hostName.
	 */
	String popupHost;
	private double usedMem;
	private String Clipboardtext;
	/**
	 * When false, paint multiplies cpu by numCPU before sizing the CPU bar.
	 */
	boolean fullScale;
	int numCPU;
	/**
	 * The three connection counts are shown only in the tooltip, and only for jobs whose name
	 * contains smplasr.
	 */
	private int pendingConnections;
	private int activeConnections;
	private int completedConnections;

	/**
	 * The label reads "Rank: " plus the given name until setNumbers replaces it with the rank
	 * number; fullScale true and numCPU 1 are defaults that setNumbers overwrites.
	 */
	public RankDisplay(String name, jobLabel Parent) {

		setBackground(Color.white);
		this.name = "Rank: " + name;
		this.Parent = Parent;
		setPreferredSize(new Dimension(75, 35));
		addMouseListener(new PopupListener());
		popup = new JPopupMenu();
		fullScale = true;
		numCPU = 1;

		// Listeners

		JMenuItem xtermOption = new JMenuItem("XTerm", KeyEvent.VK_X);
		xtermOption.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String localHostName = "";
				try {
					// If this lookup fails, localHostName stays empty and the non-'/' branch sends
					// a DISPLAY of just ":0".
					localHostName = InetAddress.getLocalHost()
							.getCanonicalHostName();
				} catch (UnknownHostException e1) {
				}

				List<String> list = new ArrayList<String>();

				// handle TKSSHPATH
				if (!LocalMon.TKsshPath.equals("")) {
					// When the prefix path contains the literal text sdssas, it is split on single
					// spaces and each non-empty trimmed token becomes its own argument; "a  b"
					// splits into "a", "" and "b", and the empty token is dropped. Otherwise the
					// whole path is one argument.
					if (LocalMon.TKsshPath.contains("sdssas")) {
						for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
							if (!LocalMon.TKsshPath.split(" ")[i].trim()
									.equals(""))
								list.add(LocalMon.TKsshPath.split(" ")[i]
										.trim());

						}
					} else
						list.add(LocalMon.TKsshPath);
					// The grid host follows the prefix, so this first hop exists only when
					// TKsshPath is set.
					list.add(LocalMon.gridHost);
				}

				String virtualName = "";
				// Both branches add the same ssh path; only DISPLAY differs: the environment's
				// DISPLAY where the file separator is '/', else the canonical local host name plus
				// ":0".
				if (File.separatorChar == '/') {
					// open ssh with proper display
					list.add(LocalMon.gridSSHPath);
					virtualName = System.getenv("DISPLAY");
				} else {
					list.add(LocalMon.gridSSHPath);
					virtualName = localHostName + ":0";
				}

				// A null or rejected host name ends the action with nothing launched.
				if (!isHostName(hostName))
					return;
				list.add(hostName);
				// The backslash before the semicolon stays in the argument text, so the DISPLAY
				// export and the xterm call travel as one argument to the remote host.
				list.add("export DISPLAY=" + virtualName + "\\; xterm");

				System.out.println(list);
				// open up an x terminal
				ProcessBuilder pb = new ProcessBuilder(list);
				try {
					// The process is started and not waited on, and its output is never read; a
					// start failure is only printed.
					pb.start();
				} catch (IOException e1) {
					System.out.println("failed to open xterm");
					e1.printStackTrace();
				}
			}
		});
		popup.add(xtermOption);

		JMenuItem increasePrioritytOption = new JMenuItem(
				"Increase Priority");
		increasePrioritytOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				// count is shared by the outer and inner loops, so the outer loop ends once the
				// inner loop has used the last rank. With 65 ranks it starts three processes
				// carrying 30, 30 and 5 ranks.
				int count = 0;
				while (count < Parent.ranks.size()) {
					List<String> list = new ArrayList<String>();

					if (!LocalMon.TKsshPath.equals("")) {
						if (LocalMon.TKsshPath.contains("sdssas")) {
							for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
								if (!LocalMon.TKsshPath.split(" ")[i].trim()
										.equals(""))
									list.add(LocalMon.TKsshPath.split(" ")[i]
											.trim());

							}
						} else
							list.add(LocalMon.TKsshPath);

						list.add(LocalMon.gridHost);
					}

					if (File.separatorChar == '/') {
						list.add(LocalMon.gridSSHPath);

					} else {
						list.add(LocalMon.gridSSHPath);
					}

					// The grid host is added again here as the ssh target, after any prefix hop.
					list.add(LocalMon.gridHost);

					// divide into 30 hosts per execution
					String gridRshCommandPrefix = "\"";

					// When GRIDRSHCOMMAND is set and non-empty, its export is placed inside the
					// quoted remote command ahead of the script; otherwise the command opens with
					// just the quote.
					if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
						gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
								+ System.getenv().get("GRIDRSHCOMMAND") + "; ";

					String string = gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/alterpriority.sh ";

					// The new nice is the first rank's nice minus one, applied to every rank; rank
					// 0 at nice 5 sends 4. With an empty ranks list the outer loop never runs, so
					// get(0) is not reached.
					string = string + (Parent.ranks.get(0).getNice() - 1) + " ";
					int counter = 0;

					// counter also counts ranks skipped for an invalid host, so a batch may carry
					// fewer than 30 pairs. A batch ends as prefix,
					// gridInstall/bin/alterpriority.sh, then "4 hostA 101 hostB 102 " and the
					// closing quote.
					while (counter < 30 && count < Parent.ranks.size()) {
						String rankHost = Parent.ranks.get(count).getHostName();
						if (isHostName(rankHost))
							string = string + rankHost
									+ " " + Parent.ranks.get(count).getPid() + " ";
						counter++;
						count++;
					}

					string = string + "\"";
					list.add(string);
					ProcessBuilder pb = new ProcessBuilder((String[]) list
							.toArray(new String[list.size()]));
					try {
						pb.start();
					} catch (IOException e1) {
						System.out.println("failed to kill");
						e1.printStackTrace();
					}

				}
			}
		});
		popup.add(increasePrioritytOption);

		JMenuItem decreasePrioritytOption = new JMenuItem(
				"Decrease Priority");
		decreasePrioritytOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				int count = 0;
				while (count < Parent.ranks.size()) {
					List<String> list = new ArrayList<String>();

					if (!LocalMon.TKsshPath.equals("")) {
						if (LocalMon.TKsshPath.contains("sdssas")) {
							for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
								if (!LocalMon.TKsshPath.split(" ")[i].trim()
										.equals(""))
									list.add(LocalMon.TKsshPath.split(" ")[i]
											.trim());

							}
						} else
							list.add(LocalMon.TKsshPath);

						list.add(LocalMon.gridHost);
					}

					if (File.separatorChar == '/') {
						list.add(LocalMon.gridSSHPath);

					} else {
						list.add(LocalMon.gridSSHPath);
					}

					list.add(LocalMon.gridHost);

					// divide into 30 hosts per execution
					String gridRshCommandPrefix = "\"";

					if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
						gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
								+ System.getenv().get("GRIDRSHCOMMAND") + "; ";
					String string = gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/alterpriority.sh ";

					// Same batching as Increase Priority but with the first rank's nice plus one;
					// nice 5 sends 6.
					string = string + (Parent.ranks.get(0).getNice() + 1) + " ";
					int counter = 0;

					while (counter < 30 && count < Parent.ranks.size()) {
						String rankHost = Parent.ranks.get(count).getHostName();
						if (isHostName(rankHost))
							string = string + rankHost
									+ " " + Parent.ranks.get(count).getPid() + " ";
						counter++;
						count++;
					}

					string = string + "\"";
					list.add(string);
					ProcessBuilder pb = new ProcessBuilder((String[]) list
							.toArray(new String[list.size()]));
					try {
						pb.start();
					} catch (IOException e1) {
						System.out.println("failed to alter");
						e1.printStackTrace();
					}

				}
			}
		});
		popup.add(decreasePrioritytOption);

		JMenuItem stopOption = new JMenuItem("Suspend");
		stopOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				int count = 0;
				while (count < Parent.ranks.size()) {
					List<String> list = new ArrayList<String>();

					if (!LocalMon.TKsshPath.equals("")) {
						if (LocalMon.TKsshPath.contains("sdssas")) {
							for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
								if (!LocalMon.TKsshPath.split(" ")[i].trim()
										.equals(""))
									list.add(LocalMon.TKsshPath.split(" ")[i]
											.trim());

							}
						} else
							list.add(LocalMon.TKsshPath);

						list.add(LocalMon.gridHost);
					}

					if (File.separatorChar == '/') {
						list.add(LocalMon.gridSSHPath);

					} else {
						list.add(LocalMon.gridSSHPath);
					}

					list.add(LocalMon.gridHost);

					// divide into 30 hosts per execution
					String gridRshCommandPrefix = "\"";

					if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
						gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
								+ System.getenv().get("GRIDRSHCOMMAND") + "; ";

					// No nice argument here; the host and pid pairs follow the script name
					// directly.
					String string = gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/suspend.sh ";
					int counter = 0;

					while (counter < 30 && count < Parent.ranks.size()) {
						String rankHost = Parent.ranks.get(count).getHostName();
						if (isHostName(rankHost))
							string = string + rankHost
									+ " " + Parent.ranks.get(count).getPid() + " ";
						counter++;
						count++;
					}

					string = string + "\"";
					list.add(string);
					ProcessBuilder pb = new ProcessBuilder((String[]) list
							.toArray(new String[list.size()]));
					try {
						pb.start();
					} catch (IOException e1) {
						System.out.println("failed to suspend");
						e1.printStackTrace();
					}

				}
			}
		});
		popup.add(stopOption);

		JMenuItem resumeObtion = new JMenuItem("Resume");
		resumeObtion.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				int count = 0;
				while (count < Parent.ranks.size()) {
					List<String> list = new ArrayList<String>();

					if (!LocalMon.TKsshPath.equals("")) {
						if (LocalMon.TKsshPath.contains("sdssas")) {
							for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
								if (!LocalMon.TKsshPath.split(" ")[i].trim()
										.equals(""))
									list.add(LocalMon.TKsshPath.split(" ")[i]
											.trim());

							}
						} else
							list.add(LocalMon.TKsshPath);

						list.add(LocalMon.gridHost);
					}

					if (File.separatorChar == '/') {
						list.add(LocalMon.gridSSHPath);

					} else {
						list.add(LocalMon.gridSSHPath);
					}

					list.add(LocalMon.gridHost);

					// divide into 30 hosts per execution
					String gridRshCommandPrefix = "\"";

					if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
						gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
								+ System.getenv().get("GRIDRSHCOMMAND") + "; ";

					// Same shape as Suspend with the resume script.
					String string = gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/resume.sh ";
					int counter = 0;

					while (counter < 30 && count < Parent.ranks.size()) {
						String rankHost = Parent.ranks.get(count).getHostName();
						if (isHostName(rankHost))
							string = string + rankHost
									+ " " + Parent.ranks.get(count).getPid() + " ";
						counter++;
						count++;
					}

					string = string + "\"";
					list.add(string);
					ProcessBuilder pb = new ProcessBuilder((String[]) list
							.toArray(new String[list.size()]));
					try {
						pb.start();
					} catch (IOException e1) {
						System.out.println("failed to resume");
						e1.printStackTrace();
					}

				}
			}
		});
		popup.add(resumeObtion);

		JMenuItem killOneOption = new JMenuItem("Kill Rank");
		killOneOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {

				// n starts at 1, which is JOptionPane.NO_OPTION, so root or the job owner gets
				// killpid.sh with no prompt; anyone else chooses, and Yes selects sudokillpid.sh.
				int n = 1;
				// The job owner is taken as the first space-separated word of the parent's name.
				if (!isRootOrSame(Parent.name.split(" ")[0].trim()))
					// check if the user of the program has permission to kill
					// the process
					n = JOptionPane.showConfirmDialog(null,
							"Run kill as sudo?", "sudo kill?",
							JOptionPane.YES_NO_OPTION);
				List<String> list = new ArrayList<String>();

				if (!LocalMon.TKsshPath.equals("")) {
					if (LocalMon.TKsshPath.contains("sdssas")) {
						for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
							if (!LocalMon.TKsshPath.split(" ")[i].trim()
									.equals(""))
								list.add(LocalMon.TKsshPath.split(" ")[i]
										.trim());
						}
					} else
						list.add(LocalMon.TKsshPath);

					list.add(LocalMon.gridHost);
				}

				if (File.separatorChar == '/') {
					list.add(LocalMon.gridSSHPath);

				} else {

					list.add(LocalMon.gridSSHPath);
				}

				list.add(LocalMon.gridHost);

				String string = "";
				String gridRshCommandPrefix = "\"";

				if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
					gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
							+ System.getenv().get("GRIDRSHCOMMAND") + "; ";

				if (n == JOptionPane.YES_OPTION)
					string = string + gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/sudokillpid.sh ";
				if (n == JOptionPane.NO_OPTION)
					string = string + gridRshCommandPrefix + LocalMon.gridInstall
							+ "/bin/killpid.sh ";

				// Closing the dialog returns CLOSED_OPTION, which matches neither branch, so
				// string stays empty and nothing runs; an invalid hostName also stops here.
				if (!string.contains("killpid") || !isHostName(hostName))
					return;

				// Only this rank's host and pid are sent, unlike the batched actions.
				string = string + hostName + " " + pid;

				string = string + "\"";
				list.add(string);
				ProcessBuilder pb = new ProcessBuilder((String[]) list
						.toArray(new String[list.size()]));
				try {
					pb.start();
				} catch (IOException e1) {
					System.out.println("failed to kill");
					e1.printStackTrace();
				}

			}
		});
		popup.add(killOneOption);

		JMenuItem killAllOption = new JMenuItem("Kill All Ranks");
		killAllOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				int count = 0;
				int n = 1;
				// The check is made against the job owner, once before batching, so every
				// batch uses the same script.
				if (!isRootOrSame(Parent.name.split(" ")[0].trim())) {
					// check if the user of the program has permission to kill
					// the process
					n = JOptionPane.showConfirmDialog(null,
							"Run kill as sudo?", "sudo kill?",
							JOptionPane.YES_NO_OPTION);
				}
				while (count < Parent.ranks.size()) {

					List<String> list = new ArrayList<String>();

					if (!LocalMon.TKsshPath.equals("")) {
						if (LocalMon.TKsshPath.contains("sdssas")) {
							for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++) {
								if (!LocalMon.TKsshPath.split(" ")[i].trim()
										.equals(""))
									list.add(LocalMon.TKsshPath.split(" ")[i]
											.trim());

							}
						} else
							list.add(LocalMon.TKsshPath);

						list.add(LocalMon.gridHost);
					}

					if (File.separatorChar == '/') {
						list.add(LocalMon.gridSSHPath);

					} else {

						list.add(LocalMon.gridSSHPath);
					}

					list.add(LocalMon.gridHost);

					String string = "";

					String gridRshCommandPrefix = "\"";

					if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
						gridRshCommandPrefix = "\"export GRIDRSHCOMMAND="
								+ System.getenv().get("GRIDRSHCOMMAND") + "; ";

					if (n == JOptionPane.YES_OPTION)
						string = gridRshCommandPrefix + LocalMon.gridInstall
								+ "/bin/sudokillpid.sh ";
					if (n == JOptionPane.NO_OPTION)
						string = gridRshCommandPrefix + LocalMon.gridInstall
								+ "/bin/killpid.sh ";

					// n is fixed before the loop, so a dialog closed without an answer returns on
					// the first pass before any process starts.
					if (!string.contains("killpid"))
						return;
					// divide into 30 hosts per execution
					int counter = 0;
					while (counter < 30 && count < Parent.ranks.size()) {

						String rankHost = Parent.ranks.get(count).getHostName();
						if (isHostName(rankHost))
							string = string + rankHost
									+ " " + Parent.ranks.get(count).getPid() + " ";
						counter++;
						count++;
					}

					string = string + "\"";
					list.add(string);
					ProcessBuilder pb = new ProcessBuilder((String[]) list
							.toArray(new String[list.size()]));
					try {
						pb.start();
					} catch (IOException e1) {
						System.out.println("failed to kill");
						e1.printStackTrace();
					}

				}
			}
		});
		popup.add(killAllOption);

		JMenuItem clipbOption = new JMenuItem("Copy to Clipboard");
		clipbOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				// Each header label is padded with spaces to its column width: "Username" has 8
				// characters, so 12 spaces follow for a 20-wide column. Columns are 20 wide except
				// % CPU and LASR Port at 15 and Active at 10; Pending is last, unpadded, then a
				// blank line.
				String clipb = "Username" + spaces(20 - "Username".length());
				clipb = clipb + "Job Name" + spaces(20 - "Job Name".length());
				clipb = clipb + "ID" + spaces(20 - "ID".length());
				clipb = clipb + "Run Time"
						+ spaces(20 - "Run Time".length());
				clipb = clipb + "% CPU" + spaces(15 - "% CPU".length());
				clipb = clipb + "% Memory"
						+ spaces(20 - "% Memory".length());
				clipb = clipb + "LASR Port"
						+ spaces(15 - "LASR Port".length());
				clipb = clipb + "Active"
						+ spaces(10 - "Active".length());				
				clipb = clipb + "Pending\n\n";

				// If setNumbers has not run, Clipboardtext is null and string concatenation writes
				// the text "null".
				clipb = clipb + Clipboardtext;

				StringSelection ss = new StringSelection(clipb);
				// The selection is passed as both the contents and the clipboard owner.
				Toolkit.getDefaultToolkit().getSystemClipboard()
						.setContents(ss, ss);
			}
		});
		popup.add(clipbOption);

		JMenuItem executeFriendProcessOption = new JMenuItem(
				"Execute Commands");
		executeFriendProcessOption.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
			}

			public void mouseEntered(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseReleased(MouseEvent e) {
				// Uses the host recorded at right-click together with this box's pid and the
				// parent's target user name.
				final CustomCommandUI c = new CustomCommandUI(popupHost,
						pid, Parent.targetUserName);

				JFrame stFrame = new JFrame();
				stFrame.setTitle("Commands on " + popupHost + ", pid: "
						+ pid);
				stFrame.add(c);
				stFrame.setMinimumSize(new Dimension(330, 300));
				stFrame.setLocation(100, 100);
				stFrame.setVisible(true);

				JFrame cFrame = new JFrame();
				cFrame.setLocation(-100, 0);
				cFrame.setVisible(true);
				cFrame.setVisible(false);
				cFrame.dispose();
			}
		});
		popup.add(executeFriendProcessOption);

	}

	/**
	 * Only the flag changes and no repaint is asked for, so the bar changes at the next paint.
	 */
	public void setScale(boolean b) {
		fullScale = b;
	}

	/**
	 * Stores the values paint and the clipboard item read, builds an HTML tooltip and repaints.
	 * The usedMem argument feeds percentMem, the bar fraction, and usedMem2 feeds usedMem, the Gb
	 * figure; nice appears only in the tooltip and is not stored; the label becomes "Rank: " plus
	 * unashamedRank.
	 */
	public void setNumbers(double cpu, int timeLeft, int totalTime,
			String hostName, int unashamedRank, int pid, int parentPid,
			double usedMem, int nice, double usedMem2, String Clipboardtext,
			int numCPU, boolean fullScale, int activeConnections, int pendingConnections2, int completedConnections) {

		// sets all the numbers/text of the panel and rebuilds the tooltip

		this.cpu = cpu;
		this.fullScale = fullScale;
		this.numCPU = numCPU;
		name = "Rank: " + unashamedRank;
		this.Clipboardtext = Clipboardtext;
		this.hostName = hostName;
		this.pid = pid;
		this.timeLeft = timeLeft;
		this.totalTime = totalTime;
		this.parentPid = parentPid;
		this.percentMem = usedMem;
		this.usedMem = usedMem2;
		this.activeConnections= activeConnections;
        this.pendingConnections = pendingConnections2;
        this.completedConnections = completedConnections;

		String d = "<html><font face=\"sansserif\" color=\"black\">";

		// calculates time left
		int s = timeLeft;
		// timeLeft is in seconds. For 90061 s: 1501 min and 1 s, then 25 h and 1 min, then 1 day
		// and 1 h.
		int min = s / 60;
		// Hours and days are split out only when the lower unit overflows, so 59 s stays as 0 min
		// and 59 sec.
		int secs = s % 60;
		int hrs = 0;
		int days = 0;
		if (min >= 60) {
			hrs = min / 60;
			min = min % 60;
		}
		if (hrs > 23) {
			days = hrs / 24;
			hrs = hrs % 24;
		}

		// structure of tooltip label
		d = d + hostName + "<br>";
		// cpu is a fraction and is truncated, not rounded: 0.237 shows as 23%.
		d = d + "CPU (Green): " + (int) (cpu * 100) + "%<br>";
		// Truncated to two decimals: 3.14159 becomes 314, then 3.14 Gb.
		d = d + "Memory (Blue): " + (int) (usedMem2 * 100) / 100.0 + " Gb<br>";
		d = d + "PID: " + pid + "<br>";
		d = d + "Nice: " + nice + "<br>";

		// The match ignores case, so any capitalisation of smplasr in the job name adds the
		// connection counts.
		if (Parent.name.toLowerCase().contains("smplasr")) {
			d = d + "Active: " + activeConnections + "<br>";
			d = d + "Pending: " + pendingConnections + "<br>";
			d = d + "Completed: " + completedConnections + "<br>";
		}

		// hide remaining time for lasr jobs
		if (!Parent.name.toLowerCase().contains("lasr")) {
			// The largest non-zero unit picks the format: days shows all four units, hours drops
			// days, otherwise only minutes and seconds.
			if (days > 0)
				d = d + "Remaining Time: " + days + " days, " + hrs
						+ " hours, " + min + " min, " + secs
						+ " sec</font></html>";
			else if (hrs > 0)
				d = d + "Remaining Time: " + hrs + " hours, " + min
						+ " min, " + secs + " sec</font></html>";
			else
				d = d + "Remaining Time: " + min + " min, " + secs
						+ " sec</font></html>";
		}

		setToolTipText(d);

		repaint();
	}

	class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {

			// Only the right button (BUTTON3) opens the menu; the clicked component's host is
			// stored first so Execute Commands targets that box.
			if (e.getButton() == MouseEvent.BUTTON3) {
				popupHost = ((RankDisplay) e.getComponent()).hostName;
				popup.show(e.getComponent(), e.getX(), e.getY());
			}

		}

		public void mouseReleased(MouseEvent e) {
		}
	}

	/**
	 * Draws a border 3 px short of the right and bottom edges, then two bars each half the inner
	 * height; at height 35 each bar is (35-4)/2 = 15 px, CPU from y=1 and memory from y=15. Bar
	 * widths scale against width minus 5.
	 */
	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(LocalMon.f);

		g2.setColor(Color.black);
		g2.drawRect(0, 0, getWidth() - 3, getHeight() - 3);

		int val2 = (int) (cpu * (getWidth() - 5));
		int state2 = val2;

		// cpu bar
		if (!fullScale)
			val2 = (int) (cpu * numCPU * (getWidth() - 5));
		else
			val2 = (int) (cpu * (getWidth() - 5));
		// Full scale sizes the bar by cpu alone; otherwise by cpu times numCPU, so cpu 0.25 with 4
		// CPUs at width 80 gives 0.25*4*75 = 75 px instead of 18.
		g2.setColor(Color.green);
		g2.fillRect(1, 1, val2, (getHeight() - 4) / 2);

		// memory bar
		g2.setColor(Color.cyan);
		// percentMem is a fraction; 0.5 at width 80 fills 37 px.
		int memState = (int) (percentMem * (getWidth() - 5));
		g2.fillRect(1, (getHeight() - 4) / 2, memState, (getHeight() - 4) / 2);

		g2.setColor(Color.orange);
		int state3 = (int) (timeLeft / (double) totalTime * (getWidth() - 5));

		g2.setColor(Color.black);
		// The label is drawn at half the height and the host name at 80%, both over the bars.
		g2.drawString(" " + name, 0, (int) (getHeight() * .5));

		String hostname;

		// Names longer than 10 characters are cut to 8 plus "..", so "computenode01" shows as
		// "computen..". hostName comes only from setNumbers.
		if (hostName.length() > 10)
			hostname = hostName.substring(0, 8) + "..";
		else
			hostname = hostName;

		g2.drawString(" " + hostname, 0, (int) (getHeight() * .8));

	}

	/**
	 * Looks up the local user, preferring TKSSH_USER, then USER where the file separator is '/',
	 * else USERNAME, and returns true when that user is root or equals the trimmed argument.
	 */
	protected boolean isRootOrSame(String string) {
		string = string.trim();
		String user = "";

		// prefer TKSSH_USER when it is set
		if (System.getenv().get("TKSSH_USER") != null)
			user = System.getenv().get("TKSSH_USER");
		else if (File.separatorChar == '/')
			user = System.getenv().get("USER");

		else
			user = System.getenv().get("USERNAME");

		if (!user.equals("root") && !user.equals(string)) {

			return false;
		}
		return true;
	}

	/**
	 * Accepts only letters, digits, dot, underscore, colon and hyphen, with a letter, digit or
	 * colon first; null fails. Spaces, quotes and semicolons are rejected, so a name cannot split
	 * or close the quoted remote command.
	 */
	private static boolean isHostName(String host) {
		return host != null && host.matches("[A-Za-z0-9:][A-Za-z0-9._:-]*");
	}

	/**
	 * Returns an empty string for a count of zero or less, so a label wider than its column gets
	 * no padding.
	 */
	String spaces(int i) {
		String s = "";
		for (int n = 0; n < i; n++)
			s = s + " ";
		return s;
	}

}
