// Stand-in of the STM32CubeMX host class SharedSignal: a pin signal shared between IP instances.
package com.st.microxplorer.mcu;

public class SharedSignal extends Signal {
	public SharedSignal(String ipName) {
		super(ipName);
	}
}
