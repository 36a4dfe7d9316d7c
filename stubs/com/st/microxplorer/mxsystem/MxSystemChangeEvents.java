// Stand-in of the STM32CubeMX host interface MxSystemChangeEvents (the event names are literals in the plug-in).
package com.st.microxplorer.mxsystem;

public interface MxSystemChangeEvents {
}
