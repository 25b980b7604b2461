/*
 * Draws one horizontal double bar per user: the green upper half is scaled to CPU percent and the
 * cyan lower half to memory percent, under a text line with the figures. setData swaps in new
 * arrays and scales the memory values, and paint reads them; both hold dataLock, so a paint never
 * sees a half-replaced set. After drawing, paint resizes the component to fit the rows it drew.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UserDataGraph extends Component {
	/**
	 * These sample values are drawn until setData replaces them. paint and setData share the
	 * dataLock field as their lock.
	 */
	String [] names = {"1", "2", "3", "4", "5"};
	/**
	 * A final empty array serves only as the monitor, so the lock stays the same object while
	 * setData reassigns the data arrays.
	 */
	private final Object[] dataLock = new Object[0];
	//Ratio is in % 0-100 not 0.0-1.0
	double [] percents = {50, 20, 20, 5, 1};
	//Ratio is in % 0-100 not 0.0-1.0
	double [] percentMems = {50, 70, 20, 60, 1};
	double [] actualMems = {50, 70, 20, 60, 1};
	double totalMem;
	
	
	

	
	private static final long serialVersionUID = -843463815069684332L;

	public UserDataGraph() {
		super();
		
		
		setPreferredSize(new Dimension(250, 150));
		
	}

	public void paint(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setFont(LocalMon.f);

		// Each row is 40 pixels high with a 5 pixel gap, so row i starts at y = 45 * i; row 2
		// starts at 90.
		int heightMultiplier = 40;
		
		

		//Set background color
		g2.setColor(Color.black);
		g2.drawRect(0, 0, getWidth(), getHeight());
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());

		int i;
		
		synchronized(dataLock)
		{
		//One double bar
			for(i=0;i<percents.length;i++)
			{
				String s = "";
				String t = "";

				if(percentMems[i] < 0)
				{
					percentMems[i] = 0;
				}
				
				if(percents[i] < 0)
				{
					percents[i] = 0;
				}
				
				// Rows stop at the first null or empty name, leaving i as the number of rows
				// drawn, which sets the new height below.
				if(names[i] == null || names[i].equals(""))
					break;

				// CPU is truncated, not rounded, to two decimals: 12.3456 becomes 1234 and then
				// 12.34.
				String r = "" + ((int)(percents[i]*100))/100.0 + "% CPU";
				
				//Compute spacing
				for(int j=0;j<22-r.length();j++)
				{
					t = t + " ";
				}
				
				//Compute spacing
				for(int j=0;j<21-names[i].length();j++)
				{
					s = s + " ";
				}
				
				
				
				g2.setColor(Color.black);
				//[0] is the topmost
				g2.drawRect(0, (heightMultiplier+5) * i, getWidth() - 5, heightMultiplier);
				g2.setColor(Color.green);
				// Bar width is the percent of getWidth() - 5, so at width 255 a value of 50 fills
				// 125 pixels.
				g2.fillRect(1, (heightMultiplier+5) * i, (int)((percents[i] / 100.0) * (getWidth()-5)), heightMultiplier / 2);
				//Memory *cyan fill, 
				g2.setColor(Color.cyan);
				g2.fillRect(1, (heightMultiplier+5) * i + heightMultiplier/2, (int)((percentMems[i] / 100.0) * (getWidth()-5)), heightMultiplier / 2);
				
				g2.setColor(Color.blue);
				g2.drawString("    " + names[i] + s + ((int)(percents[i]*100))/100.0 + "% CPU" + t + ((int)(percentMems[i]*10))/10.0 + "% Memory, " + actualMems[i] + "/" + totalMem + " GB", 0, (heightMultiplier+5) * i + 13);
				

				
				
			}
		
		
		
		}
		
		//Set the correct size after an update
		setSize(getWidth(), i * (heightMultiplier+5));
		setPreferredSize(new Dimension(getWidth(), i * (heightMultiplier+5)));

		
	}
	
	/**
	 * Keeps the passed arrays rather than copies. Each mB entry and tM is divided by 1024 * 1024
	 * and truncated to one decimal, so 3407872 becomes 3.2. m, a and mB must be at least as long
	 * as c.
	 */
	public void setData(double [] c,double [] m,String [] a, double [] mB, long tM)
	{
		synchronized(dataLock)
		{
		percents = c;
		names = a;
		actualMems = mB;
		totalMem = tM;
		percentMems = m;
		for(int i=0;i<percents.length;i++)
		{
			actualMems[i] =  (actualMems[i] / (1024 * 1024));
			actualMems[i] = ((int)(actualMems[i] * 10))/10.0;
		}
		totalMem = totalMem /  (1024 * 1024);
		totalMem = ((int)(totalMem * 10))/10.0;
		}
	}
	

}
