/*
 * Shows a table of grid jobs built from twelve single-selection JLists, one per column, under a
 * separately scrolled row of clickable header labels. setData takes parallel arrays of users, job
 * names, IDs and runtimes. sort wraps each row in a dataTether, which pulls CPU, memory and
 * connection figures from the matching jobLabel in LocalMon.jobPane, and orders the rows by the
 * last clicked header. update then writes the rows into the list models and restores the
 * selection. A right-click popup kills jobs through remote commands, opens rank and command
 * windows, or copies rows; each action finds its jobLabel by the number after the last space in
 * the label's name.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Extends Component, but every widget it builds lives in box, which getPanel returns. The column
 * models must stay the same length and in the same row order, since a row is read across them by
 * one shared index.
 */
public class JobWindow extends Component{

	//The Job window displays job information in several columns of JLists.
	
	String targetName;

	/**
	 * Reused for each popup entry while setupMenu builds them; after setup it refers to the last
	 * entry added.
	 */
	JMenuItem menuItem;
	/**
	 * Kept in its own field so PopupListener can relabel it with the right-clicked user before the
	 * menu shows.
	 */
	JMenuItem killAllMenuItem;
	/**
	 * Static, so it is shared by all JobWindow instances, and each constructor's setupMenu call
	 * replaces it.
	 */
	static JPopupMenu popup;
	
	
	private static final long serialVersionUID = -409157832022632522L;
	
	/**
	 * Column models as the constructor fills them: 1 username, 2 job, 3 display ID, 4 port, 5
	 * active, 6 pending, 7 run time, 8 CPU, 9 memory, 10 rank count, 11 child ID, 12 completed.
	 * Every model holds one entry per row, in jobList order.
	 */
	DefaultListModel listModel1;
	    DefaultListModel listModel2;
	    DefaultListModel listModel3;
	    DefaultListModel listModel4;
	    DefaultListModel listModel5;
	    DefaultListModel listModel6;
	    DefaultListModel listModel7;
	    DefaultListModel listModel8;
	    DefaultListModel listModel9;
	    DefaultListModel listModel10;
	    DefaultListModel listModel11;
	    DefaultListModel listModel12;
	    
	    /**
	     * Each list shows one model. PopupListener copies the row pressed in any of them into all
	     * twelve, so they act as a single row selection.
	     */
	    JList list1;
	    JList list2;
	    JList list3;
	    JList list4;
	    JList list5;
	    JList list6;
	    JList list7;
	    JList list8;
	    JList list9;
	    JList list10;
	    JList list11;
	    JList list12;
	
	
	/**
	 * Monospaced 10-point font given to every header label and every list.
	 */
	Font f = new Font(Font.MONOSPACED, Font.PLAIN, 10);
	// global data containers
	JPanel box;
	
	
	
	/**
	 * Header cells: each colN panel stacks one header label, and in totals mode a totals label
	 * beneath it.
	 */
	JPanel col1;
	JPanel col2;
	JPanel col3;
	JPanel col4;
	JPanel col5;
	JPanel col6;
	JPanel col7;
	JPanel col8;
	JPanel col9;
	JPanel col10;
	JPanel col11;
	JPanel col12;
		
	/**
	 * Data cells: each colNa panel holds the list with the same number, so header and data columns
	 * pair up by number.
	 */
	JPanel col1a;
	JPanel col2a;
	JPanel col3a;
	JPanel col4a;
	JPanel col5a;
	JPanel col6a;
	JPanel col7a;
	JPanel col8a;
	JPanel col9a;
	JPanel col10a;
	JPanel col11a;
	JPanel col12a;
	
	JScrollPane listScrollPane;
		
	JLabel username;
	JLabel job;
	
	JLabel IDLabel;
	
	JLabel lasrPort;
	JLabel activeConnections;
	JLabel pendingConnections;
	JLabel uptimeLabel;
	JLabel cpuLabel;
	JLabel memLabel;
	JLabel numRanksLabel;
	JLabel childID;
	JLabel completedConnections;
	
	JLabel usernameT;
	JLabel cpuT;
	JLabel memT;
	JLabel blankT;

	/**
	 * sortArg records the last clicked header. sortParam is the copy compareTo reads, and it is
	 * taken only at the start of sort, so a header click reorders rows at the next setData. Codes:
	 * 0 user, 1 job, 2 ID, 3 port, 4 active, 5 pending, 6 time, 7 CPU, 8 memory, 9 ranks, 10 child
	 * ID, 12 completed.
	 */
	private int sortArg;
	private int sortParam;
	/**
	 * Rows in display order, rebuilt by each setData. Row i here is row i of every list model,
	 * which is how PopupListener maps a pressed row to a job ID.
	 */
	ArrayList<dataTether> jobList;
	/**
	 * users, jobNames, ports and runtimes keep the unsorted input arrays from the last setData.
	 * killOld indexes them directly, and ports holds the job IDs passed in.
	 */
	private String[] users ={"1","2","3","4","5"};
	private String[] jobNames;
	private int[] ports;
	private int numJobs;
	boolean firstRun;
	private int[] runtimes;
	/**
	 * Job ID of the row last right-clicked; the popup actions act on it.
	 */
	int clickTarget;
	JPanel data;
	JScrollPane fakeSP;
	/**
	 * Display ID and child ID of the selected row, saved by setData before the refresh so update
	 * can select the same job after rows reorder; -1 means none.
	 */
	int selectedPid;
	int selectedChildPid;
	
	JPanel header;
	
	/**
	 * True while the totals line is shown in the header; displayTotals flips it.
	 */
	boolean totalEnabled ;
	
	/**
	 * One shared renderer that right-aligns cells. It is set on lists 3 to 12, while the user and
	 * job name columns keep left alignment.
	 */
	DefaultListCellRenderer rightRender = new DefaultListCellRenderer() {
		
		public int getHorizontalAlignment() {
			return RIGHT;
		}
	};	

	/**
	 * Builds twelve header and data column pairs and wires header clicks to sort codes. It
	 * attaches the shared PopupListener to every list, then stacks the header scroll pane above
	 * the data scroll pane in box.
	 */
	public JobWindow () {
		firstRun = true;
		totalEnabled = false;
		// One listener instance goes on all twelve lists, so a press in any column selects the
		// whole row.
		PopupListener ppm = new PopupListener();
		sortArg = 0;
		sortParam = 0;
		box=new JPanel();
		box.setLayout(new BoxLayout(box,BoxLayout.PAGE_AXIS));
		col1=new JPanel();
		col2=new JPanel();
		col3=new JPanel();
		
		col1a=new JPanel();
		col2a=new JPanel();
		col3a=new JPanel();
		
		col4=new JPanel();
		col5=new JPanel();
		col6=new JPanel();
		
		col7=new JPanel();
		col8=new JPanel();
		col9=new JPanel();
		col10=new JPanel();
		col11=new JPanel();
		col12=new JPanel();
		
		col4a=new JPanel();
		col5a=new JPanel();
		col6a=new JPanel();
		
		col7a=new JPanel();
		col8a=new JPanel();
		col9a=new JPanel();
		col10a=new JPanel();
		col11a=new JPanel();
		col12a=new JPanel();
		
		col1.setBackground(Color.white);
		col2.setBackground(Color.white);
		col3.setBackground(Color.white);
		
		col4.setBackground(Color.white);
		col5.setBackground(Color.white);
		col6.setBackground(Color.white);
		
		col7.setBackground(Color.white);
		col8.setBackground(Color.white);
		col9.setBackground(Color.white);
		col10.setBackground(Color.white);
		col11.setBackground(Color.white);
		col12.setBackground(Color.white);

	    // Top alignment keeps columns of different heights flush at the top inside the horizontal
	    // BoxLayout rows.
	    col1.setAlignmentY(TOP_ALIGNMENT);
	    col2.setAlignmentY(TOP_ALIGNMENT);
	    col3.setAlignmentY(TOP_ALIGNMENT);
	    
		col1a.setAlignmentY(TOP_ALIGNMENT);
	    col2a.setAlignmentY(TOP_ALIGNMENT);
	    col3a.setAlignmentY(TOP_ALIGNMENT);
	    col4.setAlignmentY(TOP_ALIGNMENT);
	    col5.setAlignmentY(TOP_ALIGNMENT);
	    col6.setAlignmentY(TOP_ALIGNMENT);
	    col4a.setAlignmentY(TOP_ALIGNMENT);
	    col5a.setAlignmentY(TOP_ALIGNMENT);
	    col6a.setAlignmentY(TOP_ALIGNMENT);
	    col7.setAlignmentY(TOP_ALIGNMENT);
	    col7a.setAlignmentY(TOP_ALIGNMENT);
	    col8.setAlignmentY(TOP_ALIGNMENT);
	    col8a.setAlignmentY(TOP_ALIGNMENT);
	    col9.setAlignmentY(TOP_ALIGNMENT);
	    col9a.setAlignmentY(TOP_ALIGNMENT);

	    col10.setAlignmentY(TOP_ALIGNMENT);
	    col10a.setAlignmentY(TOP_ALIGNMENT);
	    col11.setAlignmentY(TOP_ALIGNMENT);
	    col11a.setAlignmentY(TOP_ALIGNMENT);
	    col12.setAlignmentY(TOP_ALIGNMENT);
	    col12a.setAlignmentY(TOP_ALIGNMENT);
	    
	    setPreferredSize(new Dimension(250,150));
		col1.setLayout(new BoxLayout(col1,BoxLayout.PAGE_AXIS));
		col2.setLayout(new BoxLayout(col2,BoxLayout.PAGE_AXIS));
		col3.setLayout(new BoxLayout(col3,BoxLayout.PAGE_AXIS));
		
		col1a.setLayout(new BoxLayout(col1a,BoxLayout.PAGE_AXIS));
		col2a.setLayout(new BoxLayout(col2a,BoxLayout.PAGE_AXIS));
		col3a.setLayout(new BoxLayout(col3a,BoxLayout.PAGE_AXIS));
		
		col4.setLayout(new BoxLayout(col4,BoxLayout.PAGE_AXIS));
		col5.setLayout(new BoxLayout(col5,BoxLayout.PAGE_AXIS));
		col6.setLayout(new BoxLayout(col6,BoxLayout.PAGE_AXIS));
		
		col4a.setLayout(new BoxLayout(col4a,BoxLayout.PAGE_AXIS));
		col5a.setLayout(new BoxLayout(col5a,BoxLayout.PAGE_AXIS));
		col6a.setLayout(new BoxLayout(col6a,BoxLayout.PAGE_AXIS));
		
		col7.setLayout(new BoxLayout(col7,BoxLayout.PAGE_AXIS));
		col7a.setLayout(new BoxLayout(col7a,BoxLayout.PAGE_AXIS));

		col8.setLayout(new BoxLayout(col8,BoxLayout.PAGE_AXIS));
		col8a.setLayout(new BoxLayout(col8a,BoxLayout.PAGE_AXIS));

		col9.setLayout(new BoxLayout(col9,BoxLayout.PAGE_AXIS));
		col9a.setLayout(new BoxLayout(col9a,BoxLayout.PAGE_AXIS));

		col10.setLayout(new BoxLayout(col10,BoxLayout.PAGE_AXIS));
		col10a.setLayout(new BoxLayout(col10a,BoxLayout.PAGE_AXIS));

		col11.setLayout(new BoxLayout(col11,BoxLayout.PAGE_AXIS));
		col11a.setLayout(new BoxLayout(col11a,BoxLayout.PAGE_AXIS));

		col12.setLayout(new BoxLayout(col12,BoxLayout.PAGE_AXIS));
		col12a.setLayout(new BoxLayout(col12a,BoxLayout.PAGE_AXIS));
		
		// Single selection on every list, so one index describes the selected row in all of them.
		listModel1 = new DefaultListModel();
		list1 = new JList(listModel1);
		list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 

		listModel2 = new DefaultListModel();
		list2 = new JList(listModel2);
		list2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 

		listModel3 = new DefaultListModel();
		list3 = new JList(listModel3);
		list3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel4 = new DefaultListModel();
		list4 = new JList(listModel4);
		list4.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel5 = new DefaultListModel();
		list5 = new JList(listModel5);
		list5.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel6 = new DefaultListModel();
		list6 = new JList(listModel6);
		list6.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel7 = new DefaultListModel();
		list7 = new JList(listModel7);
		list7.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel8 = new DefaultListModel();
		list8 = new JList(listModel8);
		list8.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel9 = new DefaultListModel();
		list9 = new JList(listModel9);
		list9.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel10 = new DefaultListModel();
		list10 = new JList(listModel10);
		list10.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel11 = new DefaultListModel();
		list11 = new JList(listModel11);
		list11.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		listModel12 = new DefaultListModel();
		list12 = new JList(listModel12);
		list12.setSelectionMode(ListSelectionModel.SINGLE_SELECTION); 
		
		username = new JLabel("Username");
		job = new JLabel(" Job");
	
		IDLabel = new JLabel("ID",JLabel.RIGHT);
		childID = new JLabel("ChildID",JLabel.RIGHT);
		lasrPort = new JLabel("LASR Port",JLabel.RIGHT);;
		
		activeConnections = new JLabel("Active",JLabel.RIGHT);;
		
		pendingConnections = new JLabel("Pending",JLabel.RIGHT);;
		uptimeLabel = new JLabel("Time",JLabel.RIGHT);;
		cpuLabel = new JLabel("% CPU",JLabel.RIGHT);;
		memLabel = new JLabel("% Memory",JLabel.RIGHT);;
		numRanksLabel = new JLabel("# Ranks",JLabel.RIGHT);
		completedConnections = new JLabel("Completed",JLabel.RIGHT);;
			
		username.setFont(f);
		job.setFont(f);;
		IDLabel.setFont(f);
		childID.setFont(f);
		lasrPort.setFont(f);;
		activeConnections.setFont(f);;
		pendingConnections.setFont(f);
		uptimeLabel.setFont(f);
		cpuLabel.setFont(f);;
		memLabel.setFont(f);;
		numRanksLabel.setFont(f);
		completedConnections.setFont(f);;
		
		usernameT = new JLabel("Totals");
		memT = new JLabel("memT",JLabel.RIGHT);;
		cpuT = new JLabel("cpuT",JLabel.RIGHT);;
		
		usernameT.setFont(f);
		memT.setFont(f); 
		cpuT.setFont(f);;
		
		blankT = new JLabel("");
			
		username.setOpaque(true);
		job.setOpaque(true);
		IDLabel.setOpaque(true);
		childID.setOpaque(true);
		lasrPort.setOpaque(true);
		activeConnections.setOpaque(true);
		pendingConnections.setOpaque(true);
		uptimeLabel.setOpaque(true);
		cpuLabel.setOpaque(true);
		memLabel.setOpaque(true);
		numRanksLabel.setOpaque(true);	
		completedConnections.setOpaque(true);
	
		// Maximum sizes stop BoxLayout from stretching header labels beyond the widths chosen for
		// their columns.
		username.setMaximumSize(new Dimension(100,25));
		usernameT.setMaximumSize(new Dimension(100,25));
		job.setMaximumSize(new Dimension(75,25));
		IDLabel.setMaximumSize(new Dimension(75,25));
		childID.setMaximumSize(new Dimension(75,25));
		lasrPort.setMaximumSize(new Dimension(75,25));
		activeConnections.setMaximumSize(new Dimension(75,25));
		pendingConnections.setMaximumSize(new Dimension(75,25));
		completedConnections.setMaximumSize(new Dimension(75,25));
		uptimeLabel.setMaximumSize(new Dimension(100,25));
		cpuLabel.setMaximumSize(new Dimension(75,25));
		cpuT.setMaximumSize(new Dimension(75,25));
		memLabel.setMaximumSize(new Dimension(125,25));
		memT.setMaximumSize(new Dimension(125,25));
		numRanksLabel.setMaximumSize(new Dimension(75,25));
		
		username.setPreferredSize(new Dimension(100,20));
		usernameT.setPreferredSize(new Dimension(100,25));
		job.setPreferredSize(new Dimension(75,20));
		IDLabel.setPreferredSize(new Dimension(75,20));
		childID.setPreferredSize(new Dimension(75,20));
		lasrPort.setPreferredSize(new Dimension(75,20));
		activeConnections.setPreferredSize(new Dimension(75,20));
		pendingConnections.setPreferredSize(new Dimension(100,20));
		completedConnections.setPreferredSize(new Dimension(100,20));
		uptimeLabel.setPreferredSize(new Dimension(100,20));
		cpuLabel.setPreferredSize(new Dimension(75,20));
		cpuT.setPreferredSize(new Dimension(75,20));
		memLabel.setPreferredSize(new Dimension(125,20));
		memT.setPreferredSize(new Dimension(75,20));
		numRanksLabel.setPreferredSize(new Dimension(75,20));

		job.setBackground(Color.WHITE);
		username.setBackground(Color.LIGHT_GRAY);
		IDLabel.setBackground(Color.WHITE);
		childID.setBackground(Color.WHITE);
		lasrPort.setBackground(Color.WHITE);
		activeConnections.setBackground(Color.WHITE);
		pendingConnections.setBackground(Color.WHITE);
		completedConnections.setBackground(Color.WHITE);
		completedConnections.setBackground(Color.WHITE);
		uptimeLabel.setBackground(Color.WHITE);
		cpuLabel.setBackground(Color.WHITE);
		memLabel.setBackground(Color.WHITE);
		numRanksLabel.setBackground(Color.WHITE);		
		
		IDLabel.setAlignmentX(Component.RIGHT_ALIGNMENT);
		// Fixed cell widths make each column's width independent of its content, so data columns
		// keep a steady position under the header labels.
		list1.setFixedCellWidth(100);
		col1.setMinimumSize(new Dimension(100,20));
		list2.setFixedCellWidth(75);
		col2.setMinimumSize(new Dimension(75,20));
		list2.setAlignmentY(RIGHT_ALIGNMENT);

		list3.setFixedCellWidth(75);
		
		
	    list3.setCellRenderer(rightRender);
	    list4.setCellRenderer(rightRender);
	    list5.setCellRenderer(rightRender);
	    list6.setCellRenderer(rightRender);
	    list7.setCellRenderer(rightRender);
	    list8.setCellRenderer(rightRender);
	    list9.setCellRenderer(rightRender);
	    list10.setCellRenderer(rightRender);
	    list11.setCellRenderer(rightRender);
	    list12.setCellRenderer(rightRender);
	    
	    list1.setFont(f);
	    list2.setFont(f);
	    list3.setFont(f);
	    list4.setFont(f);
	    list5.setFont(f);
	    list6.setFont(f);
	    list7.setFont(f);
	    list8.setFont(f);
	    list9.setFont(f);
	    list10.setFont(f);
	    list11.setFont(f);
	    list12.setFont(f);

		
		col3.setMinimumSize(new Dimension(75,20));
		col3.setAlignmentX(RIGHT_ALIGNMENT);
		list4.setFixedCellWidth(75);

		col4.setMinimumSize(new Dimension(75,20));
		list5.setFixedCellWidth(75);

		col5.setMinimumSize(new Dimension(75,20));
		list5.setAlignmentY(RIGHT_ALIGNMENT);

		list6.setFixedCellWidth(75);
		col6.setMinimumSize(new Dimension(75,20));
		list7.setFixedCellWidth(100);
		col7.setMinimumSize(new Dimension(100,20));
		list8.setFixedCellWidth(75);
		col8.setMinimumSize(new Dimension(75,20));
		list9.setFixedCellWidth(125);
		col9.setMinimumSize(new Dimension(125,20));
		list10.setFixedCellWidth(75);
		col10.setMinimumSize(new Dimension(75,20));

		list11.setFixedCellWidth(75);
		col11.setMinimumSize(new Dimension(75,20));
		list12.setFixedCellWidth(75);
		col12.setMinimumSize(new Dimension(75,20));

		// Every list uses the same 18-pixel row height, so row i sits at the same y in every
		// column. PopupListener relies on this when it resolves a point from any list against
		// list1.
		list1.setFixedCellHeight(18);
		list2.setFixedCellHeight(18);
		list3.setFixedCellHeight(18);
		list4.setFixedCellHeight(18);
		list5.setFixedCellHeight(18);
		list6.setFixedCellHeight(18);
		list7.setFixedCellHeight(18);
		list8.setFixedCellHeight(18);
		list9.setFixedCellHeight(18);
		list10.setFixedCellHeight(18);
		list11.setFixedCellHeight(18);
		list12.setFixedCellHeight(18);
		
		
		// Username starts highlighted, matching the initial sortArg of 0.
		username.setBackground(Color.LIGHT_GRAY); 
		
		// Listener for sorting the list:
		username.addMouseListener(new MouseListener()
		{
			// Each header label's click handler sets sortArg to its column code and shades only
			// that label light gray. The order changes at the next setData, when sort reads
			// sortArg.
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 0;
				job.setBackground(Color.WHITE);
				username.setBackground(Color.LIGHT_GRAY);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		job.setBackground(Color.WHITE);
		job.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 1;
				job.setBackground(Color.LIGHT_GRAY);
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		IDLabel.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 2;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.LIGHT_GRAY);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
							
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		childID.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				// Code 10 is handled like 2 in compareTo: it breaks out at once and falls back to
				// the display ID and child ID tie-break.
				sortArg = 10;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.LIGHT_GRAY);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
							
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		lasrPort.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				// Rows without a port sort last; see case 3 of compareTo.
				sortArg = 3;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.LIGHT_GRAY);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
							
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		activeConnections.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				// Sorts largest first. Jobs whose name contains smplasr are compared by their
				// counts summed over all ranks.
				sortArg = 4;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.LIGHT_GRAY);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		
		pendingConnections.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 5;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.LIGHT_GRAY);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
							
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		completedConnections.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				// Code 12 rather than 11; compareTo has no case 11.
				sortArg = 12;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.LIGHT_GRAY);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
							
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		uptimeLabel.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 6;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.LIGHT_GRAY);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		cpuLabel.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 7;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.LIGHT_GRAY);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});

		memLabel.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 8;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.LIGHT_GRAY);
				numRanksLabel.setBackground(Color.WHITE);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		numRanksLabel.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
				sortArg = 9;
				//Set the background to indicate that this is selected.
				job.setBackground(Color.WHITE); 
				username.setBackground(Color.WHITE);
				IDLabel.setBackground(Color.WHITE);
				childID.setBackground(Color.WHITE);
				lasrPort.setBackground(Color.WHITE);
				activeConnections.setBackground(Color.WHITE);
				pendingConnections.setBackground(Color.WHITE);
				completedConnections.setBackground(Color.WHITE);
				uptimeLabel.setBackground(Color.WHITE);
				cpuLabel.setBackground(Color.WHITE);
				memLabel.setBackground(Color.WHITE);
				numRanksLabel.setBackground(Color.LIGHT_GRAY);
			}
			public void mouseEntered(MouseEvent arg0) {
				
			}
			public void mouseExited(MouseEvent arg0) {
								
			}
			public void mousePressed(MouseEvent arg0) {
			}
			public void mouseReleased(MouseEvent arg0) {
			}
		});
		
		list1.addMouseListener(ppm);
		list1.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list2.addMouseListener(ppm);
		list2.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});

		list3.addMouseListener(ppm);
		list3.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});

		list4.addMouseListener(ppm);
		list4.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list5.addMouseListener(ppm);
		list5.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list6.addMouseListener(ppm);
		list6.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list7.addMouseListener(ppm);
		list7.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list8.addMouseListener(ppm);
		list8.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list9.addMouseListener(ppm);
		list9.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list10.addMouseListener(ppm);
		list10.addMouseListener(new MouseAdapter()
		{
	        public void mouseClicked(MouseEvent e)
	        {
	          if(e.getButton() == MouseEvent.BUTTON1 && list1.getSelectedValue() != null && ((String) list1.getSelectedValue()).length() > 0){
	        	  int id = jobList.get(list1.getSelectedIndex()).ID;
	          }
	    }
		});
		
		list11.addMouseListener(ppm);
		
		list12.addMouseListener(ppm);
		
		// Header labels go into the plain colN panels and lists into the colNa panels.
		col1.add(username);
		col2.add(job);
		col3.add(IDLabel);
		col4.add(lasrPort);
		col5.add(activeConnections);
		col6.add(pendingConnections);
		col7.add(uptimeLabel);
		col8.add(cpuLabel);
		col9.add(memLabel);
		col10.add(numRanksLabel);
		col11.add(childID);
		col12.add(completedConnections);
		
		// list11 is placed in col11a, but neither col11 nor col11a is added to header or data, so
		// the child ID column is not displayed. Its model still feeds selection matching in
		// setData and update.
		col1a.add(list1);
		col2a.add(list2);
		col3a.add(list3);
		col7a.add(list7);
		col8a.add(list8);
		col9a.add(list9);
		col10a.add(list10);
		col11a.add(list11);
		col12a.add(list12);
		col4a.add(list4);
		col5a.add(list5);
		col6a.add(list6);
		
		header = new JPanel();
		header.setBackground(Color.white);
		header.setLayout(new BoxLayout(header,BoxLayout.LINE_AXIS));
		header.setAlignmentX(RIGHT_ALIGNMENT);
		// Display order from left to right: user, job, ID, CPU, memory, time, ranks, port, active,
		// pending, completed. data adds its columns in the same order, so each list sits under its
		// label.
		header.add(col1);
		header.add(col2);
		header.add(col3);
		header.add(col8);
		header.add(col9);
		header.add(col7);
		header.add(col10);
		header.add(col4);
		header.add(col5);
		header.add(col6);
		header.add(col12);
		
		data = new JPanel();
		data.setBackground(Color.white);
		data.setLayout(new BoxLayout(data,BoxLayout.LINE_AXIS));
		data.add(col1a);
		data.add(col2a);
		data.add(col3a);
		data.add(col8a);
		data.add(col9a);
		data.add(col7a);
		data.add(col10a);
		data.add(col4a);
		data.add(col5a);
		data.add(col6a);
		data.add(col12a);
		
		// The header lives in its own scroll pane with hidden bars and a 25-pixel maximum height,
		// so it stays in place while the data scrolls vertically.
		fakeSP = new JScrollPane(header);
		fakeSP.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		fakeSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		fakeSP.setBackground(Color.white);
		fakeSP.setMaximumSize(new Dimension(5000,25));
		fakeSP.setMinimumSize(new Dimension(0,25));
		listScrollPane = new JScrollPane(data);
		// keep the header row scrolled in step with the data
	    listScrollPane.getHorizontalScrollBar().addAdjustmentListener(new AdjustmentListener() {
	     public void adjustmentValueChanged(AdjustmentEvent e) {
	      fakeSP.getHorizontalScrollBar().setValue( listScrollPane.getHorizontalScrollBar().getValue() );
	     }
	    });
	    // 16 pixels per wheel or arrow step, a little under one 18-pixel row.
	    listScrollPane.getVerticalScrollBar().setUnitIncrement(16);
	    listScrollPane.setBackground(Color.white);
	    
		box.add(fakeSP);
		box.add(listScrollPane);
	    box.setBackground(Color.white);
	    // The popup must exist before any right-click reaches PopupListener, which calls
	    // popup.show.
	    setupMenu();
	}
	
    /**
     * Builds the shared popup with six entries: kill one job, kill all jobs of a user, show ranks,
     * copy the selected row, and open a command window on the first or last rank. Each action runs
     * on mouse release and reads clickTarget and targetName, which PopupListener sets before
     * showing the menu.
     */
    private void setupMenu() {
    	popup = new JPopupMenu();
        menuItem = new JMenuItem("Kill Job");
        menuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// The sudo question is asked only when the current user is neither root nor the job's
    		// owner. showConfirmDialog returns 0 for Yes and 1 for No. Closing the dialog returns
    		// -1, which matches neither branch, so nothing is killed.
    		public void mouseReleased(MouseEvent arg0) {
    			int promptResult;
    			if (!isRootOrSame(targetName.trim()))
    				promptResult = JOptionPane.showConfirmDialog(null, "Run kill as sudo?", "sudo kill?", JOptionPane.YES_NO_OPTION);
    			else 
    				promptResult=1;
    			if (promptResult==0)
    				sudokillTarget(clickTarget);
    			if (promptResult==1)
    				killTarget(clickTarget);
    		}
    	});
    	popup.add(menuItem);
    	killAllMenuItem = new JMenuItem("Kill All Job's by User");
        killAllMenuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// Asks the sudo question once, then kills every row in jobList whose trimmed username
    		// equals the clicked one. Here a closed dialog (-1) takes the else branch and runs the
    		// plain kill.
    		public void mouseReleased(MouseEvent arg0) {
    			int promptResult;
    			if (!isRootOrSame(targetName.trim()))
    				promptResult = JOptionPane.showConfirmDialog(null, "Run kill as sudo?", "sudo kill?", JOptionPane.YES_NO_OPTION);
    			else 
    				promptResult=1;
    			for (int i =0; i<jobList.size();i++){
    				int pid = jobList.get(i).ID;
    				if (  jobList.get(i).username.trim().equals(targetName.trim())  ){
    	    			if (promptResult==0)
    	    				sudokillTarget(pid);
    	    			else 
    	    				killTarget(pid);
    				}
    			}
    		}
    	});
    	popup.add(killAllMenuItem);
    	menuItem = new JMenuItem("Show Ranks");
        menuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// Shows the frame of the clicked job's jobLabel; nothing happens if no label has that
    		// ID.
    		public void mouseReleased(MouseEvent arg0) {
    			OpenRankView(clickTarget);
    		}
    	});
    	popup.add(menuItem);
    	menuItem = new JMenuItem("Copy to Clipboard");
        menuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// Builds the same fixed-width header as export, followed by only the selected row.
    		// spaces pads each value to its column width: 'Username' has 8 characters, so it gets
    		// 12 spaces to fill 20. A value longer than its width gets no padding and pushes later
    		// columns right. This needs a selected row, and PopupListener shows the menu only when
    		// one exists.
    		public void mouseReleased(MouseEvent arg0) {
    			String output = "Username"+spaces(20-"Username".length())+"Job Name"+spaces(20-"Job Name".length())+"ID"+spaces(20-"ID".length())+"Run Time"+spaces(20-"Run Time".length())+"% CPU"+spaces(15-"% CPU".length())+"% Memory"+spaces(20-"% Memory".length())+"LASR Port"+spaces(15-"LASR Port".length())+"Active"+spaces(10-"Active".length())+"Pending\n\n";
    			output = output + 
    			list1.getSelectedValue()+spaces(20-list1.getSelectedValue().toString().length())+
    			list2.getSelectedValue()+spaces(20-list2.getSelectedValue().toString().length())+
    			list3.getSelectedValue()+spaces(20-list3.getSelectedValue().toString().length())+
    			list7.getSelectedValue()+spaces(20-list7.getSelectedValue().toString().length())+
    			list8.getSelectedValue()+spaces(15-list8.getSelectedValue().toString().length())+
    			list9.getSelectedValue()+spaces(20-list9.getSelectedValue().toString().length())+
    			list4.getSelectedValue()+spaces(15-list4.getSelectedValue().toString().length())+
    			list5.getSelectedValue()+spaces(10-list5.getSelectedValue().toString().length())+
    			list6.getSelectedValue()+
    			"\n";
	 			 StringSelection stringSelection = new StringSelection (output);
	 			 Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	 			 // The selection is passed as both contents and owner, since StringSelection
	 			 // implements ClipboardOwner.
	 			 clipboard.setContents (stringSelection, stringSelection);
    		}
    	});
    	popup.add(menuItem);
    	menuItem = new JMenuItem("Execute Commands on Rank 0");
        menuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// Finds the clicked job's jobLabel by ID and opens a CustomCommandUI for its first
    		// rank. It passes that rank's host, PID, and the user ID text before the first colon,
    		// so 'u1:grp' passes u1. It returns silently if no label matches, and the label must
    		// have at least one rank.
    		public void mouseReleased(MouseEvent arg0) {
    			int pid = clickTarget;
    			
    			ArrayList<jobLabel> comps = new ArrayList();
    			ArrayList<Integer> pids = new ArrayList();
    			
    			// Every component of jobPane is cast to jobLabel, so the pane must hold only
    			// jobLabel instances.
    			for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
    				comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
    			
    			// The ID is the text after the last space of the label name, the format getjob
    			// builds: 'u1 sort 4711' gives 4711. A name without a space makes lastIndexOf
    			// return -1, and subSequence then throws.
    			for (int i = 0; i< comps.size();i++)
    				pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
    		
    			
    			int pidIndex  = pids.indexOf(pid);
    			if (pidIndex == -1) return;
    			
    			jobLabel target = comps.get(pidIndex);
    			
    	    	CustomCommandUI test = new CustomCommandUI(target.ranks.get(0).getHostName(), target.ranks.get(0).getPid(), target.ranks.get(0).getUserID().split(":")[0]);
    	    	JFrame frame = new JFrame();
    	    	frame.setTitle("Commands on "+ target.ranks.get(0).getHostName() + ", pid: " + target.ranks.get(0).getPid());
    			frame.add(test);
    			frame.setMinimumSize(new Dimension(330,350));
    			frame.setLocation(100,100);
    			frame.setVisible(true);
    			JFrame helper=new JFrame();
    			helper.setLocation(-100,0);
    			helper.setVisible(true);
    			helper.setVisible(false);
    			helper.dispose();
    			
    		}
    	});
    	popup.add(menuItem);
        menuItem = new JMenuItem("Execute Commands on Last Rank");
        menuItem.addMouseListener(new MouseListener(){
    		public void mouseClicked(MouseEvent arg0) {
    		}
    			
    		public void mouseEntered(MouseEvent arg0) {
    				
    		}
    			
    		public void mouseExited(MouseEvent arg0) {
    								
    		}
    			
    		public void mousePressed(MouseEvent arg0) {
    		}
    			
    		// Same lookup as the rank 0 entry, but it targets ranks.size()-1, the last rank.
    		public void mouseReleased(MouseEvent arg0) {
    			int pid = clickTarget;
    			
    			ArrayList<jobLabel> comps = new ArrayList();
    			ArrayList<Integer> pids = new ArrayList();
    			
    			for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
    				comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
    			
    			for (int i = 0; i< comps.size();i++)
    				pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
    		
    			
    			int pidIndex  = pids.indexOf(pid);
    			if (pidIndex == -1) return;
    			
    			jobLabel target = comps.get(pidIndex);
    			
    	    	CustomCommandUI test = new CustomCommandUI(target.ranks.get(target.ranks.size()-1).getHostName(), target.ranks.get(target.ranks.size()-1).getPid(), target.ranks.get(target.ranks.size()-1).getUserID().split(":")[0]);
    	    	JFrame frame = new JFrame();
    	    	
    	    	frame.setTitle("Commands on "+ target.ranks.get(target.ranks.size()-1).getHostName() + ", pid: " + target.ranks.get(target.ranks.size()-1).getPid());
    			frame.add(test);
    			// This variant also hands the frame to the command UI through setframe.
    			test.setframe(frame);
    			frame.setMinimumSize(new Dimension(330,350));
    			frame.setLocation(100,100);
    			frame.setVisible(true);
    			JFrame helper=new JFrame();
    			helper.setLocation(-100,0);
    			helper.setVisible(true);
    			helper.setVisible(false);
    			helper.dispose();
    			
    		}
    	});
    	popup.add(menuItem);
    	
    }

	/**
	 * Kills every rank of the job with this ID by launching remote commands that run killpid.sh
	 * under gridInstall with host and PID pairs as arguments. If no jobLabel has the ID, it writes
	 * a note to LocalMon.errWriter and returns. Processes are started and not waited on, and their
	 * exit status and output are not read.
	 */
	private void killTarget(int pid){
		ArrayList<jobLabel> comps = new ArrayList();
		ArrayList<Integer> pids = new ArrayList();
		for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
			comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
		
		for (int i = 0; i< comps.size();i++)
			pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
		
		// indexOf autoboxes the int, so it matches by value and returns the first label with this
		// ID.
		int pidIndex = pids.indexOf(pid);
		if (pidIndex == -1){
			try {
				// A missing job is reported only to errWriter, with no dialog.
				LocalMon.errWriter.write("\nkill target not found\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		jobLabel target = comps.get(pidIndex);
		int rank = 0;
		// The command opens a double quote that each batch closes, so the export and the script
		// call reach the remote side as one quoted string.
		String command = "\"export GRIDRSHCOMMAND=" + LocalMon.gridSSHPath + "; ";
		command = command + LocalMon.gridInstall + "/bin/killpid.sh ";
		while (rank < target.ranks.size()){
			List<String> cmd = new ArrayList<String>();
			// An empty TKsshPath adds no extra hop; otherwise the command is routed first through
			// TKsshPath to gridHost. A TKsshPath containing sdssas is split on spaces into
			// separate arguments, with empty pieces dropped; any other value stays one argument.
			if (!LocalMon.TKsshPath.equals("")){
				if (LocalMon.TKsshPath.contains("sdssas")){
					for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++)
						if (!LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())
							cmd.add(LocalMon.TKsshPath.split(" ")[i].trim());
				}
				else
					cmd.add(LocalMon.TKsshPath);
				cmd.add(LocalMon.gridHost);
			}
			if (File.separatorChar == '/')
				cmd.add(LocalMon.gridSSHPath);
			else
				cmd.add(LocalMon.gridSSHPath);
			// Arguments so far: the optional hop, then gridSSHPath and gridHost. The quoted
			// command is added as the last argument.
			cmd.add(LocalMon.gridHost);
			// at most 30 ranks per remote kill call
			String batch = command;
			// Takes up to 30 ranks per process. rank carries over between iterations of the outer
			// loop, so 65 ranks give batches of 30, 30 and 5, launching three processes. With no
			// ranks the outer loop never runs and nothing starts.
			for (int count = 0; count < 30 && rank < target.ranks.size(); rank++, count++)
				batch = batch + target.ranks.get(rank).getHostName() + " " + target.ranks.get(rank).getPid() + " ";
			batch = batch + "\"";
			cmd.add(batch);
			// ProcessBuilder passes each list entry as one argument, without a local shell.
			ProcessBuilder builder = new ProcessBuilder(cmd);
			try {
				builder.start();
			} catch (IOException e) {
				System.out.println("failed to kill");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Works like killTarget but runs sudokillpid.sh, and exports GRIDRSHCOMMAND only when this
	 * process's environment sets it, instead of gridSSHPath.
	 */
	private void sudokillTarget(int pid){
		ArrayList<jobLabel> comps = new ArrayList();
		ArrayList<Integer> pids = new ArrayList();
		for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
			comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
		
		for (int i = 0; i< comps.size();i++)
			pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
		
		int pidIndex = pids.indexOf(pid);
		if (pidIndex == -1){
			try {
				LocalMon.errWriter.write("\nkill target not found\n");
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}
		jobLabel target = comps.get(pidIndex);
		int rank = 0;
		// Without GRIDRSHCOMMAND in the environment, the command is just the opening quote
		// followed by the script path; each batch adds the closing quote.
		String export = "\"";
		if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty())
			export = "\"export GRIDRSHCOMMAND=" + (String) System.getenv().get("GRIDRSHCOMMAND") + "; ";
		String command = export + LocalMon.gridInstall + "/bin/sudokillpid.sh ";
		while (rank < target.ranks.size()){
			List<String> cmd = new ArrayList<String>();
			if (!LocalMon.TKsshPath.equals("")){
				if (LocalMon.TKsshPath.contains("sdssas")){
					for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++)
						if (!LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())
							cmd.add(LocalMon.TKsshPath.split(" ")[i].trim());
				}
				else
					cmd.add(LocalMon.TKsshPath);
				cmd.add(LocalMon.gridHost);
			}
			if (File.separatorChar == '/')
				cmd.add(LocalMon.gridSSHPath);
			else
				cmd.add(LocalMon.gridSSHPath);
			cmd.add(LocalMon.gridHost);
			// at most 30 ranks per remote kill call
			String batch = command;
			for (int count = 0; count < 30 && rank < target.ranks.size(); rank++, count++)
				batch = batch + target.ranks.get(rank).getHostName() + " " + target.ranks.get(rank).getPid() + " ";
			batch = batch + "\"";
			cmd.add(batch);
			ProcessBuilder builder = new ProcessBuilder(cmd);
			try {
				builder.start();
			} catch (IOException e) {
				System.out.println("failed to kill");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the jobLabel whose name ends with this ID and makes its frame visible; an unknown ID
	 * does nothing.
	 */
	private void OpenRankView(int pid){
		ArrayList<jobLabel> comps = new ArrayList();
		ArrayList<Integer> pids = new ArrayList();
		for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
			comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
		
		for (int i = 0; i< comps.size();i++)
			pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
		
		if (pids.indexOf(pid) == -1)
			return;
		comps.get(pids.indexOf(pid)).getFrame().setVisible(true);
		JFrame helper = new JFrame();
		helper.setLocation(-100,0);
		helper.setVisible(true);
		helper.setVisible(false);
	}

	/**
	 * One table row: identity, run time, figures summed over ranks by calcCpu, and port and
	 * connection counts from gatherLasrInfo. compareTo reads the enclosing JobWindow's sortParam,
	 * so every row in one sort uses the same key.
	 */
	class dataTether implements Comparable<Object>{
		
		String username;
		String job;
		int ID;
		int lasrPt;
		int active;
		int pending;
		/**
		 * Run time in seconds; update formats it as days, hours and minutes.
		 */
		int uptime;
		int completed;
		String childID;
		
		
		/**
		 * cpu and pmem are percentages truncated to one decimal. mem and tmem are raw sums divided
		 * by 1024*1024 and truncated to one decimal; update labels mem as Gb.
		 */
		double cpu;
		double mem;
		double pmem;
		double tmem;
		int numRanks;
		int displayID;
		
		/**
		 * Connection counts summed over all ranks. They replace rank 0's counts for jobs whose
		 * name contains smplasr.
		 */
		int totalActive;
		int totalPending;
		int totalCompleted;
		
		
		
		
		/**
		 * A default row of empty strings and zeros. childID is set to an empty string here, while
		 * the other constructors leave it null for short IDs.
		 */
		dataTether(){
			username = "";
			job = "";
			ID = 0;
			childID = "";
			lasrPt = 0;
			active = 0;
			pending = 0;
			uptime = 0;
			completed = 0;
			cpu = 0.0;
			mem = 0.0;
			pmem = 0.0;
			numRanks = 0;
			totalActive = 0;
			totalPending = 0;
			totalCompleted = 0;
		}
		
		
		/**
		 * IDs longer than 7 digits carry a 4-digit child ID at the end: 123456789 splits into
		 * displayID 12345 and childID 6789. Shorter IDs display unchanged and leave childID null.
		 */
		public dataTether(String un, String j, int i, int r) {
			username = un;
			job = j;
			ID = i;
			if((ID+"").length()>7){
				childID=(""+ID).substring((ID+"").length()-4);
				displayID = Integer.parseInt((""+ID).substring(0,(ID+"").length()-4));
			}else 
				displayID=ID;
			uptime = r;
			// Fills the CPU, memory, rank and total connection figures at construction, from
			// whatever jobLabels LocalMon.jobPane holds at that moment.
			calcCpu(ID);
		}
		
		/**
		 * Looks up the jobLabel for this ID and aggregates over its ranks. With no matching label,
		 * every figure keeps its default of zero.
		 */
		private void calcCpu(int pid){
			ArrayList<jobLabel> comps = new ArrayList();
			ArrayList<Integer> pids = new ArrayList();
			jobLabel target;
			for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
				comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
			
			for (int i = 0; i< comps.size();i++)
				pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
		
			if (pids.indexOf(pid) == -1) 
				return;
			else 			
				target  = comps.get(pids.indexOf(pid));
			
			
			cpu = 0;
			mem = 0;
			tmem = 0;
			totalActive = 0;
			totalPending = 0;
			totalCompleted = 0;
			
			if(target.ranks != null){
				for (int i = 0; i<target.ranks.size();i++){
					TKGridMonProcess p = target.ranks.get(i);
					// Each rank adds its CPU usage divided by 100 times its CPU count: a usage of
					// 400 on 8 CPUs adds 0.5.
					cpu = cpu +(p.getCpuUsage() / (100*target.ranks.get(i).getCpus()));
					mem = mem+ p.getMemUsed();
					tmem = tmem+p.getMemTotal();
					totalActive += p.activeConnections;
					totalPending += p.pendingConnections;
					totalCompleted += p.completedConnections;
				}
				
				// Divides the summed fractions by the node count and keeps one truncated decimal
				// of a percentage. Two ranks at 0.5 on 4 nodes give 1.0*1000/4 = 250, which
				// becomes 25.0. With no nodes the double division yields infinity or NaN rather
				// than throwing.
				cpu = (int)(cpu * 1000/LocalMon.nodes.size())/10.0;
				// Memory as a percentage of GridMemory with one truncated decimal. It stays zero
				// when GridMemory is not positive, so that division never runs.
				if(LocalMon.GridMemory>0)
					pmem = (int)(mem*1000/LocalMon.GridMemory)/10.0;
				// Truncates to one decimal after dividing by 1024*1024: 3,145,728 becomes 3.0.
				mem = (int)(mem*10/(1024.0*1024.0))/10.0;
				tmem = (int)(tmem*10/(1024.0*1024.0))/10.0;
				
				numRanks = target.ranks.size();
			}
		}
		
		/**
		 * Same ID split and calcCpu call as the four-argument form, then stores the given port and
		 * connection counts.
		 */
		public dataTether(String un, String j, int i, int r, int p,int a, int pe, int c) {
			username = un;
			job = j;
			if((i+"").length()>7){
				childID=(""+i).substring((i+"").length()-4);
				displayID = Integer.parseInt((""+i).substring(0,(i+"").length()-4));
			}
			else displayID=i;
			uptime = r;
			calcCpu(i);
			lasrPt = p;
			if(lasrPt!=0)
				System.out.println(lasrPt);
			active = a;
			pending = pe;
			completed = c;
		}

		public dataTether(dataTether copyTether) {
			job = copyTether.job;
			ID = copyTether.ID;
			displayID = copyTether.displayID;
			childID = copyTether.childID;
			uptime = copyTether.uptime;
			username = copyTether.username;
			lasrPt=copyTether.lasrPt;
			active=copyTether.active;
			pending=copyTether.pending;
			completed = copyTether.completed;
			cpu = copyTether.cpu;
			mem = copyTether.mem;
			pmem = copyTether.pmem;
			numRanks = copyTether.numRanks;
			totalActive = copyTether.totalActive;
			totalPending = copyTether.totalPending;
			totalCompleted = copyTether.totalCompleted;
		}

		
		
		/**
		 * Orders rows by the sortParam column. Username and job name sorts fall through to a
		 * display ID tie-break, and ID and child ID sorts go straight to it. Connection counts,
		 * time, CPU and memory sort largest first, while port and rank count sort smallest first.
		 */
		public int compareTo(Object o) {
			dataTether e = (dataTether) o;
			
			// Rows with a null job or username compare as equal and print a line instead of
			// throwing.
			if ((job == null) || (o == null) || (username==null) || (((dataTether)o).username ==null) ){
				System.out.println("problem");
				return 0;}
			
			switch (sortParam){
			case (0): 
			{
				// equal usernames fall through to the job name comparison
				if(username.compareTo(e.username)>0) return 1;
				else if(username.compareTo(e.username)!=0) return -1;
			}
			// Equal job names break out of the switch to the ID tie-break below. This case is also
			// reached from case 0 when usernames match.
			case (1):{
				if(job.compareTo(e.job)>0) return 1;
				else{
					if(job.compareTo(e.job)==0) break;
					else return -1;
				}
			}
			case(2):
			case(10):break;
			case (3):{			
				// Rows with port 0 come after any row with a port. Equal ports put a job named
				// exactly lasr first, and otherwise ports ascend.
				if (lasrPt == 0 && ((dataTether) o).lasrPt!=0) 
					return 1;
				else if (lasrPt != 0 && ((dataTether) o).lasrPt==0) 
					return -1;
				else if (lasrPt == ((dataTether) o).lasrPt) {
					String j1 = job.trim();
					String j2 = ((dataTether) o).job.trim();
					if (j1.equals("lasr") && !j2.equals("lasr"))
						return -1;
					if (!j1.equals("lasr") && j2.equals("lasr"))
						return 1;
					return 0;	
				}
				else if (lasrPt < ((dataTether) o).lasrPt)
					return -1;
				else 
					return 1;
				}
			case (4):{
				int activeThis, activeThat;
				// Jobs whose name contains smplasr compare by totalActive, others by rank 0's
				// active count. Larger counts come first, so 5 sorts before 2.
				if (job.contains("smplasr"))
					activeThis = totalActive;
				else activeThis = active;
				if (((dataTether) o).job.contains("smplasr"))
					activeThat = ((dataTether) o).totalActive;
				else activeThat = ((dataTether) o).active;
					
				if (activeThis < activeThat)
					return 1;
				else if (activeThis==0 && activeThat==0) {
					// When both counts are zero, jobs named lasr, cas or smplasr come before other
					// jobs; any other zero pair compares as equal.
					String j1 = job.trim();
					String j2 = ((dataTether) o).job.trim();
					if ((j1.equals("lasr") || j1.equals("cas") || j1.equals("smplasr")) && !(j2.equals("lasr") || j2.equals("cas")|| j2.equals("smplasr")))
						return -1;
					if (!(j1.equals("lasr") || j1.equals("cas")|| j1.equals("smplasr")) && (j2.equals("lasr") || j2.equals("cas")|| j2.equals("smplasr")))
						return 1;
					return 0;	
				}
				else if (activeThis == activeThat)
					return 0;
				else 
					return -1;
				}
			case (5):{
				int pendingThis, pendingThat;
				// Same rule as case 4, applied to pending counts.
				if (job.contains("smplasr"))
					pendingThis = totalPending;
				else pendingThis = pending;
				if (((dataTether) o).job.contains("smplasr"))
					pendingThat = ((dataTether) o).totalPending;
				else pendingThat = ((dataTether) o).pending;
				
				if (pendingThis < pendingThat)
					return 1;
				else if (pendingThis==0 && pendingThat==0) {
					String j1 = job.trim();
					String j2 = ((dataTether) o).job.trim();
					if ((j1.equals("lasr") || j1.equals("cas")|| j1.equals("smplasr")) && !(j2.equals("lasr") || j2.equals("cas")|| j2.equals("smplasr")))
						return -1;
					if (!(j1.equals("lasr") || j1.equals("cas")|| j1.equals("smplasr")) && (j2.equals("lasr") || j2.equals("cas")|| j2.equals("smplasr")))
						return 1;
					return 0;	
				}
				else if (pendingThis == pendingThat)
					return 0;
				else 
					return -1;
				}
			case (6):{
				// Longest run time first.
				if (uptime < ((dataTether) o).uptime)
					return 1;
				else if (uptime == ((dataTether) o).uptime)
					return 0;
				else 
					return -1;
				}
			case (7):{
				// Highest CPU first. Values are already truncated to one decimal, so close values
				// can compare as equal.
				if (cpu < ((dataTether) o).cpu)
					return 1;
				else if (cpu == ((dataTether) o).cpu)
					return 0;
				else 
					return -1;
				}
			case (8):{
				if (mem < ((dataTether) o).mem)
					return 1;
				else if (mem == ((dataTether) o).mem)
					return 0;
				else 
					return -1;
				}
			case (9):{
				// Unlike the other counts, rank count sorts smallest first.
				if (numRanks < ((dataTether) o).numRanks)
					return -1;
				else if (numRanks == ((dataTether) o).numRanks)
					return 0;
				else 
					return 1;
				}
			case (12):{
				int compThis, compThat;
				if (job.contains("smplasr"))
					compThis = totalCompleted;
				else compThis = completed;
				if (((dataTether) o).job.contains("smplasr"))
					compThat = ((dataTether) o).totalCompleted;
				else compThat = ((dataTether) o).completed;
				
				if (compThis < compThat)
					return 1;
				else if (compThis==0 && compThat==0) {
					String j1 = job.trim();
					String j2 = ((dataTether) o).job.trim();
					// For completed counts, the zero-zero preference covers lasr and smplasr but
					// not cas.
					if ((j1.equals("lasr") || j1.equals("smplasr")) && !(j2.equals("lasr") || j2.equals("smplasr")))
						return -1;
					if (!(j1.equals("lasr") || j1.equals("smplasr")) && (j2.equals("lasr") || j2.equals("smplasr")))
						return 1;
					return 0;	
				}
				else if (compThis == compThat)
					return 0;
				else 
					return -1;
				}
				
			// Any other sortParam leaves rows equal. Collections.sort is stable, so such rows keep
			// their input order.
			default:return 0;
			}
			
			// Tie-break: the smaller display ID comes first. For equal display IDs, a row with no
			// child ID comes first; otherwise child IDs compare as numbers, so 0012 precedes 0340.
			if (displayID < ((dataTether) o).displayID)
				return -1;
			else if (displayID == ((dataTether) o).displayID) {
				if ((childID == null )|| (childID.equals("")))
					return -1;
				else if ((((dataTether) o).childID == null )|| (((dataTether) o).childID.equals("")))
					return 1;				
				if (Integer.parseInt(childID) < Integer.parseInt(((dataTether) o).childID ))
					return -1;
				else {
					if(childID.equals(((dataTether) o).childID))
						return 0;
					else
						return 1;
				}
			}
			
			else return 1;
		
			
		}
		
		/**
		 * Builds a jobLabel named 'username job ID', the format whose last space-separated token
		 * every lookup here parses back into the ID.
		 */
		public jobLabel getjob (){
			
			return new jobLabel(username+" "+job+" "+ID);
		}

		public dataTether copy(){
			return new dataTether(this);
		}
		
	}
	
	    /**
	     * Copies sortArg into sortParam and wraps the first numJobs entries of the input arrays in
	     * dataTether rows. It sets the memory total label, fills port and connection counts,
	     * sorts, and appends copies to jobList. Because it appends, jobList must already be empty,
	     * as setData ensures.
	     */
	    private synchronized void sort(){
	    	sortParam = sortArg;
	    	int paramSize = numJobs;
	    	ArrayList<dataTether> array = new ArrayList<dataTether>();
	    	// package data into container class
	    	double totMem = 0.0;
	    	double totMemPt = 0;
	    	for(int i = 0; i<  paramSize; i++){
	    		// ports[i] is passed as the job ID.
	    		array.add(new dataTether(users[i],jobNames[i],ports[i],runtimes[i]));
	    		// totMem sums each row's converted memory, while totMemPt keeps the largest tmem
	    		// rather than a sum.
	    		totMem+=array.get(array.size()-1).mem;
	    		if(array.get(array.size()-1).tmem>totMemPt)
	    			totMemPt = array.get(array.size()-1).tmem;
	    	}

			
			// Divides by 1024 and keeps one truncated decimal: a totMem of 2560.0 shows as 2.5 Tb.
			memT.setText( (int)(totMem/1024*10)/10.0+" Tb / "+(int)(totMemPt/1024*10)/10.0 + " Tb");

			// Ports and rank 0 counts must be filled before sorting, since cases 3, 4, 5 and 12 of
			// compareTo read them.
			array = gatherLasrInfo(array);
			Collections.sort(array);
			
	    	for(int i = 0; i<  paramSize; i++){
	    		// jobList starts empty, so add at index i appends in sorted order.
	    		jobList.add(i,array.get(i).copy());
	    	}		
}
	    
	    /**
	     * Sets each row's port and its active, pending and completed counts from rank 0 of its
	     * jobLabel. Rows without a label, or whose label has null ranks, keep their values. A
	     * label with an empty rank list makes get(0) throw.
	     */
	    private ArrayList<dataTether> gatherLasrInfo (ArrayList<dataTether> list){
			ArrayList<jobLabel> comps = new ArrayList();
			ArrayList<Integer> pids = new ArrayList();
			jobLabel tarJob;
			for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
				comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
			
			for (int i = 0; i< comps.size();i++)
				pids.add(Integer.parseInt(((String) comps.get(i).getName().subSequence(comps.get(i).getName().lastIndexOf(" "),comps.get(i).getName().length())).trim() ));
		

			
			for (int j = 0; j < list.size(); j++){
				if (pids.indexOf(list.get(j).ID)==-1)
					tarJob = null;
				else
				tarJob = comps.get(pids.indexOf(list.get(j).ID));

				if (tarJob!= null && tarJob.ranks!=null){

					list.get(j).lasrPt = tarJob.ranks.get(0).getSnapServerPort();
					list.get(j).active = tarJob.ranks.get(0).activeConnections;
					list.get(j).pending = tarJob.ranks.get(0).pendingConnections;
					list.get(j).completed = tarJob.ranks.get(0).completedConnections;
					
				}
			}
				return list;
	    }
	    
	    /**
	     * Refreshes the table: stores the arrays, remembers the selected job, then runs sort and
	     * update while holding this object's lock. The arrays are indexed from 0 and must hold at
	     * least displayedMaxRows-startRow entries. startRow only shortens the count, so 50 and 10
	     * use indexes 0 to 39.
	     */
	    public synchronized void setData( String[] un, String[] j, int[] i,int[] r, int displayedMaxRows,int startRow){
	    	
	    	firstRun = false;
	    	numJobs=displayedMaxRows-startRow; // number of jobs
	    	users=un;
	    	jobNames=j;
	    	ports=i;
	    	runtimes = r;
	    	jobList = new ArrayList<dataTether>();
	    	// Reads the selection before sort rebuilds jobList. list3 shows the display ID and
	    	// listModel11 the child ID of the same row; a null, empty or single-space child ID is
	    	// stored as -1.
	    	if(list3.getSelectedIndex() != -1){
	    		selectedPid = Integer.parseInt((String)list3.getSelectedValue());
	    		String childPID = (String) listModel11.get(list3.getSelectedIndex());
	    		if(childPID!=null&&!childPID.equals("")&&!childPID.equals(" "))
	    			selectedChildPid = Integer.parseInt(childPID);
	    		else 
	    			selectedChildPid = -1;
	    	}
	    	else
	    		selectedPid = -1;


	        sort();
	    	update();
	    }
	    
	    /**
	     * Writes jobList into the twelve models, overwriting existing rows with set, appending new
	     * ones and trimming extras, then reselects the remembered job.
	     */
	    private synchronized void update(){
	    	DecimalFormat percentD = new DecimalFormat("0.0");
	    	DecimalFormat timeD = new DecimalFormat("00");
	    	for(int i = 0; i< jobList.size(); i++){
	    		if(i<listModel3.getSize()){
	    			
	    			listModel1.set(i,""+jobList.get(i).username);
	    			listModel2.set(i,jobList.get(i).job.trim());
	    			listModel3.set(i,""+jobList.get(i).displayID);
					  // uptime holds seconds. The variable named uptime becomes whole minutes, and
					  // the one named minutes ends up holding hours. 93,784 seconds gives 1563
					  // minutes, then 26 hours and 3 minutes, then 1 day and 2 hours, shown as '1
					  // days, 2:03'. Leftover seconds are dropped.
					  int uptime= jobList.get(i).uptime/60;
					    int seconds=jobList.get(i).uptime%60;
					    int minutes=0;
					    int days=0;
					    if(uptime>=60){
					    	minutes=uptime/60;
					    	uptime=uptime%60;
					    }
					    if(minutes>23){
					    	days=minutes/24;
					    	minutes= minutes%24;
					    }
					    String out="";
					    if(days>0)
					    	out= days+" days"+", "+minutes+":"+timeD.format(uptime);
					    else 
					    	out=minutes+":"+timeD.format(uptime);
	    			listModel7.set(i,out);
	    			listModel8.set(i,percentD.format(jobList.get(i).cpu)+"%");
	    			listModel9.set(i,percentD.format(jobList.get(i).mem)+" Gb ("+percentD.format(jobList.get(i).pmem)+"%)");
	    			listModel10.set(i,jobList.get(i).numRanks);
	    			listModel11.set(i,jobList.get(i).childID);

	    			// Port columns: a nonzero port shows rank 0's port and counts. Otherwise a job
	    			// whose name contains smplasr, in any case, shows summed counts with a blank
	    			// port, and any other job shows blanks.
	    			if (jobList.get(i).lasrPt != 0) {
		    			listModel4.set(i,""+jobList.get(i).lasrPt);// take the SnapServerPort of first rank
		    			listModel5.set(i,""+jobList.get(i).active);
		    			listModel6.set(i,""+jobList.get(i).pending);
	    				listModel12.set(i,""+jobList.get(i).completed);
	    			}
	    			else if (jobList.get(i).job.toLowerCase().contains("smplasr")) {
	    				listModel4.set(i," ");
	    				listModel5.set(i,jobList.get(i).totalActive);
		    			listModel6.set(i,""+jobList.get(i).totalPending);
		    			listModel12.set(i,""+jobList.get(i).totalCompleted);
	    			}
	    			else {
	    				listModel4.set(i," ");
	    				listModel5.set(i," ");
	    				listModel6.set(i," ");
		    			listModel12.set(i," ");
	    			}
	    		}
	    		else{
	    			
	    			// Rows beyond the current model size are appended with placeholders: raw
	    			// seconds for time and 0.0 or 0 for CPU, memory and ranks. They get formatted
	    			// values on the next refresh, when they take the set branch.
	    			listModel1.add(i, ""+jobList.get(i).username);
	    			listModel2.add(i,jobList.get(i).job.trim());
	    			listModel3.add(i,""+jobList.get(i).displayID);
	    			listModel7.add(i,""+jobList.get(i).uptime);
	    			listModel8.add(i,"0.0");
	    			listModel9.add(i,"0.0");
	    			listModel10.add(i,"0");	    			
	    			listModel11.add(i,jobList.get(i).childID);
	    			// The append branch has no smplasr case, so such jobs show blanks until the
	    			// next refresh.
	    			if (jobList.get(i).lasrPt != 0) {
		    			listModel4.add(i,""+jobList.get(i).lasrPt);// take the SnapServerPort of first rank
		    			listModel5.add(i,jobList.get(i).active);
		    			listModel6.add(i,""+jobList.get(i).pending);
		    			listModel12.add(i,""+jobList.get(i).completed);
	    			}
	    			else {
	    				listModel4.add(i," ");
	    				listModel5.add(i," ");
	    				listModel6.add(i," ");
	    				listModel12.add(i," ");
	    			}
	    		}
	    					
	    	}
	    	// removeRange includes both ends, so this drops every row from index jobList.size() to
	    	// the last. With an empty jobList it clears every model.
	    	if(jobList.size()<listModel1.size()){
		    	listModel1.removeRange(jobList.size(),listModel1.size()-1);
		    	listModel2.removeRange(jobList.size(),listModel2.size()-1);
		    	listModel3.removeRange(jobList.size(),listModel3.size()-1);
		    	listModel4.removeRange(jobList.size(),listModel4.size()-1);
		    	listModel5.removeRange(jobList.size(),listModel5.size()-1);
		    	listModel6.removeRange(jobList.size(),listModel6.size()-1);
		    	listModel7.removeRange(jobList.size(),listModel7.size()-1);
		    	listModel8.removeRange(jobList.size(),listModel8.size()-1);
		    	listModel9.removeRange(jobList.size(),listModel9.size()-1);
		    	listModel10.removeRange(jobList.size(),listModel10.size()-1);
		    	listModel11.removeRange(jobList.size(),listModel11.size()-1);
		    	listModel12.removeRange(jobList.size(),listModel12.size()-1);
	    	}
	    	// Searches listModel3 for each row showing the remembered display ID and selects, in
	    	// all twelve lists, the first one whose child ID matches. With no remembered child ID,
	    	// only a row with a null or blank child ID matches.
	    	if(selectedPid!=-1){
	    		
	    		int i=-1;

	    		outerloop:
	    		while(i<listModel3.size()){
	    			// indexOf from i+1 finds the next match. -1 means none remain, which ends the
	    			// loop and reaches the clear below.
	    			i=listModel3.indexOf(""+selectedPid,i+1);
	    			if(i==-1)
	    				break outerloop;
	    			if(selectedChildPid==-1&&((listModel11.get(i)==null)||(((String)listModel11.get(i)).trim().equals("")))){


			    		list1.setSelectedIndex(i);    		
			    		list2.setSelectedIndex(i);    		
			    		list3.setSelectedIndex(i);    		
			    		list4.setSelectedIndex(i);   
			    		list5.setSelectedIndex(i);    		
			    		list6.setSelectedIndex(i);   
			    		list7.setSelectedIndex(i);
			    		list8.setSelectedIndex(i);    		
			    		list9.setSelectedIndex(i);       		
			    		list10.setSelectedIndex(i);   
			    		list11.setSelectedIndex(i);    		
			    		list12.setSelectedIndex(i);      
			    		break outerloop;
	    			}
	    			if((listModel11.get(i)==null)||((String)listModel11.get(i)).trim().equals(""))
	    				continue;
	    			else{
	    				// Child IDs are stored as strings such as 0123, so they are parsed before
	    				// comparing with selectedChildPid.
	    				int clPid = Integer.parseInt(((String) listModel11.get(i)).trim());
	    				if(clPid==selectedChildPid){
			    		list1.setSelectedIndex(i);    		
			    		list2.setSelectedIndex(i);    		
			    		list3.setSelectedIndex(i);    		
			    		list4.setSelectedIndex(i);   
			    		list5.setSelectedIndex(i);    		
			    		list6.setSelectedIndex(i);   
			    		list7.setSelectedIndex(i);
			    		list8.setSelectedIndex(i);    		
			    		list9.setSelectedIndex(i);       		
			    		list10.setSelectedIndex(i);   
			    		list11.setSelectedIndex(i);    		
			    		list12.setSelectedIndex(i);      
			    		break outerloop;
	    				}
	    			}
		    		
	    		}
	    		// i is -1 only when no row matched. The selection is then cleared rather than left
	    		// on a row that now shows another job.
	    		if(i==-1){
		    		list1.clearSelection();    		
		    		list2.clearSelection();    		
		    		list3.clearSelection();    		
		    		list4.clearSelection();   
		    		list5.clearSelection();    		
		    		list6.clearSelection();   
		    		list7.clearSelection();
		    		list8.clearSelection();    		
		    		list9.clearSelection();       		
		    		list10.clearSelection();   
		    		list11.clearSelection();    		
		    		list12.clearSelection();  
	    		}

	    	}
	    }
	    
    /**
     * Returns an empty string when the current user owns the process or is root. Otherwise it
     * asks, returning sudo for Yes, cancel for No, and an empty string if the dialog is closed.
     */
    String getSudo(String targetUsername){
    	String user2 = targetUsername.trim();
    	int retval = 0;
    	String username;
    	 
    	// The user name comes from TKSSH_USER if set, else USER where the file separator is /,
    	// else USERNAME. A missing variable leaves it null, and the equals call below then throws.
    	if (System.getenv().get("TKSSH_USER")!=null)
    		username = (String)System.getenv().get("TKSSH_USER");
    	else
    		if (File.separatorChar == '/') {
    			username = (String)System.getenv().get("USER");
    		}
    		else {
    			username = (String)System.getenv().get("USERNAME");
    		}

    		if (username.equals(user2)||username.equals("root")){
    			return "";}
    		else {
    			JFrame jf = new JFrame();
    			Object[] options = { "Yes", "No" };     
    			retval = JOptionPane.showOptionDialog(jf,
    					"You are trying to modify a process that is not your own.\n" 
    					+ "Do you want to modify "+user2+"'s process?",
    					"Sudo Action?", 
    					JOptionPane.YES_NO_CANCEL_OPTION, 
    					JOptionPane.QUESTION_MESSAGE, null,
    					options, options[1]);
    	    	if (retval == 0)
    	    		return "sudo";
    	    	if (retval == 1)
    	    		return "cancel";
    			return "";
    		}
	    }

    /**
     * Same user lookup as getSudo without the dialog: returns true when the current user is root
     * or equals the given name after trimming.
     */
    protected static boolean isRootOrSame(String targetUsername) {
    	String user2 = targetUsername.trim();
       	String username;
    	if (System.getenv().get("TKSSH_USER")!=null)
    		username = (String)System.getenv().get("TKSSH_USER");
    	else
    		if (File.separatorChar == '/') {
    			username = (String)System.getenv().get("USER");
    		}
    		else {
    			username = (String)System.getenv().get("USERNAME");
    		}

    		if (username.equals(user2)||username.equals("root")){
    			return true;
    		}
    		else {
    		
    			return false;
    		}
		
	}
	  
	  public Component getPanel(){
		  return box;
	  }
	  
	  /**
	   * Shared by all twelve lists. A left or right press selects the pressed row in every list; a
	   * right press also records the job and user and shows the popup.
	   */
	  class PopupListener extends MouseAdapter{
	    	
	        public void mousePressed(MouseEvent e) {
	        	if(e.getButton() == MouseEvent.BUTTON1){
             	// The point is relative to whichever list was pressed, but resolving it in list1
             	// gives the same row, since every list has the same fixed row height and row
             	// count. locationToIndex returns the nearest row, or -1 on an empty list.
             	list1.setSelectedIndex(list1.locationToIndex(e.getPoint()));
             	list2.setSelectedIndex(list1.getSelectedIndex());
             	list3.setSelectedIndex(list1.getSelectedIndex());
             	list4.setSelectedIndex(list1.getSelectedIndex());
             	list5.setSelectedIndex(list1.getSelectedIndex());
             	list6.setSelectedIndex(list1.getSelectedIndex());
             	list7.setSelectedIndex(list1.getSelectedIndex());
             	list8.setSelectedIndex(list1.getSelectedIndex());
             	list9.setSelectedIndex(list1.getSelectedIndex());
             	list10.setSelectedIndex(list1.getSelectedIndex());             	
             	list11.setSelectedIndex(list1.getSelectedIndex());
             	list12.setSelectedIndex(list1.getSelectedIndex());
	        	}	        	
            if(e.getButton() == MouseEvent.BUTTON3){
            	list1.setSelectedIndex(list1.locationToIndex(e.getPoint()));
            	list2.setSelectedIndex(list1.getSelectedIndex());
            	list3.setSelectedIndex(list1.getSelectedIndex());
            	list4.setSelectedIndex(list1.getSelectedIndex());
            	list5.setSelectedIndex(list1.getSelectedIndex());
            	list6.setSelectedIndex(list1.getSelectedIndex());
            	list7.setSelectedIndex(list1.getSelectedIndex());
            	list8.setSelectedIndex(list1.getSelectedIndex());
            	list9.setSelectedIndex(list1.getSelectedIndex());
            	list10.setSelectedIndex(list1.getSelectedIndex());
             	list11.setSelectedIndex(list1.getSelectedIndex());
             	list12.setSelectedIndex(list1.getSelectedIndex());
            	// Relabels the kill-all entry before the early return, so the text changes even
            	// when no menu is shown.
            	killAllMenuItem.setText("Kill all jobs with user "+(String)list1.getSelectedValue());
                // No popup is shown before the first setData creates jobList, or when no row is
                // selected.
                if (jobList == null || list1.getSelectedIndex() == -1)
                	return;
                // The row index maps straight into jobList, because update writes jobList to the
                // models in order.
                clickTarget = jobList.get(list1.getSelectedIndex()).ID;
                targetName = (String) list1.getSelectedValue();
                popup.show(e.getComponent(), e.getX()+10, e.getY());
            }
         
            
        }
        
        public void mouseReleased(MouseEvent e){
        }
    }

	/**
	 * Asks for an age in days and a typed CONFIRM, then kills every job whose run time exceeds it.
	 * A cancelled or empty prompt, a value of exactly -1, or any other confirmation text stops it.
	 * Text that is not a number makes parseDouble throw.
	 */
	public synchronized void killOld(){
		double killThreshold = -1;
		String killVal = JOptionPane.showInputDialog("Enter kill threshold in days");
		if (killVal == null || killVal.equals(""))
			return;
		killThreshold = Double.parseDouble(killVal);
		if (killThreshold == -1)
			return;
		String proceed = JOptionPane.showInputDialog("This function will kill all processes who have run longer than " + killThreshold+" days. Type \"CONFIRM\" to proceed");
		if (proceed == null ||  !proceed.equals("CONFIRM"))
			return;
		int promptResult = JOptionPane.showConfirmDialog(null, "Run kill as sudo?", "sudo kill?", JOptionPane.YES_NO_OPTION);

		// Iterates up to jobList's size but reads the unsorted input arrays from setData, which
		// hold at least that many entries. Days are converted to seconds, so 2.5 days means more
		// than 216,000 seconds. Only Yes in the sudo dialog uses sudokillTarget; No or a closed
		// dialog uses killTarget.
		for (int i = 0;i<jobList.size();i++)
			if (runtimes[i]>killThreshold*24*60*60)
			{
				System.out.println(" killing " + ports[i] + " " + users[i].trim() + " " + jobNames[i].trim());
				if (promptResult==0)
					sudokillTarget(ports[i]);
					else 
						killTarget(ports[i]);
			}
	}
	
	/**
	 * Clears the selection, then finds the first jobLabel with a rank whose process PID matches
	 * and scrolls the table toward that job's row, without selecting it. Nothing scrolls if no
	 * rank matches or the row is not in listModel3.
	 */
	public void select(int pid){
		
		ArrayList<jobLabel> comps = new ArrayList();
		for (int i = 0; i<LocalMon.jobPane.getComponents().length;i++)
			comps.add((jobLabel) LocalMon.jobPane.getComponents()[i]);
		list1.clearSelection();    		
		list2.clearSelection();    		
		list3.clearSelection();    		
		list4.clearSelection();   
		list5.clearSelection();    		
		list6.clearSelection();   
		list7.clearSelection();
		list8.clearSelection();    		
		list9.clearSelection();       		
		list10.clearSelection();   
		list11.clearSelection();    		
		list12.clearSelection(); 

		for (int i = 0; i< comps.size();i++){
			for (TKGridMonProcess p: comps.get(i).ranks)
				if (p.getPid()==pid){
					String idText = comps.get(i).name.substring(comps.get(i).name.lastIndexOf(" ")+1);
					// Applies the same split as dataTether: ID text longer than 7 characters loses
					// its last 4 digits, giving the display ID shown in listModel3.
					selectedPid = Integer.parseInt(idText.length()>7 ? idText.substring(0, idText.length()-4) : idText);
										int index = listModel3.indexOf(selectedPid+"");

					if (index > -1){
						// Scrolls in proportion to the row's position: row 25 of 100 with a bar
						// maximum of 1800 sets the value to 450.
						index = (int)(((double)index/(double)listModel3.size()) * listScrollPane.getVerticalScrollBar().getMaximum());
						listScrollPane.getVerticalScrollBar().setValue(index);
					}
					
					 return;
				}
		}
	}

	/**
	 * Copies every row, in display order, to the system clipboard as the same fixed-width text the
	 * popup copy uses. The rank count, child ID and completed columns are left out.
	 */
	public void export(){
		String output = "Username"+spaces(20-"Username".length())+"Job Name"+spaces(20-"Job Name".length())+"ID"+spaces(20-"ID".length())+"Run Time"+spaces(20-"Run Time".length())+"% CPU"+spaces(15-"% CPU".length())+"% Memory"+spaces(20-"% Memory".length())+"LASR Port"+spaces(15-"LASR Port".length())+"Active"+spaces(10-"Active".length())+"Pending\n\n";
		for (int i = 0; i<listModel3.size();i++)
			output = output + 
			listModel1.get(i)+spaces(20-listModel1.get(i).toString().length())+
			listModel2.get(i)+spaces(20-listModel2.get(i).toString().length())+
			listModel3.get(i)+spaces(20-listModel3.get(i).toString().length())+
			listModel7.get(i)+spaces(20-listModel7.get(i).toString().length())+
			listModel8.get(i)+spaces(15-listModel8.get(i).toString().length())+
			listModel9.get(i)+spaces(20-listModel9.get(i).toString().length())+
			listModel4.get(i)+spaces(15-listModel4.get(i).toString().length())+
			listModel5.get(i)+spaces(10-listModel5.get(i).toString().length())+
			listModel6.get(i)+
			"\n";

			 StringSelection stringSelection = new StringSelection (output);
			 Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			 clipboard.setContents (stringSelection, stringSelection);

	}
	
	/**
	 * Returns that many spaces. Zero or a negative length gives an empty string, so values longer
	 * than their column get no padding.
	 */
	String spaces(int length){
		String output = "";
		for (int i = 0; i< length; i++)
			output = output+" ";
		return output;
	}
	
	/**
	 * Builds the same table text as export but prints it to standard output.
	 */
	public void printData() {
		String output = "Username"+spaces(20-"Username".length())+"Job Name"+spaces(20-"Job Name".length())+"ID"+spaces(20-"ID".length())+"Run Time"+spaces(20-"Run Time".length())+"% CPU"+spaces(15-"% CPU".length())+"% Memory"+spaces(20-"% Memory".length())+"LASR Port"+spaces(15-"LASR Port".length())+"Active"+spaces(10-"Active".length())+"Pending\n\n";
		for (int i = 0; i<listModel3.size();i++)
			output = output + 
			listModel1.get(i)+spaces(20-listModel1.get(i).toString().length())+
			listModel2.get(i)+spaces(20-listModel2.get(i).toString().length())+
			listModel3.get(i)+spaces(20-listModel3.get(i).toString().length())+
			listModel7.get(i)+spaces(20-listModel7.get(i).toString().length())+
			listModel8.get(i)+spaces(15-listModel8.get(i).toString().length())+
			listModel9.get(i)+spaces(20-listModel9.get(i).toString().length())+
			listModel4.get(i)+spaces(15-listModel4.get(i).toString().length())+
			listModel5.get(i)+spaces(10-listModel5.get(i).toString().length())+
			listModel6.get(i)+
			"\n";
			 System.out.println(output);

	}
	
	/**
	 * Toggles a totals line under the header labels. The user column gets Totals, the CPU and
	 * memory columns get cpuT and memT, and blankT is added to the other columns. The header
	 * pane's minimum height grows to 40 to fit the second line and returns to 20 when it is
	 * removed; validate re-lays out box.
	 */
	public void displayTotals(){
		if(totalEnabled){
			col1.remove(usernameT);
			col2.remove(blankT);
			col3.remove(blankT);
			col4.remove(blankT);
			col5.remove(blankT);
			col6.remove(blankT);
			col12.remove(blankT);
			col7.remove(blankT);
			col8.remove(cpuT);
			col9.remove(memT);
			col10.remove(blankT);
			col11.remove(blankT);
			fakeSP.setMinimumSize(new Dimension(100,20));
		}else {
			col1.add(usernameT);
			col2.add(blankT);
			col3.add(blankT);
			col4.add(blankT);
			col5.add(blankT);
			col6.add(blankT);
			col12.add(blankT);
			col7.add(blankT);
			col8.add(cpuT);
			col9.add(memT);
			col10.add(blankT);
			col11.add(blankT);
			fakeSP.setMinimumSize(new Dimension(100,40));
			col8.setAlignmentX(RIGHT_ALIGNMENT);
			col9.setAlignmentX(RIGHT_ALIGNMENT);

		}
		totalEnabled=!totalEnabled;
		box.validate();
	}
}
