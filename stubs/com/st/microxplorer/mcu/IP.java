// Stand-in of the STM32CubeMX host class IP: an IP instance with its parameters, its modes
// and its interrupt support.
package com.st.microxplorer.mcu;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IP {
	private String name;
	private String instanceName;
	private Map<String, RefParameter> parameters = new LinkedHashMap<String, RefParameter>();
	private Map<String, String> values = new LinkedHashMap<String, String>();
	private List<Mode> modes = new ArrayList<Mode>();
	private boolean interruptSupported = false;
	private List<String> memoriesWithInterrupt = new ArrayList<String>();

	public IP(String name, String instanceName) {
		this.name = name;
		this.instanceName = instanceName;
	}

	public String getName() {
		return name;
	}

	public String getInstanceName() {
		return instanceName;
	}

	// add a parameter with its value
	public void addParameter(String parmName, String value) {
		parameters.put(parmName, new RefParameter(parmName));
		values.put(parmName, value);
	}

	public Collection<RefParameter> getParameters() {
		return parameters.values();
	}

	// the parameter reference, or null if the IP has no such parameter
	public RefParameter getParameter(String parmName) {
		return parameters.get(parmName);
	}

	// the parameter value, or the given default if the IP has no such parameter
	public String getParameterValue(String parmName, String defaultValue) {
		return values.containsKey(parmName) ? values.get(parmName) : defaultValue;
	}

	// the values are not calculated here: the stored value
	public String getParameterCalculatedValue(String parmName, String defaultValue) {
		return getParameterValue(parmName, defaultValue);
	}

	public String getParameterDisplayValue(RefParameter param) {
		return values.get(param.getName());
	}

	public void setParameterValue(String parmName, String value) {
		values.put(parmName, value);
	}

	public void setParameterDisplayValue(String parmName, String value) {
		values.put(parmName, value);
	}

	// add a mode which the user can set
	public void addMode(Mode mode) {
		modes.add(mode);
	}

	public Collection<Mode> getLeafModes() {
		return modes;
	}

	public Collection<Mode> getModesSet() {
		List<Mode> modesSet = new ArrayList<Mode>();
		for (Mode mode: modes)
			if (mode.isSet())
				modesSet.add(mode);
		return modesSet;
	}

	// the host shows no UI warning when it runs without a display
	public boolean isUiWarningEnabled() {
		return !GraphicsEnvironment.isHeadless();
	}

	public boolean isInterruptSupported() {
		return interruptSupported;
	}

	public void setInterruptSupported(boolean interruptSupported) {
		this.interruptSupported = interruptSupported;
	}

	public List<String> getListOfMemoriesWithInterrupt() {
		return memoriesWithInterrupt;
	}

	public void setListOfMemoriesWithInterrupt(List<String> memories) {
		this.memoriesWithInterrupt = memories;
	}
}
