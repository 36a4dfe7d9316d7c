// Stand-in of the STM32CubeMX host class Signal: a pin signal of an IP instance.
package com.st.microxplorer.mcu;

public class Signal {
	private String ipName;

	public Signal(String ipName) {
		this.ipName = ipName;
	}

	public String getIpName() {
		return ipName;
	}
}
