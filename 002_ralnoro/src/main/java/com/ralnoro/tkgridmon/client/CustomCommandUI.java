/*
 * Holds a list of saved shell commands and runs the selected one on a remote host through an
 * ssh-style chain, showing the merged stdout and stderr in a new text window. The constructor
 * builds the entry field, the list and the Add/Execute/Remove buttons, and wires every way of
 * running a command to runcommand. The list model mirrors the static LocalMon.savedCommands, so
 * additions and removals here change that list too. runcommand reads the current list selection,
 * so each caller selects an item before calling it.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class CustomCommandUI extends JPanel{
	String popupHost;
	int pid;
	final JList commandList;
	final Checkbox openOutput;
	JFrame frame;
	String TargetUID;
	/**
	 * Shared by the two reader threads of the latest run; the stdout reader reads it and the
	 * stderr reader sets it to decide which one appends the completion line.
	 */
	boolean errDoneFlag = false;
	/**
	 * origin is the host passed to the remote ssh step, processID fills %p (0 means no single
	 * process), and tuid is checked by JobWindow.isRootOrSame to decide on the sudo prompt.
	 */
	public CustomCommandUI(String origin, int processID, String tuid){
		TargetUID=tuid;
		
		Dimension buttondim=new Dimension(200,30);
		
		this.popupHost=origin;
		this.pid=processID;
		
		
		
		final JTextField newCommand = new JTextField();
		openOutput= new Checkbox("Open Output Window?");
		openOutput.setState(true);
		
		final DefaultListModel commandModel=new DefaultListModel();
		commandList=new JList(commandModel);
		
		
		
		final KeyListener commandListKeyListener=new KeyListener(){
			@Override
			public void keyPressed(KeyEvent arg0) {
			
			}

			@Override
			public void keyReleased(KeyEvent arg0) {
				// Enter on the list, or on any button that shares this listener, runs the selected
				// command and then returns focus to the entry field.
				if(arg0.getKeyChar()=='\n' && commandList.getSelectedIndex()!=-1){
					runcommand();
					newCommand.setText("");
					newCommand.requestFocusInWindow();
					
				}
				// Alt plus a digit selects the list row for that digit: Alt+1 has key code 49, so
				// 49-48=1 and row index 0 is selected.
				if(arg0.isAltDown()){
					int temp=arg0.getKeyCode();
					temp=temp-48;
					commandList.setSelectedIndex(temp-1);
				}
			}

			@Override
			public void keyTyped(KeyEvent arg0) {
				
			}
		};
		KeyListener commandFieldKeyListener=new KeyListener(){
			@Override
			public void keyPressed(KeyEvent paramKeyEvent) {}

			@Override
			public void keyReleased(KeyEvent paramKeyEvent) {
				// Enter in the entry field adds the text to the list if it is new, selects its row
				// and runs it at once.
				if(paramKeyEvent.getKeyChar()!='\n')return;
				if(newCommand.getText()!=null && !newCommand.getText().equals("")){
					if(!commandModel.contains(newCommand.getText())){
						// The text goes into the shared static list as well as the model, so the
						// model and savedCommands stay in the same order.
						LocalMon.savedCommands.add(newCommand.getText());
						commandModel.add(commandModel.getSize(), newCommand.getText());
					}
					commandList.setSelectedIndex(commandModel.indexOf(newCommand.getText()));
					newCommand.setText("");
					newCommand.requestFocusInWindow();
					if(commandList.getSelectedIndex()!=-1)runcommand();
				}
				
			}

			@Override
			public void keyTyped(KeyEvent paramKeyEvent) {}
			
		};
		commandList.addKeyListener(commandListKeyListener);
		newCommand.addKeyListener(commandFieldKeyListener);
		
		// A single click copies the clicked command into the field for editing, and a double click
		// also runs it.
		commandList.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e){
				newCommand.setText((String)commandList.getSelectedValue());
				newCommand.requestFocusInWindow();
				if(e.getClickCount()>1){
					runcommand();
				}
			}
		});
		setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
		JPanel inputPane=new JPanel();
		JPanel listPane=new JPanel();
		inputPane.setLayout(new BoxLayout(inputPane,BoxLayout.Y_AXIS));
		listPane.setLayout(new BoxLayout(listPane,BoxLayout.Y_AXIS));
		
		JPanel listbutts=new JPanel();
		listbutts.setLayout(new BoxLayout(listbutts,BoxLayout.X_AXIS));
		
		Border padding = BorderFactory.createEmptyBorder(10, 0, 10, 0);
		newCommand.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY,5),padding));
		// An unlimited maximum width with the preferred height stops BoxLayout from stretching the
		// field vertically.
		newCommand.setMaximumSize(new Dimension(Integer.MAX_VALUE,newCommand.getPreferredSize().height));
		inputPane.add(newCommand);
		Button addButt=new Button("Add");
		// Add does the same as Enter in the field, but it does not run the command.
		addButt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if(newCommand.getText()!=null && !newCommand.getText().equals("")){
					if(!commandModel.contains(newCommand.getText())){
						LocalMon.savedCommands.add(newCommand.getText());
						commandModel.add(commandModel.getSize(), newCommand.getText());
					}
					commandList.setSelectedIndex(commandModel.indexOf(newCommand.getText()));
					newCommand.setText("");
					newCommand.requestFocusInWindow();
				}
			}
		});
		addButt.setMaximumSize(buttondim);
		listbutts.add(addButt);
		
		// The model is filled from savedCommands in the same order, so an index in one matches an
		// index in the other.
		if(LocalMon.savedCommands!=null){
			for(int i =0; i< LocalMon.savedCommands.size(); i++){
				commandModel.add(i, LocalMon.savedCommands.get(i));
			}
		}
		JScrollPane listScroll=new JScrollPane(commandList);
		listScroll.getVerticalScrollBar().setUnitIncrement(16);
		listScroll.setBackground(Color.white);
		inputPane.add(listScroll);
		
		Button executeButt=new Button("Execute");
		executeButt.setMaximumSize(buttondim);
		executeButt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if(commandList.getSelectedIndex()==-1)return;
				runcommand();
				
			}
			
		});
		listbutts.add(executeButt);
		Button removeButt=new Button("Remove");
		removeButt.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0) {
				if(commandList.getSelectedIndex()!=-1){
					// The first equal entry is removed from savedCommands before the row is
					// removed from the model; both calls read the selection, so they must run
					// before the model changes.
					if(LocalMon.savedCommands.contains(commandList.getSelectedValue()))LocalMon.savedCommands.remove(LocalMon.savedCommands.indexOf(commandList.getSelectedValue()));
					commandModel.remove(commandList.getSelectedIndex());
					newCommand.setText("");
					newCommand.requestFocusInWindow();
				}
				
			}
		});
		removeButt.setMaximumSize(buttondim);
		listbutts.add(removeButt);
		
		listPane.add(listbutts);
		JPanel temp=new JPanel();
		temp.setMaximumSize(new Dimension(100,100000));
		temp.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		openOutput.setMaximumSize(new Dimension(150,40));
		
		// The buttons share the list's key listener, so Enter and Alt+digit still work while a
		// button has focus.
		executeButt.addKeyListener(commandListKeyListener);
		removeButt.addKeyListener(commandListKeyListener);
		addButt.addKeyListener(commandListKeyListener);
		add(inputPane);
		add(listPane);
		newCommand.requestFocusInWindow();
	}
	
	/**
	 * Builds the argument list TKsshPath, gridHost, gridSSHPath, popupHost, then a remote shell
	 * string that exports DISPLAY and runs the command. It starts the process on a background
	 * thread and returns without waiting. Nothing runs if TKsshPath is empty, if %p is used with
	 * pid 0, or if the sudo dialog is closed.
	 */
	void runcommand(){
		final JFrame frame=new JFrame();
		final JTextArea outputarea= new JTextArea();
		JScrollPane scrolly= new JScrollPane(outputarea);
		scrolly.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		frame.add(scrolly);
		frame.setTitle("Command Output");
		outputarea.setEditable(false);
		outputarea.setLineWrap(true);
		outputarea.setWrapStyleWord(true);
		outputarea.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
		
		// If the local host cannot be resolved, this stays empty, and on non-'/' systems the
		// display becomes ":0".
		String localhost="";
		try {
			localhost = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException localUnknownHostException1) {}
		
		List<String> command = new ArrayList<String>();
		String display;
		
		if(!LocalMon.TKsshPath.equals("")){
			// Only when the path contains this marker is it split on spaces into separate
			// arguments, skipping empty pieces; otherwise the whole string is one argument.
			if(LocalMon.TKsshPath.contains("sdssas")){//split the ssh command into separate arguments
				for(int i=0; i<LocalMon.TKsshPath.split(" ").length;i++){
					if(LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())continue;
					String tempstr=LocalMon.TKsshPath.split(" ")[i].trim();
					tempstr.replace("\\", "\\\\");
					command.add(tempstr);
					System.out.println("previous output=\n"+LocalMon.TKsshPath.split(" ")[i].trim()+"\nNew Output:\n"+tempstr);
				}
			}else{
				command.add(LocalMon.TKsshPath);
			}
			command.add(LocalMon.gridHost);
			
			// On '/'-separator systems the local DISPLAY variable is forwarded; elsewhere the
			// display is built as canonical hostname plus ":0".
			if ('/' == File.separatorChar) {
				command.add(LocalMon.gridSSHPath);
				display = System.getenv("DISPLAY");
			} else {
				command.add(LocalMon.gridSSHPath);
				display = localhost + ":0";
			}
			command.add(popupHost);


			String commandstr=(String)commandList.getSelectedValue();
			String Title=(String)commandList.getSelectedValue();
			
			// %p needs a real process id; for pid 0 an error dialog is shown and nothing runs.
			if(commandstr.contains("%p") && pid==0){
				JOptionPane.showMessageDialog(null, "The %p field is only valid on indivual processes.", "pid error",JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(commandstr.contains("%p") && pid!=0){
				int Prompt =-1;
				// The sudo question is asked only when isRootOrSame is false; otherwise the answer
				// is fixed to NO.
				if(!JobWindow.isRootOrSame(TargetUID)){
					Prompt=JOptionPane.showConfirmDialog(null, "Run command as sudo?", "sudo run?", JOptionPane.YES_NO_OPTION);
				}else{
					Prompt=JOptionPane.NO_OPTION;
				}
				// showConfirmDialog returns -1 when the dialog is closed without an answer, and
				// that cancels the run.
				if (Prompt==-1)	 return;
				if(Prompt==JOptionPane.YES_OPTION)commandstr="sudo " + commandstr;
				
				commandstr=commandstr.replace("%p", pid+"");

			}
			// The semicolon is escaped so the remote shell receives it as a separator. For
			// example, "top -p %p" with pid 42 and display "h:0" becomes "export DISPLAY=h:0\; top
			// -p 42". Because %d is replaced after the prefix is added, any %d in the command is
			// also replaced.
			commandstr= ("export DISPLAY=%d\\; "+commandstr).replace("%d", display);//command string
			Title=(Title.replace("%p", pid+"").replace("%d", display)); //Title
			frame.setTitle(Title);
			
			command.add(commandstr);
			System.out.println(command);
			final ProcessBuilder processBuilder=new ProcessBuilder(command);
			// The output frame is shown only when the checkbox is ticked, but the readers below
			// fill its text area either way.
			if(openOutput.getState()){
				frame.setSize(600,500);
				frame.setLocation(100,100);
				frame.setVisible(true);
				JFrame refocus=new JFrame();
				refocus.setLocation(-100,0);
				refocus.setVisible(true);
				refocus.setVisible(false); //briefly shown off-screen frame to shift window focus
			}
			
					
			// The process is started off the event thread so the UI does not block on startup or
			// output.
			new Thread(){
				public void run(){
					Process p;
					try{
						p=processBuilder.start();
						// The flag is reset for each new process, before its reader threads start.
						errDoneFlag=false;
						final Process process=p;
						Thread out=new Thread(){
							public void run(){
								InputStream out=process.getInputStream();
								InputStreamReader reader=new InputStreamReader(out);
								BufferedReader br=new BufferedReader(reader);
								try{
									String line=null;
									while((line=br.readLine())!=null){
										synchronized (outputarea){
											// Both readers append to the same area under its lock,
											// so stdout and stderr lines interleave in arrival
											// order.
											outputarea.setText(outputarea.getText()+'\n'+line);
										}
									}
								} catch (IOException ioEx) {
									ioEx.printStackTrace();
								}
								// stdout finished; it prints the completion line only if stderr
								// has already finished.
								synchronized (outputarea){
									if(errDoneFlag){
										outputarea.setText(outputarea.getText()+ '\n'+"\n"+"Program Complete");
									}
								}
							}
						};
						
						//Thread that copies output from the error stream to the output text area
						Thread err=new Thread(){
							public void run(){
								InputStream err=process.getErrorStream();
								InputStreamReader errreader=new InputStreamReader(err);
								BufferedReader errbr=new BufferedReader(errreader);
								try{
									String line=null;
									while((line=errbr.readLine())!=null){
										synchronized (outputarea){
											outputarea.setText(outputarea.getText()+'\n'+line);
										}
									}
								} catch (IOException ioEx) {
									ioEx.printStackTrace();
								}
								synchronized (outputarea){
									// Whichever reader finishes last prints the completion line.
									// If stdout is still alive, it prints the line itself after it
									// sees errDoneFlag set here.
									if(!out.isAlive()){
										outputarea.setText(outputarea.getText()+ '\n'+"\n"+"Program Complete");
									}
									errDoneFlag=true;
								}
							}
						};
						out.start();
						err.start();
					}catch(IOException ioe){
						System.out.println("failed to exe");
						ioe.printStackTrace();
					}
				}
			}.start();
			
		}else{
			System.out.println("ssh path not set");
		}
		
	}
	/**
	 * Stores a frame in the field; runcommand creates its own local frame and does not use this
	 * one.
	 */
	public void setframe(JFrame aframe){
		frame=aframe;
	}
}
