// Stand-in of the STM32CubeMX host class ParamManager: the generic parameter manager of an IP,
// which the parameter table calls on each edit.
package com.st.microxplorer.plugins.ipmanager.generictreatment.model;

import com.st.microxplorer.mcu.IP;
import com.st.microxplorer.mcu.RefParameter;

import java.util.ArrayList;
import java.util.List;

public class ParamManager {
	private IP ip;

	// one parameter per IP parameter, with its last value
	protected List<Parameter> ipLastParametersValues = new ArrayList<Parameter>();

	public ParamManager(IP ip) {
		this.ip = ip;
		for (RefParameter ref: ip.getParameters())
			ipLastParametersValues.add(new Parameter(ref.getName(), ip.getParameterValue(ref.getName(), null)));
	}

	public List<Parameter> getParameters() {
		return ipLastParametersValues;
	}

	// write the edited value into the IP
	public void setParameter(Parameter param) {
		ip.setParameterValue(param.getName(), param.getCurrentValueString());
	}
}
