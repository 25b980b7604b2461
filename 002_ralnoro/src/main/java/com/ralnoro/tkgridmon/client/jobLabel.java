package com.ralnoro.tkgridmon.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * Text label of one job in the classic jobs list. It owns the job's ranks and opens a window of
 * RankDisplay tiles, one per rank passed to updateRanks.
 */
public class jobLabel extends Component{
	private static final long serialVersionUID = 1L;
	
	JFrame jobFrame;
	JPanel rankPane;
	JScrollPane scroll;
	boolean active;
	/**
	 * Consecutive updates that brought no ranks. LocalMon hides the rank window once it passes 15.
	 */
	int updateCounter;
	String name;
	String targetUserName;
	/**
	 * Null until the first updateRanks, and never an empty list after it: callers test for null
	 * and then read the first rank.
	 */
	ArrayList<TKGridMonProcess> ranks;
	private int pid;
	private int nice;
	
	public jobLabel(String name) {
		this.name=name;
		jobFrame=new JFrame();
		jobFrame.setSize(400,200);
		jobFrame.setLocation(100,100);
		// four tiles to a row at the top of the window, the rows grow downwards and scroll
		rankPane=new JPanel(new GridLayout(0,4));
		rankPane.setBackground(Color.white);
		JPanel top=new JPanel(new BorderLayout());
		top.setBackground(Color.white);
		top.add(rankPane,BorderLayout.NORTH);
		scroll=new JScrollPane(top);
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.getVerticalScrollBar().setUnitIncrement(16);
		jobFrame.add(scroll);
		jobFrame.setTitle(name);
		this.setMaximumSize(new Dimension(500,25));
		setText(name);
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e) {
				if (e.getButton() == MouseEvent.BUTTON1) {
					jobFrame.setVisible(true);
				}
			}
		});
	}
	public void setText(String n){
		name=n;
	}
	String getText(){
		return name;
	}
	public JFrame getFrame(){
		return jobFrame;
	}
	public void setPid(int pid){
		this.pid=pid;
	}
	public void setNice(int nice){
		this.nice=nice;
	}
	public void setUserName(String user){
		targetUserName=user;
	}
	public void paint(Graphics graphics){
		graphics.setColor(Color.black);
		graphics.setFont(LocalMon.f);
		graphics.drawString(" "+getText(),0,12);
	}
	
	/**
	 * Keeps the ranks and shows one tile per rank. Tiles are reused by position; surplus tiles go,
	 * so no tile acts on a pid the job no longer has.
	 */
	public void updateRanks(ArrayList<TKGridMonProcess> numbers){
		if(numbers==null || numbers.isEmpty()){
			updateCounter++;
			return;
		}
		updateCounter=0;
		ranks=numbers;
		jobFrame.setTitle(name);
		for(int i=0; i<numbers.size(); i++){
			TKGridMonProcess p=numbers.get(i);
			if(rankPane.getComponentCount()<=i){
				rankPane.add(new RankDisplay(""+p.getRank(),this));
			}
			int cpus=Math.max(1,p.getCpus());
			((RankDisplay)rankPane.getComponent(i)).setNumbers(p.getCpuUsage()/(100.0*cpus),p.getTimeLeft(),p.getMaxTime(),
					p.getHostName(),p.getRank(),p.getPid(),p.getParentpid(),
					p.getMemTotal()>0 ? (double)p.getMemUsed()/p.getMemTotal() : 0,p.getNice(),p.getMemUsed()/(1024.0*1024.0),
					clipRow(p,name.substring(name.lastIndexOf(" ")+1)),cpus,true,
					p.getActiveConnections(),p.getPendingConnections(),p.completedConnections);
		}
		while(rankPane.getComponentCount()>numbers.size()){
			rankPane.remove(rankPane.getComponentCount()-1);
		}
		rankPane.revalidate();
		rankPane.repaint();
	}
	
	/**
	 * One rank as a row under the Copy to Clipboard header: Username, Job Name, ID and Run Time
	 * in 20 columns, % CPU in 15, % Memory in 20, LASR Port in 15, Active in 10, then Pending.
	 */
	static String clipRow(TKGridMonProcess p, String id){
		String owner=p.getUserID();
		String user=owner.contains(":") ? owner.substring(0,owner.indexOf(":")) : owner;
		String job=owner.contains(":") ? owner.substring(owner.indexOf(":")+1).trim() : "";
		int cpus=Math.max(1,p.getCpus());
		return pad(user,20)+pad(job,20)+pad(id,20)+pad(p.getRunningTime(),20)
				+pad((int)(p.getCpuUsage()/cpus)+"%",15)
				+pad(p.getMemTotal()>0 ? (int)(p.getMemUsed()*100/p.getMemTotal())+"%" : "0%",20)
				+pad(""+p.getSnapServerPort(),15)+pad(""+p.getActiveConnections(),10)+p.getPendingConnections()+"\n";
	}
	private static String pad(String s, int n){
		while(s.length()<n){
			s=s+" ";
		}
		return s;
	}
}
