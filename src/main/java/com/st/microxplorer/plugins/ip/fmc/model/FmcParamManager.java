package com.st.microxplorer.plugins.ip.fmc.model;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.RefParameter;
import com.st.microxplorer.mcu.SharedSignal;
import com.st.microxplorer.mcu.Signal;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.mxsystem.MxSystemChangeEvents;
import com.st.microxplorer.plugins.ip.fmc.FmcConstants;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.ParamManager;
import com.st.microxplorer.plugins.ipmanager.generictreatment.model.Parameter;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Parameter manager for the FMC IP. Values that must match across NOR/PSRAM banks or across the
 * two SDRAM banks are copied between them here, and the user is told through a warning text that
 * builds up until it is shown.
 */
public class FmcParamManager extends ParamManager implements PropertyChangeListener, FmcConstants, MxSystemChangeEvents {
	private IP ip;

	// warning which is displayed at the end
	public String warning = "";
	
	/**
	 * Registers with MxSystem so that project, mode and pin changes keep the interrupt data and
	 * the continuous-clock settings up to date.
	 */
	public FmcParamManager(IP ip) {
		super(ip);
		this.ip = ip;
		
		// listening to MxSystem change events
		MxSystem.getMxSystem().addPropertyChangeListener(this);
	}
	
	public String getWarning() {
		return warning;
	}
	
	public void setWarning(String warning) {
		this.warning = warning;
	}
	
	// add warning message
	public void addWarning(String warning) {
		// A message is skipped if it already appears anywhere in the text, including inside a
		// longer message. Otherwise it is joined with a newline: adding "A" then "B" gives "A\nB",
		// and adding "A" again changes nothing.
		if (!this.warning.contains(warning)) {
			if (!this.warning.isEmpty())
				this.warning += "\n";
			this.warning += warning;
		}
	}
	
	// display the popup which contains the warning messages
	public void displayWarning(Component parentComponent) {
		// display warning msg (only if UI warnings are enabled)
		if (!getWarning().isEmpty() && ip.isUiWarningEnabled()) {
			// The text is cleared only after it has been shown. While UI warnings are disabled,
			// messages keep piling up and appear together at the next display.
			JOptionPane.showMessageDialog(parentComponent, getWarning(),
											"Configuration warning", JOptionPane.WARNING_MESSAGE);
			setWarning("");
		}
	}
	
	// if at least one PSRAM is associated with its clock, check if,
	// for each corresponding PSRAM device, at least the burst mode for read or write is enabled
	private void checkPsramClockUsed(Collection<Mode> modes) {
	  	String msg = "";
		boolean[] psramClockSet = new boolean[4];
		java.util.Arrays.fill(psramClockSet, false);
		boolean[] psramSelected = new boolean[4];
		java.util.Arrays.fill(psramSelected, false);

		for (Mode mode: modes) {
			String modeName = mode.getInternalName();
			// The pattern allows exactly one character after the prefix, and that character is
			// used as a bank index. It must be a digit from 1 to 4, or parseInt or the array index
			// throws.
			if (modeName.matches("NorPsramClock.")) {
				int memoryNumber = Integer.parseInt(modeName.substring(modeName.length() - 1));
				psramClockSet[memoryNumber - 1] = true;
			} else if (modeName.matches("Psram.") || modeName.matches("MuxedPsram.")) {
				int memoryNumber = Integer.parseInt(modeName.substring(modeName.length() - 1));
				psramSelected[memoryNumber - 1] = true;
			}
		}
		
		for (int i = 0; i < 4; i++)
			if (psramClockSet[i] && psramSelected[i]) {
				// A missing parameter for any bank ends the whole check without a warning, and
				// messages already gathered for lower banks are dropped too.
				String burstRead = ip.getParameterValue("BurstAccessMode" + (i + 1), null);
				String burstWrite = ip.getParameterValue("WriteBurst" + (i + 1), null);

				// if one of these parameters could not be found, stop checking
				if (burstRead == null || burstWrite == null)
					return;

				// "FS*MC_" matches both the "FMC_" and "FSMC_" value prefixes. The warning is
				// raised only when neither read burst nor write burst is enabled.
				if (!burstRead.matches("FS*MC_BURST_ACCESS_MODE_ENABLE") &&
					!burstWrite.matches("FS*MC_WRITE_BURST_ENABLE")) {
					msg += "The PSRAM " + (i + 1) + " clock is selected but no burst mode is enabled.\n";
				}
			}
		if (!msg.isEmpty())
			addWarning(msg);
	}
	
	// if at least one NOR flash/PSRAM device uses the wait signal, check if the wait request signal
	// is taken into account when only one of the read/write burst modes is enabled
	private void checkWaitSignalUsed(Collection<Mode> modes) {
	  	String msg = "";
		boolean[] waitSelected = new boolean[4];
		java.util.Arrays.fill(waitSelected, false);

		for (Mode mode: modes) {
			String modeName = mode.getInternalName();
			if (modeName.matches("NorPsramWait.")) {
				int memoryNumber = Integer.parseInt(modeName.substring(modeName.length() - 1));
				waitSelected[memoryNumber - 1] = true;
			}
		}
		
		for (int i = 0; i < 4; i++) {
			if (waitSelected[i]) {
				String burstRead = ip.getParameterValue("BurstAccessMode" + (i + 1), null);
				String burstWrite = ip.getParameterValue("WriteBurst" + (i + 1), null);

				// if one of these parameters could not be found, stop checking
				if (burstRead == null || burstWrite == null)
					return;

				// This is an exclusive or. The wait check applies only when exactly one of read
				// burst and write burst is enabled.
				if (((!burstRead.matches("FS*MC_BURST_ACCESS_MODE_ENABLE") &&
					 burstWrite.matches("FS*MC_WRITE_BURST_ENABLE")) ||
					(burstRead.matches("FS*MC_BURST_ACCESS_MODE_ENABLE") &&
					 !burstWrite.matches("FS*MC_WRITE_BURST_ENABLE")))) {
					String asyncWait = ip.getParameterValue("AsynchronousWait" + (i + 1), null);
					String waitSignal = ip.getParameterValue("WaitSignal" + (i + 1), null);

					// if one of these parameters could not be found, stop checking
					if (asyncWait == null || waitSignal == null)
						return;

					if (!asyncWait.matches("FS*MC_ASYNCHRONOUS_WAIT_ENABLE") &&
						!waitSignal.matches("FS*MC_WAIT_SIGNAL_ENABLE")) {					
						msg += "The NOR/PSRAM " + (i + 1) + " wait signal is selected but neither asynchronous wait nor wait state insertion is enabled.\n";
					}
				}
			}
		}
		if (!msg.isEmpty())
			addWarning(msg);
	}
	
	// check if at least one NOR/PSRAM bank is in continuous clock mode (async-sync)
	private boolean continuousClockMode() {
	  	// This mode is only available for NOR/PSRAM
		boolean norPSramSelected = false;
		Collection<Mode> modes = ip.getModesSet();
		for (Mode mode: modes)
			if (mode.getInternalName().contains("NorPsramChipSelect")) {
				norPSramSelected = true;
				break;
			}
		if (!norPSramSelected)
			return false;

		List<String> continuousClockParams = Arrays.asList("ContinuousClock1",
			                             	 "ContinuousClock2",
			                             	 "ContinuousClock3",
			                             	 "ContinuousClock4");
		// getParameterValue is read only after getParameter has confirmed that the bank parameter
		// exists.
		for(String continuousClockParam : continuousClockParams)
			if (ip.getParameter(continuousClockParam) != null)
				if (ip.getParameterValue(continuousClockParam, null).matches("FS*MC_CONTINUOUS_CLOCK_SYNC_ASYNC"))
					return true;
		return false;
	}
	
	// if the given bank is mapped to NOR/PSRAM bank 1, also select the matching
	// NorPsramClock mode if it is enabled and not yet set
	private boolean setNSBank1ClockMode(int bankNumber) {
	  	String nsBank = "NSBank" + bankNumber;
		// find NSBank parameter (from 1 to 4)
		if (ip.getParameter(nsBank) != null &&
			ip.getParameterValue(nsBank, null).matches("FS*MC_NORSRAM_BANK1")) {
			Collection<Mode> modes = ip.getLeafModes();
			for (Mode mode: modes) {
				String norPsramName = "NorPsramClock" + bankNumber;
				// Only a clock mode that is enabled and not yet set is switched on. A mode that is
				// already set is left alone and gets no warning.
				if (mode.getInternalName().equals(norPsramName) && mode.isEnabled() && !mode.isSet()) {
					mode.setMode();
					addWarning("The NOR/PSRAM " + bankNumber + " \"Clock\" mode has been set because continuous clock mode has been selected.");
					break;
				}
			}
			// This returns true whenever the bank is mapped to NOR/PSRAM bank 1, even if no clock
			// mode was set. That is what stops the search in the overload below.
			return true;
		}
		return false;
	}
	
	// try each bank in turn until one mapped to NOR/PSRAM bank 1 is found
	private boolean setNSBank1ClockMode() {
		// Banks are tried in order 1 to 4, and only the first one mapped to NOR/PSRAM bank 1 is
		// handled.
		boolean done = setNSBank1ClockMode(1);
		if (!done)
			done = setNSBank1ClockMode(2);
		if (!done)
			done = setNSBank1ClockMode(3);
		if (!done)
			done = setNSBank1ClockMode(4);
		return done;
	}
	
	// check if a SDRAM memory is used
	private boolean isSdramUsed(int memoryNumber) {
		Collection<Mode> modes = ip.getModesSet();
		for (Mode otherMode: modes) {
			// For memoryNumber 2 this matches "SdramChipSelect1_2" and "SdramChipSelect2_2".
			String regExpBanks = "SdramChipSelect[1-2]_" + memoryNumber;
			if (otherMode.getInternalName().matches(regExpBanks))
				return true;
		}
		return false;
	}

	// check if 2 SDRAM in different banks are used
	private boolean twoSDRAMsUsed() {
	  	int memCtr = 0;
		Collection<Mode> modes = ip.getModesSet();
		for (Mode otherMode: modes) {
			String regExpBanks = "SdramChipSelect[1-2]_.";
			// This counts set modes, not distinct memories. The result is true only for exactly
			// two matches, so three matching modes give false.
			if (otherMode.getInternalName().matches(regExpBanks)) {
				memCtr++;
			}
		}
		return (memCtr == 2);
	}

	// check if the Write Recover Time is OK for a given SDRAM memory
	private boolean isSdramWriteRecoveryTimeOk(int memoryNumber) {
	  	return isSdramWriteRecoveryTimeOk(Integer.toString(memoryNumber));
	}

	private boolean isSdramWriteRecoveryTimeOk(String memoryNumber) {
	  	String WriteRecoveryTimeStr = ip.getParameterValue("WriteRecoveryTime" + memoryNumber, null);
		return isSdramWriteRecoveryTimeOk(WriteRecoveryTimeStr, memoryNumber);
	}

	// check if the Write Recover Time is OK for a given SDRAM memory
	// with a given memory number and a given write recovery time
	private boolean isSdramWriteRecoveryTimeOk(String WriteRecoveryTimeStr, String memoryNumber) {
		// if an exception is encountered, the WriteRecoveryTime is considered OK
	  	try {
			// A missing value gives Integer.parseInt(null), which throws NumberFormatException.
			// The catch below then reports the timing as OK.
			int TWR = Integer.parseInt(WriteRecoveryTimeStr);
			
			int TRAS = Integer.parseInt(ip.getParameterValue("SelfRefreshTime" + memoryNumber, null));
			int TRCD = Integer.parseInt(ip.getParameterValue("RCDDelay" + memoryNumber, null));
			// Worked example: with SelfRefreshTime 6 and RCDDelay 2, WriteRecoveryTime must be at
			// least 4. With RowCycleDelay 8, RCDDelay 2 and RPDelay 2, the second rule also needs
			// at least 4.
			if (TWR < TRAS - TRCD)
				return false;
			
			int TRC = Integer.parseInt(ip.getParameterCalculatedValue("RowCycleDelay" + memoryNumber, null));
			int TRP = Integer.parseInt(ip.getParameterCalculatedValue("RPDelay" + memoryNumber, null));
			if (TWR < TRC - TRCD - TRP)
				return false;
			
			// if we reach this part, no problem was found, return true
			return true;

		} catch (Exception e) {
			// value not defined: considered OK
			return true;
		}
	}

	// inform the user that he must set correctly the Write Recovery Time
	static String wrtConstraints = " must satisfy the following constraints:\n"
		+ "WriteRecoveryTime >= SelfRefreshTime - RowToColumnDelay,\n"
		+ "WriteRecoveryTime >= RowCycleDelay - RowToColumnDelay - RowPrechargeDelay.";
	// message to indicate a missing constraint on the Write Recovery Time for a single memory
	static String wrtWarning = "WriteRecoveryTime" + wrtConstraints;
	// message to indicate a missing constraint on the Write Recovery Time for two memories
	static String wrtOtherMemoryWarning = "The Write Recovery Time must be the same in the other SDRAM memory where it"
		+ wrtConstraints;
	
	// check if the Write Recovery Time for a given SDRAM memory is OK.
	// If it is not, raise a warning 
	private void checkSdramWriteRecoveryTime() {
	  	// Only SDRAM memories 1 and 2 are checked, and only those that have a chip-select mode
	  	// set.
	  	for (int memNum = 1; memNum <= 2; memNum++) {
			if (isSdramUsed(memNum)) {
				if (!isSdramWriteRecoveryTimeOk(memNum))
					addWarning("SDRAM" + memNum + " " + wrtWarning);
			}
		}
	}

	// check the configuration and display the resulting warnings
	public void applyParameterModifications(Component parentComponent) {
		// The three checks add their messages first. displayWarning then shows them all in one
		// popup and clears them.
		Collection<Mode> modes = ip.getModesSet();

		// check if some PSRAM is used and the corresponding clock used
		checkPsramClockUsed(modes);
		// check if some wait signal is used
		checkWaitSignalUsed(modes);
		// check the Write Recovery Time of the used SDRAM memories
		checkSdramWriteRecoveryTime();
		
		// display warning popup
		displayWarning(parentComponent);
	}
	
	// set the other continuous clock parameters of the four banks with the current value
	private void setOtherContinuousClockParameters(Parameter param) {
		String parmValue = param.getCurrentValue();
		List<String> continuousClockParams = Arrays.asList("ContinuousClock1",
                                                 "ContinuousClock2",
                                                 "ContinuousClock3",
                                                 "ContinuousClock4");
		for(String continuousClockParam : continuousClockParams)
			if (!continuousClockParam.equals(param.getName()) && ip.getParameter(continuousClockParam) != null) {
				ip.setParameterDisplayValue(continuousClockParam, parmValue);
				Parameter otherParam = this.getParameter(continuousClockParam);
				if (otherParam != null)
					otherParam.setChanged(true);
			}
	}

	// set the other clock division parameters of the four banks with the current value
	private void setOtherClockDivisionParameters(String paramName, String paramValue,
		String paramValueStr, String divWarning) {
		List<String> clkDivPeriodsParm = Arrays.asList("CLKDivision1",
                                                 	   "CLKDivision2",
                                                 	   "CLKDivision3",
                                                 	   "CLKDivision4");
		boolean addDivWarning = false;
		for(String clkDivPeriodParm : clkDivPeriodsParm)
			if (!clkDivPeriodParm.equals(paramName) && ip.getParameter(clkDivPeriodParm) != null) {
				String parmValueOld = ip.getParameterCalculatedValue(clkDivPeriodParm, null);
				// Only a value that really differs in another bank causes the divider warning. The
				// compared value is the calculated one, while the written value is paramValueStr.
				if (!parmValueOld.equals(paramValue))
					addDivWarning = true;
				ip.setParameterDisplayValue(clkDivPeriodParm, paramValueStr);
				Parameter otherParam = this.getParameter(clkDivPeriodParm);
				if (otherParam != null)
					otherParam.setChanged(true);
			}
		// warn only if the value of another bank was actually different
		if (addDivWarning) {
			addWarning(divWarning);
		}
	}

	// set the other clock division parameters of the four banks with the current value
	private void setOtherClockDivisionParameters(int bankNumber, String divWarning) {
	  	String paramName = "CLKDivision" + bankNumber;
		String paramValue = ip.getParameterValue(paramName, null);
		// Here the same value serves both for comparing and for writing.
		setOtherClockDivisionParameters(paramName, paramValue, paramValue, divWarning);
	}

	// set the other clock division parameters of the four banks with the current value
	private void setOtherClockDivisionParameters(Parameter param, String divWarning) {
		setOtherClockDivisionParameters(param.getName(), param.getCurrentValue(),
			param.getCurrentValueString(), divWarning);
	}

	// set the other write FIFO parameters of the four banks with the current value
	private void setOtherWriteFifoParameters(Parameter param) {
	  	String writeFifoWarning = "The write FIFO enable/disable feature applies to all NOR/PSRAM banks.";
		List<String> writeFifoParams = Arrays.asList("WriteFifo1",
                                                 	   "WriteFifo2",
                                                 	   "WriteFifo3",
                                                 	   "WriteFifo4");
		boolean addWriteFifoWarning = false;
		for(String writeFifoParam : writeFifoParams)
			if (!writeFifoParam.equals(param.getName()) && ip.getParameter(writeFifoParam) != null) {
				ip.setParameterDisplayValue(writeFifoParam, param.getCurrentValue());
				// The warning is added as soon as any other bank parameter exists, even when its
				// value already matched.
				addWriteFifoWarning = true;
			}
		if (addWriteFifoWarning) {
			addWarning(writeFifoWarning);
		}
	}

	// set the other maximum Chip Select pulse time parameters
	private void setOtherMaxChipSelectPulseTimeParameters(Parameter param, String chipSelectCounterWarning) {
	  	String parmValue = param.getCurrentValue();
		List<String> csTimeParm = Arrays.asList("MaxChipSelectPulseTime1",
                                                "MaxChipSelectPulseTime2",
                                                "MaxChipSelectPulseTime3",
                                                "MaxChipSelectPulseTime4");
		boolean addChipSelectCounterWarning = false;
		for(String csTimeParam : csTimeParm)
			if (!csTimeParam.equals(param.getName()) && ip.getParameter(csTimeParam) != null) {
				RefParameter csTimeRefparam = ip.getParameter(csTimeParam);
				String parmValueOld = ip.getParameterDisplayValue(csTimeRefparam);
				ip.setParameterDisplayValue(csTimeParam, parmValue);
				// Display values are compared, so a differing value in any other bank triggers the
				// shared-counter warning.
				if (!parmValue.equals(parmValueOld)) {
					addChipSelectCounterWarning = true;
				}
				Parameter otherParam = this.getParameter(csTimeParam);
				if (otherParam != null)
					otherParam.setChanged(true);
			}
		if (addChipSelectCounterWarning) {
			addWarning(chipSelectCounterWarning);
		}
	}

	// set the maximum Chip Select pulse time parameter
	private void setMaxChipSelectPulseTimeParameter(String number, String chipSelectCounterWarning) {
		List<String> csTimeParm = Arrays.asList("MaxChipSelectPulseTime1",
                                                "MaxChipSelectPulseTime2",
                                                "MaxChipSelectPulseTime3",
                                                "MaxChipSelectPulseTime4");
		boolean addChipSelectCounterWarning = false;
		// look in other banks for one that is enabled
		for(String csTimeParam : csTimeParm) {
			// there is no need to set the parameter with the same number
			if (csTimeParam.endsWith(number))
				continue;
			RefParameter csTimeRefparam = ip.getParameter(csTimeParam);
			// the parameter may not exist
			if (csTimeRefparam == null)
				continue;
			String currentParamNumber = lastChar(csTimeParam);
			RefParameter csTimeEnableRefparam = ip.getParameter("MaxChipSelectPulse" + currentParamNumber);
			if (csTimeEnableRefparam == null)
				continue;
			String csTimeEnableValue = ip.getParameterDisplayValue(csTimeEnableRefparam);
			if (!csTimeEnableValue.equals("ENABLE"))
				continue;
			String csTimeValue = ip.getParameterDisplayValue(csTimeRefparam);
			ip.setParameterDisplayValue("MaxChipSelectPulseTime" + number, csTimeValue);
			addChipSelectCounterWarning = true;
			// stop only once the parameter could be marked as changed
			Parameter param = this.getParameter("MaxChipSelectPulseTime" + number);
			// The loop stops only when the target parameter is found in the last-values list.
			// Otherwise a later enabled bank's value may overwrite the one just copied.
			if (param != null) {
				param.setChanged(true);
				break;
			}
		}

		if (addChipSelectCounterWarning) {
			addWarning(chipSelectCounterWarning);
		}
	}

	private String getValue(String param, String comment) {
		RefParameter ref = ip.getParameter(param);
		if (ref == null)
			return null;
		for(RefParameter.ParamValue val : ref.getPossibleValues()) {
			// Returns the value whose comment equals the given text. It returns null if the
			// parameter is absent or no comment matches.
			if (val.getComment().equals(comment)) {
				return val.getValue();
			}
		}
		return null;
	}

	// set the bank mapped to NOR/PSRAM bank 1 in burst read mode
	private void setBurstAccessModeParameter() {
	  	String rdBurstWarning = "The NOR/PSRAM bank 1 is configured in burst read mode because continuous clock mode has been selected.";
		List<String> nsBankParams = Arrays.asList("NSBank1",
                                                  "NSBank2",
                                                  "NSBank3",
                                                  "NSBank4");
		List<String> burstAccesModeParams = Arrays.asList("BurstAccessMode1",
                                                		  "BurstAccessMode2",
                                                		  "BurstAccessMode3",
                                                		  "BurstAccessMode4");
		int num = 0;
		for(String nsBankParam : nsBankParams) {
			if (ip.getParameter(nsBankParam) != null &&
				ip.getParameterValue(nsBankParam, null).matches("FS*MC_NORSRAM_BANK1")) {
				// The list index num stays aligned with nsBankParams, so bank N maps to
				// BurstAccessModeN. The written value carries the IP name as its prefix.
				ip.setParameterDisplayValue(burstAccesModeParams.get(num), ip.getName() + "_BURST_ACCESS_MODE_ENABLE");
				addWarning(rdBurstWarning);
				break;
			}
			num++;
		}
	}

  	// Note that this has to be done for the only two SDRAM banks for which a same parameter is used.
	private void forceSameValueInTwoBanksIfUserOk(Parameter param,
                                                  String bankParam1,
                                                  String bankParam2,
												  String parmName) {
		String previousValue = param.getPreviousValue();
		String msg = "As two SDRAM devices are used, the " + parmName
			+ " value will be written to both FMC SDRAM timing registers.\n"
			+ "Note that this value must correspond to the slowest SDRAM device.\n"
			+ "Do you want to continue ?";

		// if two SDRAM memories are used (if not, there is no need to inform the user)
		if (twoSDRAMsUsed()) {
			// inform the user if the values are different
			String value1 = ip.getParameterCalculatedValue(bankParam1, null);
			String value2 = ip.getParameterCalculatedValue(bankParam2, null);
			if (!value2.equals(value1)) {
				// custom title, custom icon
				int ret = MxSystem.output().showDialog(
					msg,
					"Setting constrained parameter warning",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);
				// YES copies the new value into the other bank. Any other answer, including
				// closing the dialog, puts the edited parameter back to its previous value.
				if (ret == JOptionPane.YES_OPTION) {
					// use the new value for both parameters
					if (param.getName().matches(bankParam1)) {
						value2 = param.getCurrentValueString();
						ip.setParameterValue(bankParam2, value2);
					} else {
						value1 = param.getCurrentValueString();
						ip.setParameterValue(bankParam1, value1);
					}
				} else {
					// user does not want to continue: restore the previous value
					ip.setParameterValue(param.getName(), previousValue);
				}
			}
		}
	}
	
	// get the number of the other SDRAM memory
	private String otherSdramMemoryNumber(String memoryNumber) {
		// "1" and "2" swap. Any other text is returned unchanged.
		if (memoryNumber.equals("1") || memoryNumber.equals("2")) {
			if (memoryNumber.equals("1"))
				return "2";
			else
				return "1";
		} else
			return memoryNumber;
	}

	// get parameter in parameter last values array (for the last values)
	private Parameter getParameter(String parmName) {
		// Searches the last-values list kept by the base class and returns null when the name is
		// absent.
		for (Parameter param: this.ipLastParametersValues) {
			if (param.getName().equals(parmName))
				return param;
		}
		return null;
	}
	
	// get last character of a string
	private static String lastChar(String str) {
	  	// An empty string gives an empty result.
	  	String last = "";
		int len = str.length();
		if (len > 0) {
			last = str.substring(len - 1);
		}
		return last;
	}

	@Override
	public void setParameter(Parameter param) {
	  // The base class records the new value first. The bank copies below build on that new value.
	  super.setParameter(param);
	  
	  String parmValue = param.getCurrentValue();
	  String parmValueOld = param.getPreviousValue();
	  // The current textual value is compared with the previous value. When nothing changed, the
	  // method returns before any bank is copied or any warning is added.
	  String parmValueStr = param.getCurrentValueString();
	  // do not treat parameter if its value has not changed (textual value is compared)
	  if (parmValueStr.equals(parmValueOld))
		return;

	  String divWarning = "The clock divide ratio is the same in all NOR/PSRAM banks because continuous clock mode has been selected.";
	  // String.matches needs the whole name to match, so "MaxChipSelectPulse." matches
	  // "MaxChipSelectPulse1" but not "MaxChipSelectPulseTime1". The enable branch and the time
	  // branch below therefore never catch the same parameter.
	  String chipSelectCounterWarning = "The maximum Chip Select low pulse time is the same in all PSRAM banks because there is only one counter.";

	  // set same value if needed
	  if (param.getName().matches("ContinuousClock.")) {
		 // set other continuous clock parameters
		 setOtherContinuousClockParameters(param);
	     // if async-sync mode
		 if (parmValue.matches("FS*MC_CONTINUOUS_CLOCK_SYNC_ASYNC")) {
			// burst read must be set
			setBurstAccessModeParameter();
			// Burst read is forced first, then the clock mode, then the divider of the changed
			// bank is spread to the other banks.
			setNSBank1ClockMode();
			// the clock divider of the selected bank must be set in other banks
			int bankNumber = Integer.parseInt(param.getName().substring(param.getName().length() - 1));
			setOtherClockDivisionParameters(bankNumber, divWarning);
		 }
	  } else if (param.getName().matches("CLKDivision.") &&
                 ip.getParameter("ContinuousClock1") != null &&
                 continuousClockMode()) {
		 // if a clock divider has been set and a bank is already in async-sync mode,
		 // then the clock divider must be set in other banks
		 setOtherClockDivisionParameters(param, divWarning);
	  } else if (param.getName().matches("WriteFifo.")) {
		 // set other Write Fifo parameters
		 setOtherWriteFifoParameters(param);
	  } else if (param.getName().matches("MaxChipSelectPulse.") && (parmValue.equals("ENABLE"))) {
		 // the PSRAM time counter must be set
		 setMaxChipSelectPulseTimeParameter(lastChar(param.getName()), chipSelectCounterWarning);
      } else if (param.getName().matches("MaxChipSelectPulseTime.")) {
		 // same PSRAM time counter in all banks in case there are several PSRAMs
		 setOtherMaxChipSelectPulseTimeParameters(param, chipSelectCounterWarning);
	  } else {
	  // SDRAM parameters shared between both banks
        String clkPeriodOtherMemory = "The SDRAM clock period is the same for both SDRAM banks.";
        String rdPipeDelayOtherMemory = "The read pipe delay is the same for both SDRAM banks.";
        String rdBurstOtherMemory = "The burst read mode is the same for both SDRAM banks.";
        String rowCycleDelayOtherMemory = "The row cycle delay of the slowest SDRAM must be used.";
        String rowPrechargeDelayOtherMemory = "The row precharge delay of the slowest SDRAM must be used.";
	    // The display value is always copied to the other bank. The changed flag and the warning
	    // apply only when two SDRAMs are in use.
	    if (param.getName().matches("SDClockPeriod1")) {
		  // set other clock period parameters
		  ip.setParameterDisplayValue("SDClockPeriod2", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("SDClockPeriod2").setChanged(true);  
			  addWarning(clkPeriodOtherMemory);
		  }
	    } else if (param.getName().matches("SDClockPeriod2")) {
		  // set other clock period parameters
		  ip.setParameterDisplayValue("SDClockPeriod1", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("SDClockPeriod1").setChanged(true);  
			  addWarning(clkPeriodOtherMemory);
		  }
	    } else if (param.getName().matches("ReadBurst1")) {
		  // set other read burst mode parameters
		  ip.setParameterDisplayValue("ReadBurst2", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("ReadBurst2").setChanged(true);  
			  addWarning(rdBurstOtherMemory);
		  }
	    } else if (param.getName().matches("ReadBurst2")) {
		  // set other read burst mode parameters
		  ip.setParameterDisplayValue("ReadBurst1", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("ReadBurst1").setChanged(true);  
			  addWarning(rdBurstOtherMemory);
		  }
	    } else if (param.getName().matches("ReadPipeDelay1")) {
		  // set other read pipe delay parameters
		  ip.setParameterDisplayValue("ReadPipeDelay2", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("ReadPipeDelay2").setChanged(true);  
			  addWarning(rdPipeDelayOtherMemory);
		  }
	    } else if (param.getName().matches("ReadPipeDelay2")) {
		  // set other read pipe delay parameters
		  ip.setParameterDisplayValue("ReadPipeDelay1", parmValue);
		  if (twoSDRAMsUsed()) {
			  getParameter("ReadPipeDelay1").setChanged(true);  
			  addWarning(rdPipeDelayOtherMemory);
		  }
	    } else if (param.getName().matches("ExitSelfRefreshDelay.")) {
	      // force same value for same parameter in two banks?
		  forceSameValueInTwoBanksIfUserOk(param, "ExitSelfRefreshDelay1",
			"ExitSelfRefreshDelay2", "Exit Self-refresh Delay");
        } else if (param.getName().matches("RPDelay1")) {
		  // set other row precharge delay parameters
		  boolean twoSDRAMs = twoSDRAMsUsed();
		  // The two banks are compared before the copy on the following line. Once that line runs
		  // they would always be equal.
		  if (twoSDRAMs && !ip.getParameterCalculatedValue("RPDelay2", null).equals(ip.getParameterCalculatedValue("RPDelay1", null))) {
		      addWarning(rowPrechargeDelayOtherMemory);
		  }
		  ip.setParameterDisplayValue("RPDelay2", param.getCurrentValueString());
		  // shared parameter for both SDRAMs
		  if (twoSDRAMs) {
			  getParameter("RPDelay2").setChanged(true);  
		  }
        } else if (param.getName().matches("RPDelay2")) {
		  // set other row precharge delay parameters
		  boolean twoSDRAMs = twoSDRAMsUsed();
		  if (twoSDRAMs && !ip.getParameterCalculatedValue("RPDelay1", null).equals(ip.getParameterCalculatedValue("RPDelay2", null))) {
		      addWarning(rowPrechargeDelayOtherMemory);
		  }
		  ip.setParameterDisplayValue("RPDelay1", param.getCurrentValueString());
		  // shared parameter for both SDRAMs
		  if (twoSDRAMs) {
			  getParameter("RPDelay1").setChanged(true);  
		  }
        } else if (param.getName().matches("RowCycleDelay1")) {
		  // set other row cycle delay parameters
		  boolean twoSDRAMs = twoSDRAMsUsed();
		  if (twoSDRAMs && !ip.getParameterCalculatedValue("RowCycleDelay2", null).equals(ip.getParameterCalculatedValue("RowCycleDelay1", null))) {
		      addWarning(rowCycleDelayOtherMemory);
		  }
		  ip.setParameterDisplayValue("RowCycleDelay2", param.getCurrentValueString());
		  // shared parameter for both SDRAMs
		  if (twoSDRAMs) {
			  getParameter("RowCycleDelay2").setChanged(true);  
		  }
        } else if (param.getName().matches("RowCycleDelay2")) {
		  // set other row cycle delay parameters
		  boolean twoSDRAMs = twoSDRAMsUsed();
		  if (twoSDRAMs && !ip.getParameterCalculatedValue("RowCycleDelay1", null).equals(ip.getParameterCalculatedValue("RowCycleDelay2", null))) {
		      addWarning(rowCycleDelayOtherMemory);
		  }
		  ip.setParameterDisplayValue("RowCycleDelay1", param.getCurrentValueString());
		  // shared parameter for both SDRAMs
		  if (twoSDRAMs) {
			  getParameter("RowCycleDelay1").setChanged(true);  
		  }
        } else if (param.getName().matches("WriteRecoveryTime.")) {
		  // check the Write Recovery Time
		  String memnum = param.getName().substring(param.getName().length() - 1);
		  // The new value is first checked against this bank's own timings. If it fails, the
		  // previous display value is put back.
		  if (!isSdramWriteRecoveryTimeOk(memnum)) {
			  // inform user that the Write Recovery Time must be OK
			  // and return to the previous value.
			  ip.setParameterDisplayValue(param.getName(), parmValueOld);
			  addWarning(wrtWarning);
		  } else if (twoSDRAMsUsed()) {
			  // if two SDRAM memories are used (if not, there is no need to check),
			  // check if the Write Recover Time is OK for the other memory
			  // (a same value is used for both memories)
			  if (!isSdramWriteRecoveryTimeOk(parmValue, otherSdramMemoryNumber(memnum))) {
				  // Both banks share one value, so it must also satisfy the other SDRAM's timings.
				  // The user is asked to apply it to both only after that check passes.
				  ip.setParameterDisplayValue(param.getName(), parmValueOld);
				  addWarning(wrtOtherMemoryWarning);
			  } else {
				  forceSameValueInTwoBanksIfUserOk(param, "WriteRecoveryTime1",
					"WriteRecoveryTime2", "Recovery Delay");
			  }
		  }
        }
	  }
    }

	// get the clock division value used by other NOR/PSRAM banks which are in async-sync mode
	private String getClockDividerCommonValue(int bankNumber) {
	  	String parmValue = "";
		// Banks are scanned from 1 to 4, skipping the given bank. The divider of the first one in
		// async-sync mode is used, or "" if there is none.
		for (int bankNumber1 = 1; bankNumber1 <= 4; bankNumber1++)
			if (bankNumber1 != bankNumber) {
				if (ip.getParameter("ContinuousClock" + bankNumber1) == null ||
					!ip.getParameterValue("ContinuousClock" + bankNumber1, null).matches("FS*MC_CONTINUOUS_CLOCK_SYNC_ASYNC"))
					continue;
				parmValue = ip.getParameterValue("CLKDivision" + bankNumber1, null);
				break;
			}
		return parmValue;
	}

	// check if interrupt support is required
	private boolean interruptSupportNeeded(Collection<Mode> modes) {
		for (Mode mode: modes) {
			Mode parentMode = mode.getParentMode();
			if (parentMode == null)
				continue;
			String parentModeName = parentMode.getInternalName();
			// Interrupt support depends on the parent mode name, so any set child of these groups
			// turns it on.
			if (parentModeName.matches("NandDataAddressMux.") ||
				parentModeName.matches("CfData") ||
				parentModeName.matches("SdData.")) {
				return true;
			}
		}
		return false;
	}

	// update the model interrupt supported parameter and list of memories with interrupt
	public void updateInterruptSupported() {
	  	// get list of modes set
		Collection<Mode> modes = ip.getModesSet();
		boolean interruptSupported = interruptSupportNeeded(modes);

		// set interrupt supported parameter
		ip.setInterruptSupported(interruptSupported);

		// update list of memories with interrupt if any
		List<String> memories = listOfMemoriesWithInterrupt(modes);
		// The interrupt flag and the memory list are derived from the same mode collection, so
		// they stay consistent.
		ip.setListOfMemoriesWithInterrupt(memories);
	}

	// get list of memories with interrupt
	private List<String> listOfMemoriesWithInterrupt(Collection<Mode> modes) {
	  	List<String> memories = new ArrayList<String>();
		// One entry is added per matching child mode, so the same memory can appear more than
		// once.
		for (Mode mode: modes) {
			Mode parentMode = mode.getParentMode();
			if (parentMode == null)
				continue;
			String parentModeName = parentMode.getInternalName();
			if (parentModeName.matches("NandDataAddressMux.")) {
				String memoryNumber = parentModeName.substring(parentModeName.length() - 1);
				memories.add("NAND" + memoryNumber);
			} else if (parentModeName.matches("CfData")) {
				memories.add("PCCARD");
			} else if (parentModeName.matches("SdData.")) {
				String memoryNumber = parentModeName.substring(parentModeName.length() - 1);
				memories.add("SDRAM" + memoryNumber);
			}
		}
		return memories;
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		Object obj;
		String periphName = "";
		obj=evt.getNewValue();
		// Events with a null new value are ignored.
		if(obj != null) {
			switch (evt.getPropertyName()) {
				case "EventMxSystemChangeProject":
					updateInterruptSupported();
					break;
				case "EventMcuChangeMode":
					{
						if(obj instanceof Mode) {
							Mode mode = (Mode) obj;
							String modeName = mode.getInternalName();
							periphName = mode.getIPInstance();
							// Only events for this IP instance are handled.
							if(ip.getInstanceName().compareTo(periphName) == 0) {
								if (modeName.matches("NorPsramClock.")) {
									// This runs after the clock mode is set. The bank takes the
									// divider of a bank already in async-sync mode and is itself
									// switched to async-sync.
									if (mode.isSet() && continuousClockMode()) {
										// if continuous clock mode (async-sync), use the divider
										// of another bank already in async-sync, if any
										int memoryNumber = Integer.parseInt(modeName.substring(modeName.length() - 1));
										String value = getClockDividerCommonValue(memoryNumber);
										if (!value.isEmpty())
											ip.setParameterDisplayValue("CLKDivision" + memoryNumber, value);
										ip.setParameterDisplayValue("ContinuousClock" + memoryNumber, ip.getName() + "_CONTINUOUS_CLOCK_SYNC_ASYNC");
									}
								} else {
									updateInterruptSupported();
								}
							}
						}
						break;
					}
				case "EventMcuChangePin":
					if(obj instanceof SharedSignal) {
						SharedSignal sharedSignal = (SharedSignal) obj;
						periphName = sharedSignal.getIpName();
					} else if(obj instanceof Signal) {
						Signal signal = (Signal) obj;
						periphName = signal.getIpName();
					} 
					// When the object is neither kind of signal, periphName stays "" and the event
					// is ignored unless the instance name is empty.
					if (ip.getInstanceName().compareTo(periphName) == 0)
						updateInterruptSupported();
					break;
				default: break;

			}
		}
	}

}
