/*
 * These tests check the behaviour of FmcParamManager on an FMC IP built by FmcExample. Each test
 * makes edits through FmcExample.edit, or sets modes whose setMode fires "EventMcuChangeMode" on
 * the MxSystem bus, and then reads back parameter values, mode states and the warning text. Two
 * pieces of state are shared across tests: the single static MxSystem bus and System.in, from
 * which showDialog reads the yes/no answers. For that reason the manager is taken off the bus
 * after each test, and the console input is restored.
 */
package com.st.microxplorer.plugins.ip.fmc.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.Mode;
import com.st.microxplorer.mcu.SharedSignal;
import com.st.microxplorer.mcu.Signal;
import com.st.microxplorer.mxsystem.MxSystem;
import com.st.microxplorer.plugins.ip.fmc.FmcExample;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// the jobs of FmcParamManager, joined to the stand-in host as the example joins it
public class FmcParamManagerTest {
	/**
	 * In these tests, this value puts a bank into continuous clock mode, and the tests expect it
	 * to spread to all four banks.
	 */
	private static final String SYNC_ASYNC = "FMC_CONTINUOUS_CLOCK_SYNC_ASYNC";
	/**
	 * Kept so that tearDown can restore the console after answer has replaced it; otherwise later
	 * dialogs would read from a used-up byte stream.
	 */
	private final InputStream stdin = System.in;
	private IP ip;
	private FmcParamManager manager;

	@Before
	public void setUp() {
		ip = FmcExample.createFmc();
		manager = new FmcParamManager(ip);
	}

	@After
	public void tearDown() {
		// MxSystem is one static instance, so a manager left registered would still react to the
		// mode and pin events of later tests.
		MxSystem.getMxSystem().removePropertyChangeListener(manager);
		System.setIn(stdin);
	}

	private void edit(String parmName, String value) {
		FmcExample.edit(manager, ip, parmName, value);
	}

	private String value(String parmName) {
		// With a null default, a parameter the IP lacks reads as null, so an assertEquals against
		// a string fails instead of passing.
		return ip.getParameterValue(parmName, null);
	}

	private Mode mode(String modeName) {
		return FmcExample.findMode(ip, modeName);
	}

	// set a mode while the manager does not listen, so that only a later event tells it
	private void setModeUnheard(String modeName) {
		MxSystem.getMxSystem().removePropertyChangeListener(manager);
		// PropertyChangeSupport fires the event synchronously inside setMode, so the manager must
		// be off the bus for the whole call.
		mode(modeName).setMode();
		MxSystem.getMxSystem().addPropertyChangeListener(manager);
	}

	// answer the next console question
	private void answer(String line) {
		// showDialog reads up to the newline, so the trailing newline ends the answer: "y" gives
		// YES_OPTION, any other line gives NO_OPTION, and no input at all gives CLOSED_OPTION.
		System.setIn(new ByteArrayInputStream((line + "\n").getBytes()));
	}

	@Test
	public void continuousClockGoesToAllBanksAndSetsBank1InBurstClockMode() {
		// Bank numbers are swapped here: index 2 holds FMC_NORSRAM_BANK1, and the assertions
		// expect burst mode and the clock mode on index 2 while the warning still speaks of bank
		// 1.
		ip.setParameterValue("NSBank1", "FMC_NORSRAM_BANK2");
		ip.setParameterValue("NSBank2", "FMC_NORSRAM_BANK1");
		// Only bank 3 has divider 5; after the edit on ContinuousClock3, all four dividers read 5,
		// so the divider of the edited bank is the one copied.
		ip.setParameterValue("CLKDivision3", "5");
		mode("NorPsramChipSelect1").setMode();
		edit("ContinuousClock3", SYNC_ASYNC);
		for (int n = 1; n <= 4; n++) {
			assertEquals(SYNC_ASYNC, value("ContinuousClock" + n));
			assertEquals("5", value("CLKDivision" + n));
		}
		assertEquals("FMC_BURST_ACCESS_MODE_ENABLE", value("BurstAccessMode2"));
		assertEquals("FMC_BURST_ACCESS_MODE_DISABLE", value("BurstAccessMode1"));
		assertTrue(mode("NorPsramClock2").isSet());
		assertFalse(mode("NorPsramClock1").isSet());
		// The warnings are joined by single newlines, in the order the manager raised them.
		assertEquals("The NOR/PSRAM bank 1 is configured in burst read mode because continuous clock mode has been selected.\n"
			+ "The NOR/PSRAM 2 \"Clock\" mode has been set because continuous clock mode has been selected.\n"
			+ "The clock divide ratio is the same in all NOR/PSRAM banks because continuous clock mode has been selected.",
			manager.getWarning());
	}

	@Test
	public void clockDividerGoesToAllBanksInContinuousClockMode() {
		mode("NorPsramChipSelect1").setMode();
		edit("CLKDivision2", "3");
		// Outside continuous clock mode, a divider edit stays on its own bank, so bank 1 keeps its
		// 2.
		assertEquals("2", value("CLKDivision1"));
		// Written straight into the IP without an edit, yet the next divider edit spreads, so the
		// continuous clock state is read from the IP when the edit happens.
		ip.setParameterValue("ContinuousClock4", SYNC_ASYNC);
		edit("CLKDivision2", "4");
		for (int n = 1; n <= 4; n++)
			assertEquals("4", value("CLKDivision" + n));
		assertTrue(manager.getWarning().startsWith("The clock divide ratio is the same"));
		manager.setWarning("");
		ip.setParameterValue("CLKDivision1", "6");
		// The other banks already hold 4, so nothing else changes and no warning is expected.
		edit("CLKDivision1", "4");
		assertEquals("", manager.getWarning());
	}

	@Test
	public void writeFifoGoesToAllBanks() {
		edit("WriteFifo3", "FMC_WRITE_FIFO_DISABLE");
		for (int n = 1; n <= 4; n++)
			assertEquals("FMC_WRITE_FIFO_DISABLE", value("WriteFifo" + n));
		assertEquals("The write FIFO enable/disable feature applies to all NOR/PSRAM banks.", manager.getWarning());
	}

	@Test
	public void chipSelectPulseTimeIsSharedByAllBanks() {
		ip.setParameterValue("MaxChipSelectPulse3", "ENABLE");
		ip.setParameterValue("MaxChipSelectPulseTime3", "7");
		// Bank 1 takes the time 7 of bank 3, which is already enabled, while the disabled bank 2
		// keeps its 1.
		edit("MaxChipSelectPulse1", "ENABLE");
		assertEquals("7", value("MaxChipSelectPulseTime1"));
		assertEquals("1", value("MaxChipSelectPulseTime2"));
		// An edit of the time itself reaches every bank, whether or not its pulse is enabled.
		edit("MaxChipSelectPulseTime2", "9");
		for (int n = 1; n <= 4; n++)
			assertEquals("9", value("MaxChipSelectPulseTime" + n));
		assertEquals("The maximum Chip Select low pulse time is the same in all PSRAM banks because there is only one counter.",
			manager.getWarning());
	}

	@Test
	public void sharedSdramTimingsGoToTheOtherBank() {
		String[] names = {"SDClockPeriod", "ReadBurst", "ReadPipeDelay", "RPDelay", "RowCycleDelay"};
		mode("SdramChipSelect1_1").setMode();
		for (String name: names) {
			edit(name + "1", "9");
			assertEquals("9", value(name + "2"));
		}
		// While only SDRAM 1 is in use, the copies give no warning; after SDRAM 2 is set, each
		// copy adds one line, in the order of the edits.
		assertEquals("", manager.getWarning());
		mode("SdramChipSelect2_2").setMode();
		for (String name: names) {
			edit(name + "2", "5");
			assertEquals("5", value(name + "1"));
		}
		assertEquals(Arrays.asList("The SDRAM clock period is the same for both SDRAM banks.",
			"The burst read mode is the same for both SDRAM banks.",
			"The read pipe delay is the same for both SDRAM banks.",
			"The row precharge delay of the slowest SDRAM must be used.",
			"The row cycle delay of the slowest SDRAM must be used."), Arrays.asList(manager.getWarning().split("\n")));
	}

	@Test
	public void constrainedSdramTimingIsForcedOnBothBanksOnlyIfTheUserAgrees() {
		mode("SdramChipSelect1_1").setMode();
		mode("SdramChipSelect2_2").setMode();
		// The answer must be queued before the edit, because the question is asked during the
		// edit.
		answer("y");
		edit("ExitSelfRefreshDelay1", "9");
		assertEquals("9", value("ExitSelfRefreshDelay2"));
		answer("n");
		edit("ExitSelfRefreshDelay2", "4");
		// After "n", the edit itself is undone as well, not only the copy to the other bank.
		assertEquals("9", value("ExitSelfRefreshDelay2"));
		assertEquals("9", value("ExitSelfRefreshDelay1"));
		assertEquals("", manager.getWarning());
	}

	@Test
	public void writeRecoveryTimeBreakingItsConstraintsIsPutBack() {
		edit("WriteRecoveryTime1", "1");
		// A value of 1 is put back to 2, with wrtWarning.
		assertEquals("2", value("WriteRecoveryTime1"));
		assertEquals(FmcParamManager.wrtWarning, manager.getWarning());
		manager.setWarning("");
		mode("SdramChipSelect1_1").setMode();
		mode("SdramChipSelect2_2").setMode();
		ip.setParameterValue("SelfRefreshTime2", "6");
		// With SelfRefreshTime2 at 6 and both SDRAMs in use, 3 is also put back, this time with
		// wrtOtherMemoryWarning.
		edit("WriteRecoveryTime1", "3");
		assertEquals("2", value("WriteRecoveryTime1"));
		assertEquals(FmcParamManager.wrtOtherMemoryWarning, manager.getWarning());
		answer("y");
		edit("WriteRecoveryTime1", "4");
		assertEquals("4", value("WriteRecoveryTime2"));
	}

	@Test
	public void okChecksTheConfigurationOnce() {
		for (String modeName: new String[] {"Psram1", "NorPsramClock1", "NorPsramWait2", "SdramChipSelect1_1"})
			mode(modeName).setMode();
		ip.setParameterValue("BurstAccessMode2", "FMC_BURST_ACCESS_MODE_ENABLE");
		ip.setParameterValue("WriteRecoveryTime1", "1");
		// Sections are separated by a blank line, and the write recovery one is prefixed "SDRAM1
		// ".
		manager.applyParameterModifications(null);
		String warning = "The PSRAM 1 clock is selected but no burst mode is enabled.\n\n"
			+ "The NOR/PSRAM 2 wait signal is selected but neither asynchronous wait nor wait state insertion is enabled.\n\n"
			+ "SDRAM1 " + FmcParamManager.wrtWarning;
		assertEquals(warning, manager.getWarning());
		manager.applyParameterModifications(null);
		// A second call gives the same text, so warnings do not build up from one check to the
		// next.
		assertEquals(warning, manager.getWarning());
	}

	@Test
	public void interruptSupportFollowsProjectModeAndPinEventsOfThisInstance() {
		MxSystem mxSystem = MxSystem.getMxSystem();
		setModeUnheard("SdData16b2");
		// The project change event makes the manager read the modes set so far, which here means
		// SDRAM2 only.
		mxSystem.firePropertyChange("EventMxSystemChangeProject", null, ip);
		assertTrue(ip.isInterruptSupported());
		assertEquals(Arrays.asList("SDRAM2"), ip.getListOfMemoriesWithInterrupt());
		mode("NandData8b1").setMode();
		// Setting a NAND mode while listening adds NAND1 at once.
		assertEquals(Arrays.asList("SDRAM2", "NAND1"), ip.getListOfMemoriesWithInterrupt());
		setModeUnheard("CfData16b");
		mxSystem.firePropertyChange("EventMcuChangePin", null, new Signal("FMC2"));
		new Mode("SdData16b1", "FMC2", new Mode("SdData1", "FMC2", null)).setMode();
		// A pin event and a mode of instance FMC2 leave the list of instance FMC unchanged, even
		// though CfData16b is already set.
		assertEquals(Arrays.asList("SDRAM2", "NAND1"), ip.getListOfMemoriesWithInterrupt());
		mxSystem.firePropertyChange("EventMcuChangePin", null, new SharedSignal("FMC"));
		// A shared signal named FMC counts as this instance's event and brings in PCCARD.
		assertEquals(Arrays.asList("SDRAM2", "NAND1", "PCCARD"), ip.getListOfMemoriesWithInterrupt());
		setModeUnheard("SdData16b1");
		mxSystem.firePropertyChange("EventMcuChangePin", null, new Signal("FMC"));
		// SDRAM1 comes first rather than last, so the list is rebuilt in a fixed memory order
		// instead of appended to.
		assertEquals(Arrays.asList("SDRAM1", "SDRAM2", "NAND1", "PCCARD"), ip.getListOfMemoriesWithInterrupt());
	}

	@Test
	public void clockModeSetInContinuousClockTakesTheCommonDivider() {
		ip.setParameterValue("ContinuousClock2", SYNC_ASYNC);
		ip.setParameterValue("CLKDivision2", "3");
		// no NOR/PSRAM is used yet: not in continuous clock mode
		mode("NorPsramClock3").setMode();
		// The divider stays 2, although bank 2 holds 3 in continuous clock mode.
		assertEquals("2", value("CLKDivision3"));
		mode("NorPsramChipSelect1").setMode();
		mode("NorPsramClock4").setMode();
		// Once a NOR/PSRAM chip select is in use, the new clock bank takes divider 3 and the
		// continuous clock value of bank 2.
		assertEquals("3", value("CLKDivision4"));
		assertEquals(SYNC_ASYNC, value("ContinuousClock4"));
		// a bank without the continuous clock parameter is passed over
		MxSystem.getMxSystem().removePropertyChangeListener(manager);
		ip = new IP("FMC", "FMC");
		ip.addParameter("CLKDivision1", "2");
		ip.addParameter("ContinuousClock3", SYNC_ASYNC);
		ip.addParameter("CLKDivision3", "3");
		manager = new FmcParamManager(ip);
		for (String modeName: new String[] {"NorPsramChipSelect1", "NorPsramClock1"}) {
			Mode mode = new Mode(modeName, "FMC", null);
			ip.addMode(mode);
			mode.setMode();
		}
		assertEquals("3", value("CLKDivision1"));
	}

	@Test
	public void pathsThatStopWithoutChange() {
		// an edit that does not change the value does nothing
		ip.setParameterValue("WriteFifo1", "FMC_WRITE_FIFO_DISABLE");
		edit("WriteFifo1", "FMC_WRITE_FIFO_DISABLE");
		// The unchanged edit does not spread, so bank 2 keeps its enabled FIFO.
		assertEquals("FMC_WRITE_FIFO_ENABLE", value("WriteFifo2"));
		// a non-numeric write recovery time counts as OK
		mode("SdramChipSelect1_1").setMode();
		edit("WriteRecoveryTime1", "x");
		manager.applyParameterModifications(null);
		assertEquals("x", value("WriteRecoveryTime1"));
		assertEquals("", manager.getWarning());
		// missing burst parameters stop the PSRAM check without a warning
		IP bare = new IP("FMC", "FMC");
		for (String modeName: new String[] {"Psram1", "NorPsramClock1"}) {
			Mode mode = new Mode(modeName, "FMC", null);
			bare.addMode(mode);
			mode.setMode();
		}
		FmcParamManager bareManager = new FmcParamManager(bare);
		// This manager is only called directly, and tearDown removes only the main manager.
		MxSystem.getMxSystem().removePropertyChangeListener(bareManager);
		bareManager.applyParameterModifications(null);
		assertEquals("", bareManager.getWarning());
	}
}
