/*
 * Draws one disk tile as an outlined box, with a red bar for the share of space used and the host
 * name on top. DiskLabel creates the tiles and feeds them through setNumbers, which also sets an
 * HTML tooltip with the sizes. A right click opens a menu whose XTerm item launches an xterm on
 * the tile's host through the same ssh argument chain as the command runner.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class DiskDisplay extends JComponent{
	private static final long serialVersionUID = -2231942284994428789L;
	double cpu;
	JPopupMenu popup;
	private String hostName;
	private int pid;
	private DiskLabel Parent;
	private String diskName;
	private double used;
	private double total;
	String name;
	public DiskDisplay(String name, final DiskLabel diskLabel){
		this.setBackground(Color.white);
		// The label text is built here but is not used by paint, which draws hostName.
		this.name="Rank: "+name;
		this.Parent=diskLabel;
		this.setPreferredSize(new Dimension(75,35));
		addMouseListener(new PopupListener());
        popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("XTerm", KeyEvent.VK_X);
        menuItem.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent paramActionEvent) {
				// If the local host cannot be resolved, the non-'/' display becomes ":0".
				String localhost="";
				try {
					localhost = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException localUnknownHostException1) {}
				List<String> command = new ArrayList<String>();
				String display;
				// When TKsshPath is empty, no ssh step or gridHost is added, and gridSSHPath
				// becomes the program that is started.
				if(!LocalMon.TKsshPath.equals("")){
					if(LocalMon.TKsshPath.contains("sdssas")){//split the ssh command into separate arguments
						for(int i=0; i<LocalMon.TKsshPath.split(" ").length;i++){
							if(LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())continue;
							command.add(LocalMon.TKsshPath.split(" ")[i].trim());
						}
					}else{
						command.add(LocalMon.TKsshPath);
					}
					command.add(LocalMon.gridHost);
				}
					
				if ('/' == File.separatorChar) {
					command.add(LocalMon.gridSSHPath);
					display = System.getenv("DISPLAY");
				} else {
					command.add(LocalMon.gridSSHPath);
					display = localhost + ":0";
				}
				command.add(hostName);
				
				// The final argument runs an xterm on the remote side, pointed back at the local
				// display.
				command.add("xterm -display " + display);
				System.out.println(command);
				ProcessBuilder pb= new ProcessBuilder((String[])command.toArray(new String[command.size()]));
				try{
					
					// The process is started and not waited on; only a failure to start is
					// reported.
					pb.start();
				}catch(IOException ioe){
					System.out.println("failed to open xterm");
					ioe.printStackTrace();
				}
			}
        	
        });
        popup.add(menuItem);
        
	}
	/**
	 * The sizes are treated as kilobytes, so dividing by 1024*1024 gives GB: used 2097152 of
	 * 4194304 shows "2.00 GB, 50.00%" and "4.00 GB". When the total is 0, the tooltip holds only
	 * the opening tags.
	 */
	public void setNumbers(String diskN, String hostN,long diskU, long diskT){
		used=diskU;
		total=diskT;
		diskName=diskN;
		hostName=hostN;
		DecimalFormat myFormatter= new DecimalFormat("0.00");
		String temp="<html><font face=\"sansserif\" color=\"black\">";
		if(diskT!=0)temp+="Disk Name: "+diskN+"<br>Host Name: "+hostN+"<br>Space Used: "+myFormatter.format((diskU/(1024.0*1024)))+" GB"+", "+myFormatter.format((((double)diskU/diskT)*100))+"% <br>Total Space: "+myFormatter.format((diskT/(1024.0*1024)))+" GB</font></html>";
		
		setToolTipText(temp);
        // The tooltip dismiss delay is set on the shared ToolTipManager, so it applies to every
        // tooltip in the application.
        ToolTipManager.sharedInstance().setDismissDelay(1000000);
	}
	class PopupListener extends MouseAdapter {

		 public PopupListener() {
		      super();
		    }

		    public void mousePressed(MouseEvent e) {
		      if (e.getButton() == MouseEvent.BUTTON3) {

		        // adjust the popup location
		        // x and y are MouseEvent's getX() and getY() methods

		        popup.show(e.getComponent(), e.getX(), e.getY());
		      }
		    }

		    public void mouseReleased(MouseEvent me) {
		     
		    }
		  }
	public void paint(Graphics g){
		Graphics2D g2=(Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(LocalMon.f);
		g2.setColor(Color.black);
		g2.drawRect(0, 0, this.getWidth()-3, this.getHeight()-3);
		// The bar width scales used to the inner width: width 75, used 30, total 100 gives
		// 30*70/100 = 21 pixels. The double arithmetic means a total of 0 does not throw.
		int val=(int)((used*(this.getWidth()-5))/total);
		if(val>0){
			g2.setColor(Color.red);
			g2.fillRect(1,1, val, this.getHeight()-4);
		}
		
		g2.setColor(Color.black);
		
		g2.drawString(" "+hostName,0,(int)(this.getHeight()*.50));
	}

}
