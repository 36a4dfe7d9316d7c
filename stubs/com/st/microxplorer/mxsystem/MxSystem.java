// Stand-in of the STM32CubeMX host class MxSystem: the one event bus of the host,
// and its output, which asks the user's questions on the console.
package com.st.microxplorer.mxsystem;

import java.beans.PropertyChangeSupport;
import java.io.IOException;

import javax.swing.JOptionPane;

public class MxSystem extends PropertyChangeSupport {
	private static final MxSystem mxSystem = new MxSystem();

	private MxSystem() {
		super(MxSystem.class);
	}

	// the one instance, to listen to and fire the host's events
	public static MxSystem getMxSystem() {
		return mxSystem;
	}

	// the host's output, which shows the dialogs
	public static MxSystem output() {
		return mxSystem;
	}

	// ask a yes/no question on the console: YES_OPTION for a line starting with y,
	// NO_OPTION for any other line, CLOSED_OPTION at the end of the input
	public int showDialog(String message, String title, int optionType, int messageType) {
		System.out.println(title + ": " + message + " [y/n]");
		StringBuilder line = new StringBuilder();
		try {
			// read byte by byte, so that nothing past this line is taken from the input
			int c = System.in.read();
			if (c < 0)
				return JOptionPane.CLOSED_OPTION;
			while (c >= 0 && c != '\n') {
				line.append((char) c);
				c = System.in.read();
			}
		} catch (IOException e) {
			return JOptionPane.CLOSED_OPTION;
		}
		return line.toString().trim().startsWith("y") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
	}
}
