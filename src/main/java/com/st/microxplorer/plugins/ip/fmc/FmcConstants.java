package com.st.microxplorer.plugins.ip.fmc;

// constants of the FMC plug-in (none is read yet)
public interface FmcConstants {
}
