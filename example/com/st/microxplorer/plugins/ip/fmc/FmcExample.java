/*
 * Drives the FMC parameter manager end to end against an IP built in memory. createFmc fills the
 * IP with parameters and modes, and main then creates the manager and fires the project-change
 * event. It activates leaf modes found through findMode, sends six edits through edit, and applies
 * them. Finally it prints the flagged parameters, some chosen values, the warnings and the
 * interrupt state.
 */
package com.st.microxplorer.plugins.ip.fmc;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.fmc.model.FmcParamManager;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

// does the host's part: builds the FMC IP, hands it to the plug-in's parameter manager,
// sets modes and edits parameters as the user would, then presses OK
public class FmcExample {
	// build an FMC IP with four NOR/PSRAM banks, two SDRAMs, a NAND and a PC card
	public static IP createFmc() {
		IP ip = new IP("FMC", "FMC");
		// Each name carries the bank index as a suffix, so n=3 yields "CLKDivision3" and
		// "NorPsramChipSelect3", which main later addresses by exact string.
		for (int n = 1; n <= 4; n++) {
			ip.addParameter("NSBank" + n, "FMC_NORSRAM_BANK" + n);
			ip.addParameter("BurstAccessMode" + n, "FMC_BURST_ACCESS_MODE_DISABLE");
			ip.addParameter("WriteBurst" + n, "FMC_WRITE_BURST_DISABLE");
			ip.addParameter("AsynchronousWait" + n, "FMC_ASYNCHRONOUS_WAIT_DISABLE");
			ip.addParameter("WaitSignal" + n, "FMC_WAIT_SIGNAL_DISABLE");
			ip.addParameter("ContinuousClock" + n, "FMC_CONTINUOUS_CLOCK_SYNC_ONLY");
			ip.addParameter("CLKDivision" + n, "2");
			ip.addParameter("WriteFifo" + n, "FMC_WRITE_FIFO_ENABLE");
			ip.addParameter("MaxChipSelectPulse" + n, "DISABLE");
			ip.addParameter("MaxChipSelectPulseTime" + n, "1");
			for (String mode: new String[] {"NorPsramChipSelect", "NorPsramClock", "NorPsramWait", "Psram"})
				ip.addMode(new Mode(mode + n, "FMC", null));
		}
		for (int n = 1; n <= 2; n++) {
			ip.addParameter("SDClockPeriod" + n, "FMC_SDRAM_CLOCK_PERIOD_2");
			ip.addParameter("ReadBurst" + n, "FMC_SDRAM_RBURST_DISABLE");
			ip.addParameter("ReadPipeDelay" + n, "FMC_SDRAM_RPIPE_DELAY_0");
			ip.addParameter("ExitSelfRefreshDelay" + n, "7");
			ip.addParameter("RPDelay" + n, "2");
			ip.addParameter("RowCycleDelay" + n, "6");
			ip.addParameter("WriteRecoveryTime" + n, "2");
			ip.addParameter("SelfRefreshTime" + n, "4");
			ip.addParameter("RCDDelay" + n, "2");
			// The index appears twice in this name, so n=2 gives "SdramChipSelect2_2", the exact
			// string main looks up.
			ip.addMode(new Mode("SdramChipSelect" + n + "_" + n, "FMC", null));
			ip.addMode(new Mode("SdData16b" + n, "FMC", new Mode("SdData" + n, "FMC", null)));
		}
		ip.addMode(new Mode("NandData8b1", "FMC", new Mode("NandDataAddressMux1", "FMC", null)));
		ip.addMode(new Mode("CfData16b", "FMC", new Mode("CfData", "FMC", null)));
		return ip;
	}

	// find a mode of the IP by its internal name, as the user does in the pinout view
	public static Mode findMode(IP ip, String modeName) {
		// This is a linear, case-sensitive scan that returns null when no leaf mode matches. main
		// calls setMode on the result without a check, so every name it passes must exist among
		// the leaf modes.
		for (Mode mode: ip.getLeafModes())
			if (mode.getInternalName().equals(modeName))
				return mode;
		return null;
	}

	// edit a parameter as the parameter table does: the value it shows becomes the previous one
	public static void edit(FmcParamManager manager, IP ip, String parmName, String value) {
		// The value is read from the IP before setCurrentValue, so the Parameter holds both
		// values. For example, ExitSelfRefreshDelay1 goes from "7" to "8".
		Parameter param = new Parameter(parmName, ip.getParameterValue(parmName, null));
		param.setCurrentValue(value);
		manager.setParameter(param);
	}

	public static void main(String[] args) {
		IP ip = createFmc();
		FmcParamManager manager = new FmcParamManager(ip);
		// The event is fired after the manager is created and before any mode is set, with the IP
		// as the new value.
		MxSystem.getMxSystem().firePropertyChange("EventMxSystemChangeProject", null, ip);
		for (String mode: new String[] {"NorPsramChipSelect1", "Psram1", "NorPsramWait1",
				"SdramChipSelect1_1", "SdramChipSelect2_2", "SdData16b1"})
			findMode(ip, mode).setMode();

		edit(manager, ip, "ContinuousClock1", "FMC_CONTINUOUS_CLOCK_SYNC_ASYNC");
		edit(manager, ip, "CLKDivision3", "4");
		edit(manager, ip, "WriteFifo2", "FMC_WRITE_FIFO_DISABLE");
		edit(manager, ip, "RowCycleDelay2", "7");
		edit(manager, ip, "ExitSelfRefreshDelay1", "8");
		edit(manager, ip, "WriteRecoveryTime1", "1");
		// All six edits have gone through setParameter one by one, and this single call then
		// applies them, passing null.
		manager.applyParameterModifications(null);

		System.out.println("Parameters marked changed by the FMC parameter manager:");
		// Only parameters whose changed flag is set are listed, and the value printed comes from
		// the IP, not from the Parameter.
		for (Parameter param: manager.getParameters())
			if (param.isChanged())
				System.out.println("  " + param.getName() + " = " + ip.getParameterValue(param.getName(), null));
		// WriteRecoveryTime1 was edited from "2" to "1", and ExitSelfRefreshDelay2 is bank 2's
		// counterpart of an edited value. No edit names BurstAccessMode1 or WriteFifo1.
		System.out.println("BurstAccessMode1 = " + ip.getParameterValue("BurstAccessMode1", null)
			+ ", WriteFifo1 = " + ip.getParameterValue("WriteFifo1", null)
			+ ", ExitSelfRefreshDelay2 = " + ip.getParameterValue("ExitSelfRefreshDelay2", null)
			+ ", WriteRecoveryTime1 = " + ip.getParameterValue("WriteRecoveryTime1", null));
		System.out.println("Warnings:\n" + manager.getWarning());
		System.out.println("Interrupt supported: " + ip.isInterruptSupported()
			+ ", memories with interrupt: " + ip.getListOfMemoriesWithInterrupt());
	}
}
