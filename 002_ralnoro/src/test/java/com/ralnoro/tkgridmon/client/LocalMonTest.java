/*
 * Drives the LocalMon GUI end to end in a child JVM and checks what it reports. Before each test,
 * a symbolic link to /bin/sleep with a random name is started as a long-running process, so the
 * job table gets a row whose name and pid are known; after each test that process is killed.
 * runLocalMon writes GridmonConfig.txt into the temp directory, makes that directory the child's
 * HOME and runs this class's main with the mode, job name and pid. The child prints NODE, JOB and
 * SETTINGS lines, or NO ROW, into out.txt, which the tests read back. The third test instead runs
 * the connection manager in this JVM, using a start script that floods its error stream first.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * LocalMon as the README starts it, fed by the stand-in monitor in stubs/tkgridmon, run in a child
 * JVM (LocalMon keeps statics and exits the JVM) whose main is this class. A process started here
 * under a name of its own is the job the tests look for.
 */
public class LocalMonTest {
	/**
	 * The project.root system property gives the base directory and defaults to the current
	 * directory.
	 */
	static final File GRID = new File(System.getProperty("project.root", "."), "stubs/tkgridmon");

	File dir;
	Process marker;
	String job;

	@Before
	public void startMarker() throws Exception {
		dir = Files.createTempDirectory("gridmon").toFile();
		// nanoTime modulo 1000000 adds up to six digits, for example "gmjob123456".
		job = "gmjob" + (System.nanoTime() % 1000000);
		File link = new File(dir, job);
		// Starting the process through the link gives it the link's name as its command name
		// instead of "sleep".
		Files.createSymbolicLink(link.toPath(), new File("/bin/sleep").toPath());
		// 300 seconds outlasts the 90-second wait in runLocalMon.
		marker = new ProcessBuilder(link.getPath(), "300").start();
	}

	@After
	public void stopMarker() {
		marker.destroyForcibly();
	}

	/** Runs this class's main in a child JVM with HOME in the temp folder; returns its output. */
	List<String> runLocalMon(String mode, String config) throws Exception {
		// Each call overwrites the config written by any earlier call.
		Files.write(new File(dir, "GridmonConfig.txt").toPath(), config.getBytes());
		File out = new File(dir, "out.txt");
		// The child uses the same java binary and class path, and runs this class's main with args
		// mode, job and pid.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), LocalMonTest.class.getName(),
				mode, job, "" + marker.pid());
		pb.environment().put("HOME", dir.getPath());
		pb.environment().put("USER", System.getProperty("user.name"));
		// Removing these variables keeps any values from the parent environment out of the child.
		pb.environment().remove("TKSSH_USER");
		pb.environment().remove("GRIDRSHCOMMAND");
		// Merging stderr into stdout and sending both to a file means no pipe can fill up and
		// block the child.
		pb.redirectErrorStream(true).redirectOutput(out);
		Process p = pb.start();
		// On timeout the child is killed, and whatever it printed so far is still read and
		// checked.
		if (!p.waitFor(90, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		return Files.readAllLines(out.toPath());
	}

	@Test
	public void nodeViewAndJobTableShowThisMachine() throws Exception {
		// A saved command holding "size" must not stop the start-up.
		List<String> out = runLocalMon("show", "size 1\nmainpanel 100 100 310 300\nactiveWindow=NodeView\n"
				+ "SavedCommands=[du --apparent-size -s %p, ls]\n");
		// Reading /proc ties this test to Linux; the NODE line must hold the main panel title
		// followed by the first node's name.
		String host = new String(Files.readAllBytes(new File("/proc/sys/kernel/hostname").toPath())).trim();
		assertTrue(out.toString(), out.contains("NODE Grid Monitor - 1 Machines " + host));
		// The last field is the job table's tenth column as main prints it; main picks only a row
		// where that column is not "0".
		assertTrue(out.toString(), out.contains("JOB " + System.getProperty("user.name") + " " + job + " " + marker.pid() + " 1"));
		assertTrue(out.toString(), out.contains("SETTINGS 1 [du --apparent-size -s %p, ls]"));
	}

	@Test
	public void killJobEndsTheProcess() throws Exception {
		List<String> out = runLocalMon("kill", "mainpanel 100 100 310 300\nnewJobFrame 420 100 900 400\n");
		// The child kills the job through the menu, so the marker must exit within 20 seconds.
		assertTrue(out.toString(), marker.waitFor(20, TimeUnit.SECONDS));
		assertFalse(out.toString(), out.contains("NO ROW"));
	}

	@Test
	public void aMonitorWritingMuchToItsErrorStreamStillSendsNodes() throws Exception {
		File chatty = new File(dir, "chatty.sh");
		// The script writes 200000 'x' bytes to stderr and then execs the monitor with the same
		// arguments.
		Files.write(chatty.toPath(), ("#!/bin/sh\nhead -c 200000 /dev/zero | tr '\\0' x >&2\nexec "
				+ GRID.getAbsolutePath() + "/bin/tkgridmon \"$@\"\n").getBytes());
		chatty.setExecutable(true);
		TKGridMonConnectionManager manager = new TKGridMonConnectionManager();
		manager.setStartCommand(chatty.getPath());
		manager.setConnectionTimeoutSeconds(20);
		try {
			manager.startTKGridMon(0);
			// The loop polls for at most 200 × 100 ms, that is 20 seconds.
			for (int t = 0; t < 200 && manager.getNodeCount() == 0; t++)
				Thread.sleep(100);
			assertTrue(manager.getNodeCount() > 0);
		} finally {
			// Shutting down in finally stops the monitor even when the assertion fails.
			manager.shutdownNow();
		}
	}

	/**
	 * In the child JVM: starts LocalMon with the stand-in, waits for the node and the marker's row
	 * and prints them; in "kill" mode right-clicks the row and releases "Kill Job".
	 */
	public static void main(String[] args) throws Exception {
		final String job = args[1];
		final String pid = args[2];
		LocalMon.main(new String[] { "Gridhost=localhost", "GridInstall=" + GRID.getAbsolutePath(),
				"TKsshPath=" + GRID.getAbsolutePath() + "/bin/ssh.sh", GRID.getAbsolutePath() + "/bin/tkgridmon" });
		// A one-element array lets the anonymous Runnable set the row it finds.
		final int[] row = { -1 };
		// Polls for up to 300 × 100 ms; invokeAndWait reads the Swing models on the event dispatch
		// thread.
		for (int t = 0; t < 300 && row[0] < 0; t++) {
			Thread.sleep(100);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					JobWindow w = LocalMon.jobWindow;
					if (w == null || LocalMon.nodes == null || LocalMon.nodes.isEmpty())
						return;
					for (int i = 0; i < w.listModel3.size(); i++)
						if (pid.equals("" + w.listModel3.get(i)) && job.equals(w.listModel2.get(i))
								&& !"0".equals("" + w.listModel10.get(i)))
							row[0] = i;
				}
			});
		}
		// Exits with status 1 so the parent test sees NO ROW and no JOB line.
		if (row[0] < 0) {
			System.out.println("NO ROW");
			System.exit(1);
		}
		final JobWindow w = LocalMon.jobWindow;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				nodeDisplay n = LocalMon.nodes.get(0);
				// Prints "not shown" unless the panel and the first node are both showing and the
				// node has values.
				System.out.println("NODE " + (LocalMon.mainPanel.isShowing() && n.isShowing() && n.values.length > 0
						? LocalMon.mainPanel.getTitle() : "not shown") + " " + n.getName());
				System.out.println("JOB " + ("" + w.listModel1.get(row[0])).trim() + " " + w.listModel2.get(row[0]) + " "
						+ w.listModel3.get(row[0]) + " " + w.listModel10.get(row[0]));
				System.out.println("SETTINGS " + LocalMon.nodeSizeSelection + " " + LocalMon.savedCommands);
			}
		});
		if (args[0].equals("kill")) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// Menu > Show Jobs on Grid
					JMenuItem show = LocalMon.mainPanel.getJMenuBar().getMenu(0).getItem(1);
					show.dispatchEvent(new MouseEvent(show, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
				}
			});
			// This pause gives the job window time to appear after the menu press.
			Thread.sleep(500);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					// the row's right-click menu > Kill Job
					Rectangle r = w.list1.getCellBounds(row[0], row[0]);
					// The right-click lands 2 pixels inside the row's cell and is flagged as a
					// popup trigger.
					w.list1.dispatchEvent(new MouseEvent(w.list1, MouseEvent.MOUSE_PRESSED, 0, 0,
							r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3));
					for (Component c : JobWindow.popup.getComponents())
						if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Kill Job"))
							c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
				}
			});
			// Waits up to 20 seconds; a pid with no handle counts as ended.
			for (int t = 0; t < 200 && ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false); t++)
				Thread.sleep(100);
		}
		// Exits explicitly because the Swing threads would otherwise keep the JVM running.
		System.exit(0);
	}
}
