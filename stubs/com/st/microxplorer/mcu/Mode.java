// Stand-in of the STM32CubeMX host class Mode: a mode of an IP instance, which the user sets.
package com.st.microxplorer.mcu;

import com.st.microxplorer.mxsystem.MxSystem;

public class Mode {
	private String internalName;
	private String ipInstance;
	private Mode parentMode;
	private boolean set = false;

	public Mode(String internalName, String ipInstance, Mode parentMode) {
		this.internalName = internalName;
		this.ipInstance = ipInstance;
		this.parentMode = parentMode;
	}

	public String getInternalName() {
		return internalName;
	}

	public String getIPInstance() {
		return ipInstance;
	}

	public Mode getParentMode() {
		return parentMode;
	}

	// no pin conflict is modelled here, so every mode can be set
	public boolean isEnabled() {
		return true;
	}

	public boolean isSet() {
		return set;
	}

	// set the mode and tell the host's listeners
	public void setMode() {
		set = true;
		MxSystem.getMxSystem().firePropertyChange("EventMcuChangeMode", null, this);
	}
}
