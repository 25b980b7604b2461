package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

public class Graph extends Component{
	private static final long serialVersionUID = -1005137832410349694L;
	int cpuData[];
	int inData[];
	int outData[];
	int memData[];
	int time = 0;
	private int[][] multiCpuHistory;
	
	private int numCpu;
	private boolean goodData = false;
	
	Color color;
	
	/**
	 * Default constructor, sets preferred size.
	 */
	public Graph(){
		this.setPreferredSize(new Dimension(200,100));
	}
	
	/**
	 * Draws the per-cpu, cpu, memory and network histories once data has been set.
	 */
	@Override
	public void paint(Graphics g){
		// Nothing is drawn until setData has been called at least once.
		if(goodData){
			
			// Pixels per sample, so the 60 samples span the width. For example, width 200 gives
			// v=3 and a 180-pixel plot. Widths under 60 give v=0 and every line collapses onto
			// x=0.
			int v = (this.getWidth()/60);
			int tempPrev = 0;
			int memPrev = 0;
			g.setColor(Color.GREEN);
			g.drawRect(0, 0, this.getWidth(),this.getHeight());
			g.setColor(Color.yellow);
			for(int n = 0; n<this.numCpu; n++){
				// Each per-cpu trace starts its first segment from zero, not from the previous
				// cpu's last value.
				tempPrev = 0;
				int i1 = 0;
				
				// Index 59 is drawn leftmost and index 0 ends at the right edge. Every history
				// must hold at least 60 entries.
				for(int k = 59; k>=0; k--){

					// Values are scaled against 105 rather than 100, then lifted 5 pixels. For
					// example, height 100 and value 50 give (int)(100-47.6)-5 = 47.
					g.drawLine(i1, ((int)(this.getHeight() - (tempPrev/105.0)*this.getHeight()) - 5), i1+v, (int)(this.getHeight() -(multiCpuHistory[n][k]/105.0)*this.getHeight()) -5);
					i1+=v;
					tempPrev = multiCpuHistory[n][k];
				}
			}
			
			/*draw tick marks every 15 samples.
			 * uses time to stagger orientation
			 */
			int xx = 0;
			// Reset so the combined cpu trace also starts from zero.
			tempPrev = 0;
			for(int k = 1; k<5; k++){
				// time grows by one per setData, so the ticks slide one sample left per update and
				// repeat every 15. For example, time=4 and v=3 put ticks at x=33, 78, 123, 168.
				xx=(k*15-time%15)*v;
				g.setColor(Color.black);
				g.drawLine(xx, this.getHeight()-10, xx, this.getHeight());
			}
			
			/*Draws cpu in bulk
			 */
			xx = 0;
			for(int k = 59; k>=0; k--){
				g.setColor(Color.GREEN);
				// Three lines one pixel apart give a thicker trace than the per-cpu lines.
				g.drawLine(xx, ((int)(this.getHeight() - (tempPrev/105.0)*this.getHeight()) - 5), xx+v, (int)(this.getHeight() -(cpuData[k]/105.0)*this.getHeight()) -5);
				g.drawLine(xx, ((int)(this.getHeight() - (tempPrev/105.0)*this.getHeight()) - 6), xx+v, (int)(this.getHeight() -(cpuData[k]/105.0)*this.getHeight()) -6);
				g.drawLine(xx, ((int)(this.getHeight() - (tempPrev/105.0)*this.getHeight()) - 7), xx+v, (int)(this.getHeight() -(cpuData[k]/105.0)*this.getHeight()) -7);
				
				xx+=v;
				tempPrev = cpuData[k];
			}
			
			/*Draws Memory in bulk
			 */
			xx = 0;
			memPrev = 0;
			g.setColor(Color.cyan);
			for(int k = 59; k>=0; k--){
				g.drawLine(xx, ((int)(this.getHeight() - (memPrev/105.0)*this.getHeight()) - 5), xx+v, (int)(this.getHeight() -(memData[k]/105.0)*this.getHeight()) -5);
				g.drawLine(xx, ((int)(this.getHeight() - (memPrev/105.0)*this.getHeight()) - 6), xx+v, (int)(this.getHeight() -(memData[k]/105.0)*this.getHeight()) -6);
				g.drawLine(xx, ((int)(this.getHeight() - (memPrev/105.0)*this.getHeight()) - 4), xx+v, (int)(this.getHeight() -(memData[k]/105.0)*this.getHeight()) -4);
				xx+=v;
				memPrev = memData[k];
			}

			
			// The network histories are optional. Without inData, the network traces, baseline and
			// percent labels are all skipped. When inData is set, outData is read as well and must
			// also hold 60 entries.
			if(inData == null){
				return;
			}
			else{
				
				/*Draws Network in in bulk
				 */
			xx = 0;
			int networkInPrev = 0;
			g.setColor(Color.blue);
			for(int k = 59; k>=0; k--){
				g.drawLine(xx, ((int)(this.getHeight() - (networkInPrev/105.0)*this.getHeight()) -6), xx+v, (int)(this.getHeight() -(inData[k]/105.0)*this.getHeight()) -6);
				g.drawLine(xx, ((int)(this.getHeight() - (networkInPrev/105.0)*this.getHeight()) -7), xx+v, (int)(this.getHeight() -(inData[k]/105.0)*this.getHeight()) -7);
				g.drawLine(xx, ((int)(this.getHeight() - (networkInPrev/105.0)*this.getHeight()) -5), xx+v, (int)(this.getHeight() -(inData[k]/105.0)*this.getHeight()) -5);
				xx+=v;
				networkInPrev = inData[k];
			}
			
			/*Draws Network data out in bulk
			 */
			xx = 0;
			int networkOutPrev = 0;
			g.setColor(Color.red);
			for(int k = 59; k>=0; k--){
				g.drawLine(xx, ((int)(this.getHeight() - (networkOutPrev/105.0)*this.getHeight()) -5), xx+v, (int)(this.getHeight() -(outData[k]/105.0)*this.getHeight()) -5);
				g.drawLine(xx, ((int)(this.getHeight() - (networkOutPrev/105.0)*this.getHeight()) -6), xx+v, (int)(this.getHeight() -(outData[k]/105.0)*this.getHeight()) -6);
				g.drawLine(xx, ((int)(this.getHeight() - (networkOutPrev/105.0)*this.getHeight()) -4), xx+v, (int)(this.getHeight() -(outData[k]/105.0)*this.getHeight()) -4);
				xx+=v;
				networkOutPrev = outData[k];
			}
			
			
			g.setColor(Color.black);
			// xx now equals 60*v, so the baseline ends where the traces end.
			g.drawLine(0, this.getHeight()-5, xx, this.getHeight()-5);
			g.drawString("100%", 0, 10);
			g.drawString(" 0%", 0, this.getHeight()-15);
			}
			
		}

	}

	/**
	 * sets data for this node graphic. Also iterates time count and marks good data flag
	 * @param cpuHist = cpu history
	 * @param networkInData = network in history
	 * @param networkOutData = network out history
	 * @param memHist = memory history
	 * @param multiCpuHistory = per-cpu history
	 * @param numCpu = number of cpu histories to draw
	 */
	public void setData(int[] cpuHist, int[] networkInData, int[] networkOutData, int[]memHist, int[][] multiCpuHistory, int numCpu) {
		// Arrays are kept by reference, so later changes by the caller show on the next paint.
		// multiCpuHistory needs at least numCpu rows.
		cpuData = cpuHist;
		inData = networkInData;
		outData = networkOutData;
		memData = memHist;
		// Counts updates and drives the tick offset in paint.
		time++;
		this.multiCpuHistory = multiCpuHistory;
		this.numCpu = numCpu;
		goodData = true;	
	}
	
	
}
