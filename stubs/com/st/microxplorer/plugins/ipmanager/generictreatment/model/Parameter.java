// Stand-in of the STM32CubeMX host class Parameter: an IP parameter as the parameter table edits it.
package com.st.microxplorer.plugins.ipmanager.generictreatment.model;

public class Parameter {
	private String name;
	private String currentValue;
	private String previousValue;
	private boolean changed = false;

	public Parameter(String name, String currentValue) {
		this.name = name;
		this.currentValue = currentValue;
	}

	public String getName() {
		return name;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public String getCurrentValueString() {
		return currentValue;
	}

	public String getPreviousValue() {
		return previousValue;
	}

	// an edit: the new value becomes the current one, the old one is kept as previous
	public void setCurrentValue(String value) {
		previousValue = currentValue;
		currentValue = value;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
}
