/*
 * Shows a named label that opens a separate window holding one DiskDisplay tile per entry in the
 * list given to updateData. Tiles are reused by position and trimmed when the list shrinks. Both
 * updateData and a resize listener on the scroll pane recompute the panel height, assuming
 * 80-pixel-wide, 40-pixel-high cells in a left-aligned FlowLayout.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public class DiskLabel extends Component{
	private static final long serialVersionUID = 1L;
	
	JPopupMenu popup;
	JFrame diskFrame;
	JPanel diskPane;
	JScrollPane scroll;
	boolean active;
	String name;
	private ArrayList<TKGridMonProcess> disks;
	
	public DiskLabel(String name) {
	    this.name=name;
	    this.diskFrame=new JFrame();
	    diskFrame.setSize(400,200);
	    diskFrame.setLocation(100,100);
	    diskPane=new JPanel();
	    diskPane.setBackground(Color.white);
	    diskPane.setSize(500,500);
	    scroll=new JScrollPane(diskPane);
	    scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	    diskPane.setAlignmentX(JPanel.LEFT_ALIGNMENT);
	    diskPane.setLayout(new FlowLayout(FlowLayout.LEFT));
	    
	    // The label is capped at 25 pixels high so a vertical box layout keeps it to one text row.
	    this.setMaximumSize(new Dimension(500,25));
	    scroll.addComponentListener(new ComponentListener(){ //keep track of scroll pane resizing, and resize the disk panel accordingly
			@Override
			public void componentHidden(ComponentEvent paramComponentEvent) {}
			@Override
			public void componentMoved(ComponentEvent paramComponentEvent) {}
			@Override
			public void componentResized(ComponentEvent paramComponentEvent) {
				// The guard keeps the column count (width+1)/80 at 1 or more, so the division and
				// modulo below cannot divide by zero.
				if(diskPane.getWidth()<=80)return;
				// With a width of 399 there are 400/80 = 5 columns. For 12 tiles this gives 12/5+1
				// = 3 rows, so h = 5+3*40 = 125.
				int h=(int) (5+(int)(diskPane.getComponentCount()/((diskPane.getWidth()+1)/80)+1)*(40));
		    	// When the count fills its last row exactly, the +1 row above is extra and 46 is
		    	// removed: 10 tiles in 5 columns gives 125-46 = 79.
		    	if(diskPane.getComponentCount()%((diskPane.getWidth()+1)/80)==0){
		    		h-=40+6;
		    	}
				// The panel width follows the frame width minus 25, which leaves room for the
				// vertical scrollbar since horizontal scrolling is off.
				diskPane.setPreferredSize(new Dimension(diskFrame.getWidth()-25,h));
				diskPane.setSize(new Dimension(diskFrame.getWidth()-25,h));
			}
			
			@Override
			public void componentShown(ComponentEvent paramComponentEvent) {}});
	    
	    diskFrame.add(scroll);
	    diskFrame.setTitle(name);
	    diskPane.setName(name);
	    setText(name);
	    addMouseListener(new PopupListener());
        popup = new JPopupMenu();


	  }
	public void setText(String n){
		name=n;
	}
	private String getText(){
		return name;
	}
	/**
	 * Only the label text is drawn, at a fixed baseline of 12, using the shared LocalMon font.
	 */
	public void paint(Graphics graphics){
		graphics.setColor(Color.black);
		graphics.setFont(LocalMon.f);
		graphics.drawString(" "+getText(),0,12);
	}
	class PopupListener extends MouseAdapter {
		 public PopupListener() {
		      super();
		    }	
		 /**
		  * A left press or release shows the disk window, and a right press shows the popup menu.
		  */
		 public void mousePressed(MouseEvent e) {
		      if (e.getButton() == MouseEvent.BUTTON1) {
		      	diskFrame.setVisible(true);
		      }
		      if (e.getButton() == MouseEvent.BUTTON3) {

		        // adjust the popup location
		        // x and y are MouseEvent's getX() and getY() methods

		        popup.show(e.getComponent(), e.getX(), e.getY());
		      }
		    }
		    public void mouseReleased(MouseEvent me) {
		        if (me.getButton() == MouseEvent.BUTTON1) {
					diskFrame.setVisible(true);
				}
		    }
	}
	/**
	 * Each entry's user id is used as the disk name, and its memory used and total fill the bar. A
	 * null list leaves the existing tiles unchanged, but the height is still recomputed and the
	 * panel repainted.
	 */
	public void updateData(ArrayList<TKGridMonProcess> numbers){
		diskFrame.setTitle(name);
		this.disks=numbers;
		if(numbers!=null){
			for(int i=0; i<numbers.size();i++){
				// Tiles are reused by position. When the list shrinks,
				// trailing tiles are removed after this loop.
				if(diskPane.getComponentCount()<=i){//create new diskDisplay if there isn't one for this disk yet
					// A new tile is added only when there is none at this index yet, so tiles and
					// list entries stay in the same order.
					diskPane.add(new DiskDisplay(""+numbers.get(i).getUserID(),this));
				}
				((DiskDisplay)diskPane.getComponent(i)).setNumbers(numbers.get(i).getUserID(),numbers.get(i).getHostName(),numbers.get(i).getMemUsed(),numbers.get(i).getMemTotal());
			}
			// Tiles are removed from the end until the tile count matches the list size.
			while(diskPane.getComponentCount()>numbers.size()){
				diskPane.remove(diskPane.getComponentCount()-1);
			}
			
		}
		// This height rule matches the one in the resize listener, so the scroll range stays right
		// whether the data or the window size changes.
		if(diskPane.getWidth()>80){ //row and column sizes follow the preferred size of DiskDisplay
			int h=(int) (5+(int)(diskPane.getComponentCount()/((diskPane.getWidth()+1)/80)+1)*40);
	    	if(diskPane.getComponentCount()%((diskPane.getWidth()+1)/80)==0){
	    		h-=40+6;
	    	}
	    	diskPane.setPreferredSize(new Dimension(diskFrame.getWidth()-25,h));
	    	diskPane.setSize(new Dimension(diskFrame.getWidth()-25,h));
		}
		diskPane.repaint();
	}
}
