/*
 * Shows per-user CPU and memory percentages as three side-by-side JLists under clickable Username,
 * %CPU and %Memory headers, all held in the box panel that getPanel returns. A header click only
 * stores its key in sortArg and highlights that header; the new order takes effect on the next
 * setData. setData stores the arrays, scales memory and clamps negatives. It then calls sort(),
 * which packs rows into dataTether objects and sorts them, copyData(), which fills the sorted
 * arrays, and update(), which writes them into the list models. Clicking a row in any visible list
 * selects the same index in the other two.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class UserDataList extends Component {
	String [] names = {"1", "2", "3", "4", "5"};
	//Ratio is in % 0-100 not 0.0-1.0
	double [] percents = {50, 20, 20, 5, 1};
	//Ratio is in % 0-100 not 0.0-1.0
	double [] percentMems = {50, 70, 20, 60, 1};
	/**
	 * Memory here is long, so the scaling in setData uses whole-number division.
	 */
	long [] actualMems = {50, 70, 20, 60, 1};
	double totalMem;
	
	
	DefaultListModel listModel1;
	DefaultListModel listModel2;
	DefaultListModel listModel3;
	
	JList list1;
	JList list2;
	JList list3;
	
	DefaultListModel listModel1a;
	DefaultListModel listModel2a;
	DefaultListModel listModel3a;
	
	JList list1a;
	JList list2a;
	JList list3a;
	
	JPanel box;
	JPanel col1,col2,col3;
	JPanel col1a,col2a,col3a;
	
	JScrollPane listScrollPane;
	
	/**
	 * Filled by copyData and read by update; sortedNames is null until the first sort that finds a
	 * named row, and update returns early while it is null.
	 */
	double [] sortedPercentMems;
	String [] sortedNames;
	double [] sortedPercents;
	/**
	 * Header clicks write sortArg; sort copies it to sortParam, which dataTether.compareTo reads,
	 * so one key is used for a whole sort.
	 */
	int sortArg;
	int sortParam;
	/**
	 * Holds the index of the last named row, not a count, so the row count is numOfNames + 1.
	 */
	int numOfNames;
	
	/**
	 * When true, update rewrites the models by position from the sorted arrays; update resets it
	 * to false and sort sets it again.
	 */
	boolean recentSort = true;
	boolean firstRun = true;
	
	private static final long serialVersionUID = -843463815069684332L;
	Label usernameHeader;
	Label cpuHeader;
	Label memHeader;
	
	public UserDataList() {
		super();
		numOfNames = 0;
		sortArg = 0;
		sortParam = 0;
		
		// box stacks the header scroll pane above the list scroll pane and is the panel getPanel
		// hands to callers.
		box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		col1 = new JPanel();
		col2 = new JPanel();
		col3 = new JPanel();
		col1a = new JPanel();
		col2a = new JPanel();
		col3a = new JPanel();
		col1.setBackground(Color.white);
		col2.setBackground(Color.white);
		col3.setBackground(Color.white);

		col1.setAlignmentY(Component.TOP_ALIGNMENT);
		col2.setAlignmentY(Component.TOP_ALIGNMENT);
		col3.setAlignmentY(Component.TOP_ALIGNMENT);
		
		col1a.setAlignmentY(Component.TOP_ALIGNMENT);
		col2a.setAlignmentY(Component.TOP_ALIGNMENT);
		col3a.setAlignmentY(Component.TOP_ALIGNMENT);
		
		setPreferredSize(new Dimension(250, 150));

		col1.setLayout(new BoxLayout(col1, BoxLayout.PAGE_AXIS));
		col2.setLayout(new BoxLayout(col2, BoxLayout.PAGE_AXIS));
		col3.setLayout(new BoxLayout(col3, BoxLayout.PAGE_AXIS));
		
		col1a.setLayout(new BoxLayout(col1a, BoxLayout.PAGE_AXIS));
		col2a.setLayout(new BoxLayout(col2a, BoxLayout.PAGE_AXIS));
		col3a.setLayout(new BoxLayout(col3a, BoxLayout.PAGE_AXIS));
		
		//Jlists stuff start
		
        listModel1 = new DefaultListModel();

        list1 = new JList(listModel1);
        list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listModel2 = new DefaultListModel();

        list2 = new JList(listModel2);
        list2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listModel3 = new DefaultListModel();
        
        list3 = new JList(listModel3);
        list3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listModel1a = new DefaultListModel();

        list1a = new JList(listModel1a);
        list1a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listModel2a = new DefaultListModel();

        list2a = new JList(listModel2a);
        list2a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        listModel3a = new DefaultListModel();
        
        list3a = new JList(listModel3a);
        list3a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        
        
        usernameHeader = new Label("Username");
        usernameHeader.setFont(LocalMon.f);
        
        cpuHeader = new Label("%CPU");
        cpuHeader.setFont(LocalMon.f);

		memHeader = new Label("%Memory");
		memHeader.setFont(LocalMon.f);
        
        // Header labels are capped at 75 pixels wide to match the 75 pixel fixed cell width of the
        // lists, keeping each header above its column.
        usernameHeader.setMaximumSize(new Dimension(75, 25));
        cpuHeader.setMaximumSize(new Dimension(75, 25));
        
		memHeader.setMaximumSize(new Dimension(75, 25));
        
    	
    	list1.setFixedCellWidth(75);
    	list2.setFixedCellWidth(75);
    	list2.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    	list3.setFixedCellWidth(75);
    	
    	list1a.setFixedCellWidth(75);
    	list2a.setFixedCellWidth(75);
    	list2a.setAlignmentY(Component.BOTTOM_ALIGNMENT);
    	list3a.setFixedCellWidth(75);
    	
    	//Sort keys: cpu(0), username(1), mem(2)
    	usernameHeader.addMouseListener(new MouseListener() {
            // This method is called each time the header is clicked
            public void mouseClicked(MouseEvent event) { 
            	// Only the key and the highlight change here; the rows are reordered on the next
            	// setData, which calls sort.
            	sortArg = 1;
            	cpuHeader.setBackground(Color.WHITE);
            	usernameHeader.setBackground(Color.LIGHT_GRAY);
            	memHeader.setBackground(Color.WHITE);
            	
            }
            public void mouseEntered(MouseEvent event) { }
            public void mouseExited(MouseEvent event) { }
            public void mousePressed(MouseEvent event) { }
            public void mouseReleased(MouseEvent event) { }
        });
    	
    	// CPU starts highlighted because sortArg starts at 0.
    	cpuHeader.setBackground(Color.LIGHT_GRAY);
    	cpuHeader.addMouseListener(new MouseListener() {
            // This method is called each time the header is clicked
            public void mouseClicked(MouseEvent event) { 
            	sortArg = 0;
            	cpuHeader.setBackground(Color.LIGHT_GRAY);
            	usernameHeader.setBackground(Color.WHITE);
            	memHeader.setBackground(Color.WHITE);
            	
            }
            public void mouseEntered(MouseEvent event) { }
            public void mouseExited(MouseEvent event) { }
            public void mousePressed(MouseEvent event) { }
            public void mouseReleased(MouseEvent event) { }
        });
    	
    	memHeader.addMouseListener(new MouseListener() {
            // This method is called each time the header is clicked
            public void mouseClicked(MouseEvent event) { 
            	sortArg = 2;
            	cpuHeader.setBackground(Color.WHITE);
            	usernameHeader.setBackground(Color.WHITE);
            	memHeader.setBackground(Color.LIGHT_GRAY);
            	
            }
            public void mouseEntered(MouseEvent event) { }
            public void mouseExited(MouseEvent event) { }
            public void mousePressed(MouseEvent event) { }
            public void mouseReleased(MouseEvent event) { }
        });
    	
    	//Disable the a, not to be interacted with
    	list1a.setEnabled(false);
		list2a.setEnabled(false);
		list3a.setEnabled(false);
		// A click in list1 copies its selected index to list2 and list3, and the next two
		// listeners do the same from their own lists, so a row reads across all three columns.
		list1.addMouseListener(new MouseAdapter() {
	         public void mouseClicked(MouseEvent e) {
	             list2.setSelectedIndex(list1.getSelectedIndex());
	             list3.setSelectedIndex(list1.getSelectedIndex());
	         }
	        });
		  list2.addMouseListener(new MouseAdapter() {
	         public void mouseClicked(MouseEvent e) {
	             list1.setSelectedIndex(list2.getSelectedIndex());
	             list3.setSelectedIndex(list2.getSelectedIndex());
	         }
	        });
		  list3.addMouseListener(new MouseAdapter() {
		         public void mouseClicked(MouseEvent e) {
		             list2.setSelectedIndex(list3.getSelectedIndex());
		             list1.setSelectedIndex(list3.getSelectedIndex());
		         }
		        });
        
          col1.add(usernameHeader);
          col2.add(cpuHeader);
          col3.add(memHeader);

          col1a.add(list1);
          col2a.add(list2);
          col3a.add(list3);
        

        //Create the header 
        JPanel header = new JPanel();
        header.setBackground(Color.white);
        header.setLayout(new BoxLayout(header, BoxLayout.LINE_AXIS));
        
          header.add(col1);
          header.add(col2);
          header.add(col3);
        
        
        
          //Create the panel
          JPanel listPane = new JPanel();
          listPane.setBackground(Color.white);
          listPane.setLayout(new BoxLayout(listPane, BoxLayout.LINE_AXIS));
          listPane.add(col1a);
          listPane.add(col2a);
          listPane.add(col3a);
        
          //Create the header scroll pane
          JScrollPane headerScrollPane = new JScrollPane(header);
          headerScrollPane.setBackground(Color.white);
          // Capping the header pane at 25 pixels high keeps it a fixed strip while the list pane
          // takes the rest of the height.
          headerScrollPane.setMaximumSize(new Dimension(5000, 25));
          
          listScrollPane = new JScrollPane(listPane);
          listScrollPane.getVerticalScrollBar().setUnitIncrement(16);
          listScrollPane.setBackground(Color.white);

          box.add(headerScrollPane);
          box.add(listScrollPane);

          box.setBackground(Color.white);
		
	}

	
	/**
	 * Keeps the passed arrays rather than copies and changes c and mB in place; m, a and mB must
	 * be at least as long as c. Memory is divided by 1024 * 1024 with whole-number division, so
	 * 5767168 becomes 5, and a tM of 8589934592 becomes a total of 8192.0.
	 */
	public void setData(double [] c,double [] m,String [] a, long [] mB, long tM)
	{
		synchronized(names)
		{
				if(firstRun == true)
				{
					firstRun = false;
				}
			
			percents = c;
			names = a;
			actualMems = mB;
			totalMem = tM;
			percentMems = m;
			for(int i=0;i<percents.length;i++)
			{
				actualMems[i] =  (long) (actualMems[i] / (1024 * 1024));
				actualMems[i] = (int)(actualMems[i] * 10)/10;
				if(actualMems[i] < 0)
					actualMems[i] = 0;
				if(percents[i] < 0)
					percents[i] = 0;
			}
			totalMem = totalMem /  (1024 * 1024);
			totalMem = ((int)(totalMem * 10))/10.0;
			if(totalMem < 0)
				totalMem = 0;
			// Sorting must come before update, which reads only the sorted arrays.
			sort();
			
			//Take sorted data and set them
			update();
		}
	}
	
	/**
	 * Bundles one row so that sorting moves name, CPU and memory together. For CPU and memory the
	 * other row is passed first to Double.compare, so those keys sort high to low. A row with cpu
	 * 30 against one with 10 gives compare(10, 30) = -1, so the 30 row comes first. Usernames sort
	 * in ascending String order, and any other key compares all rows as equal.
	 */
	class dataTether implements Comparable
	{
		String username;
		double cpu;
		double mem;
		
		public dataTether()
		{
			username = "";
			cpu = 0;
			mem = 0;
			
		}
		public int compareTo(Object o)
		{
			switch (sortParam) {
			case 0:
				return Double.compare(((dataTether)o).cpu, cpu);
			case 1:
				return username.compareTo(((dataTether)o).username);
			case 2:
				return Double.compare(((dataTether)o).mem, mem);
			default:
				return 0;
			}
		}
				
	}
	
	private synchronized void sort()
	{
		// Taking a snapshot of the clicked key means a header click during the sort cannot change
		// the comparator midway.
		sortParam = sortArg;
		
		dataTether [] temp = new dataTether[percents.length];
		
		//Copy data over
		for(int i=0;i<percents.length;i++)
		{
			// Copying stops at the first null or empty name, so only rows before it are sorted.
			if(names[i] == null || names[i] == "")
				break;
			temp[i] = new dataTether();
			temp[i].username = names[i];
			temp[i].cpu = percents[i];
			temp[i].mem = percentMems[i];
			
			// With names {a, b, null} this ends at 1, and the sort below covers indices 0 and 1.
			numOfNames = i;
		}
		
		dataTether[] old = new dataTether[temp.length];
		
		for(int i=0;i<temp.length;i++)
			old[i] = temp[i];
		
		// With no named rows nothing is sorted, and the sorted arrays from the previous call
		// remain.
		if(numOfNames >= 0)
		{
		// When the first name is missing, nothing is sorted, and recentSort and the sorted arrays
		// from the last call stay as they were.
		if(temp==null || temp[0] == null)
			return;
	
		// The end index is exclusive, hence numOfNames + 1.
		Arrays.sort(temp, 0, numOfNames+1);
		
		recentSort = true;
		copyData(temp);
		}
	}
	
	//Make a deep copy
	private synchronized void copyData(dataTether [] temp)
	{

		// The sorted arrays take the full input length. Slots past the named rows stay null or 0,
		// and the null name ends the loops in update.
		sortedNames = new String[names.length];
		sortedPercents = new double [percents.length];
		sortedPercentMems = new double [percents.length];
		
		//Copy over data, bases on the sorted references
		for(int i=0;i<temp.length;i++)
		{
			if(names[i] == null || names[i] == "")
				break;
			sortedNames[i] = temp[i].username;
			sortedPercents[i] = temp[i].cpu;
			sortedPercentMems[i] = temp[i].mem;
		}
	}
	
	//Update the list models
	private synchronized void update()
	{
		//Put that copy in graphics
		
		if(sortedNames == null)
			return;
		
		synchronized (sortedNames) {

			// Positional pass: existing rows are overwritten and missing ones appended, with
			// values truncated to two decimals.
			if (recentSort) {
				for (int i = 0; i < sortedNames.length; i++) {
					if (sortedNames[i] == null || sortedNames[i] == "")
						break;

					if (i < listModel1.getSize()) {
						listModel1.set(i, " " + sortedNames[i]);
						listModel2
								.set(i, ((int) (sortedPercents[i] * 100)) / 100.0);
						listModel3.set(i,
								((int) (sortedPercentMems[i] * 100)) / 100.0);
					} else {
						listModel1.add(i, " " + sortedNames[i]);
						listModel2.add(i, ((int) (sortedPercents[i] * 100)) / 100.0);
						listModel3.add(i,
								((int) (sortedPercentMems[i] * 100)) / 100.0);
					}
				}
				// All three models are trimmed together to numOfNames + 1 rows so they keep equal
				// lengths; if the models held 5 rows and 3 names arrive, rows 4 and 3 are removed.
				while (listModel1.getSize() > numOfNames + 1) {
					listModel1.remove(listModel1.getSize() - 1);
					listModel2.remove(listModel2.getSize() - 1);
					listModel3.remove(listModel3.getSize() - 1);
				}
				recentSort = false;
			}

			// This pass runs on every update and matches rows by the shown name, which carries a
			// leading space. A missing name is appended with unrounded values. For a name already
			// present, CPU and memory are rewritten, truncated to two decimals, only when the
			// shown value differs from the new one.
			for (int i = 0; i < sortedNames.length; i++) {
				if (sortedNames[i] == null || sortedNames[i] == "")
					break;

				if (!listModel1.contains(" " + sortedNames[i])) {
					listModel1.addElement(" " + sortedNames[i]);
					listModel2.addElement(sortedPercents[i]);
					listModel3.addElement(sortedPercentMems[i]);
				} else {
					if (Double
							.compare(
									((Double) (listModel2.get(listModel1
											.indexOf(" " + sortedNames[i])))),
									sortedPercents[i]) != 0) {
						listModel2.set(
								listModel1.indexOf(" " + sortedNames[i]),
								((int) (sortedPercents[i] * 100)) / 100.0);
					}

					if (Double
							.compare(
									((Double) (listModel3.get(listModel1
											.indexOf(" " + sortedNames[i])))),
									sortedPercentMems[i]) != 0) {
						listModel3.set(
								listModel1.indexOf(" " + sortedNames[i]),
								((int) (sortedPercentMems[i] * 100)) / 100.0);
					}
				}
			}
		}
	}
	
	/**
	 * The headers and lists live in box, not in this component, so callers add the returned panel
	 * to show them.
	 */
	public Component getPanel()
	{
		return box;
	}

}
