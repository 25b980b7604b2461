package com.ralnoro.tkgridmon.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * One node's tile in the node view: a green bar per CPU (a dark tick at its mean), then memory in
 * cyan and network in and out in blue and red, over grey when the node is unresponsive. A left
 * click opens the node's window: its Graph of the last 60 updates above a NodeRank cell per job.
 */
public class nodeDisplay extends JComponent{
	private static final long serialVersionUID = 1L;
	
	private final Object lock;
	/**
	 * Current CPU levels, 0-100, one per CPU; its length sets the tile width.
	 */
	int[] values = new int[0];
	int[] meanValues = new int[0];
	int bytesIn;
	int bytesOut;
	long memTotal;
	long memFree;
	TKGridMonNode node;
	Graph cpuGraph;
	/**
	 * Sixty samples each, newest at index 0, like LocalMon's grid histories.
	 */
	int[] cpuHistory = new int[60];
	int[] inHistory = new int[60];
	int[] outHistory = new int[60];
	int[] memHistory = new int[60];
	int[][] multiCpuHistory = new int[0][60];
	JFrame nodeFrame;
	JPanel rankPane;
	
	public nodeDisplay(Object lock){
		this.lock = lock;
		setBackground(Color.white);
		cpuGraph = new Graph();
		rankPane = new JPanel(new GridLayout(0, 4));
		rankPane.setBackground(Color.white);
		JPanel top = new JPanel(new BorderLayout());
		top.setBackground(Color.white);
		top.add(rankPane, BorderLayout.NORTH);
		JScrollPane scroll = new JScrollPane(top);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		nodeFrame = new JFrame();
		nodeFrame.setSize(330, 300);
		nodeFrame.setLocation(100, 100);
		nodeFrame.add(cpuGraph, BorderLayout.NORTH);
		nodeFrame.add(scroll, BorderLayout.CENTER);
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					nodeFrame.setTitle(getName());
					nodeFrame.setVisible(true);
				}
			}
		});
	}
	
	/**
	 * Takes one update of the node. bytesIn and bytesOut are levels 0-100 of the node's network
	 * maximum; memory is in KiB.
	 */
	public void setNumbers(int[] cpuLevels, int[] meanCpuLevels, int bytesIn, int bytesOut, long memTotal, long memFree, TKGridMonNode node){
		int total = 0;
		synchronized(lock){
			values = cpuLevels;
			meanValues = meanCpuLevels;
			this.bytesIn = bytesIn;
			this.bytesOut = bytesOut;
			this.memTotal = memTotal;
			this.memFree = memFree;
			this.node = node;
			if(multiCpuHistory.length != values.length){
				multiCpuHistory = new int[values.length][60];
			}
			for(int i = 59; i > 0; i--){
				cpuHistory[i] = cpuHistory[i-1];
				inHistory[i] = inHistory[i-1];
				outHistory[i] = outHistory[i-1];
				memHistory[i] = memHistory[i-1];
				for(int n = 0; n < values.length; n++){
					multiCpuHistory[n][i] = multiCpuHistory[n][i-1];
				}
			}
			for(int n = 0; n < values.length; n++){
				multiCpuHistory[n][0] = values[n];
				total += values[n];
			}
			cpuHistory[0] = values.length > 0 ? total / values.length : 0;
			inHistory[0] = bytesIn;
			outHistory[0] = bytesOut;
			memHistory[0] = memTotal > 0 ? (int)(100 * (memTotal - memFree) / memTotal) : 0;
		}
		cpuGraph.setData(cpuHistory, inHistory, outHistory, memHistory, multiCpuHistory, values.length);
		setToolTipText("<html><font face=\"sansserif\" color=\"black\">" + getName() + "<br>"
				+ "CPUs: " + values.length + ", CPU (Green): " + cpuHistory[0] + "%<br>"
				+ "Memory (Cyan): " + (int)((memTotal - memFree) * 100 / (1024.0 * 1024.0)) / 100.0 + " of "
				+ (int)(memTotal * 100 / (1024.0 * 1024.0)) / 100.0 + " Gb<br>"
				+ "Network In (Blue): " + bytesIn + "%, Out (Red): " + bytesOut + "%</font></html>");
		repaint();
	}
	
	/**
	 * One NodeRank cell per process given, the first rank of each job on this node, in the
	 * processes' own order (by "user: job"), so cells keep their places between updates. A cell
	 * is made anew when its slot changes owner, as the cell keeps the owner it was made with.
	 */
	public void updateRanks(ArrayList<TKGridMonProcess> ranks){
		ranks = new ArrayList<TKGridMonProcess>(ranks);
		Collections.sort(ranks);
		for(int i = 0; i < ranks.size(); i++){
			TKGridMonProcess p = ranks.get(i);
			String owner = p.getUserID();
			String user = owner.split(":")[0];
			String job = owner.substring(Math.min(owner.indexOf(":") + 2, owner.length()));
			if(i >= rankPane.getComponentCount() || !((NodeRank)rankPane.getComponent(i)).userName.equals(user)){
				if(i < rankPane.getComponentCount()){
					rankPane.remove(i);
				}
				rankPane.add(new NodeRank(user, p.getPid(), job, this), i);
			}
			int cpus = Math.max(1, p.getCpus());
			((NodeRank)rankPane.getComponent(i)).setNumbers(p.getCpuUsage() / (100.0 * cpus), p.getTimeLeft(), p.getMaxTime(),
					owner, 1, p.getPid(), p.getParentpid(), p.getMemTotal() > 0 ? (double)p.getMemUsed() / p.getMemTotal() : 0,
					p.getNice(), p.getMemUsed() / (1024.0 * 1024.0), job, jobLabel.clipRow(p, "" + p.getJobID()), p.getJobID(),
					cpus, true, p.getActiveConnections(), p.getPendingConnections(), p.completedConnections);
		}
		while(rankPane.getComponentCount() > ranks.size()){
			rankPane.remove(rankPane.getComponentCount() - 1);
		}
		rankPane.revalidate();
		rankPane.repaint();
	}
	
	public void paint(Graphics g){
		synchronized(lock){
			int w = getWidth();
			int h = getHeight();
			g.setColor(node != null && node.isUnresponsive() ? Color.lightGray : Color.white);
			g.fillRect(0, 0, w, h);
			g.setColor(Color.black);
			g.drawRect(0, 0, w - 1, h - 1);
			// CPU bars, a gap, then memory, network in and network out: values.length + 4 slots.
			int slot = Math.max(1, (w - 4) / (values.length + 4));
			int top = 12;
			int barH = h - top - 2;
			for(int i = 0; i < values.length; i++){
				g.setColor(Color.green);
				g.fillRect(2 + i * slot, h - 2 - values[i] * barH / 100, Math.max(1, slot - 1), values[i] * barH / 100);
				if(i < meanValues.length){
					g.setColor(new Color(0, 100, 0));
					g.drawLine(2 + i * slot, h - 2 - meanValues[i] * barH / 100, 1 + (i + 1) * slot - 1, h - 2 - meanValues[i] * barH / 100);
				}
			}
			int x = 2 + (values.length + 1) * slot;
			int mem = memTotal > 0 ? (int)((memTotal - memFree) * barH / memTotal) : 0;
			g.setColor(Color.cyan);
			g.fillRect(x, h - 2 - mem, Math.max(1, slot - 1), mem);
			g.setColor(Color.blue);
			g.fillRect(x + slot, h - 2 - bytesIn * barH / 100, Math.max(1, slot - 1), bytesIn * barH / 100);
			g.setColor(Color.red);
			g.fillRect(x + 2 * slot, h - 2 - bytesOut * barH / 100, Math.max(1, slot - 1), bytesOut * barH / 100);
			g.setColor(Color.black);
			g.setFont(new Font("SansSerif", Font.PLAIN, 9));
			g.drawString(getName() == null ? "" : getName(), 2, 10);
		}
	}
}
