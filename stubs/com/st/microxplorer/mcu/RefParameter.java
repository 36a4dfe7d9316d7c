// Stand-in of the STM32CubeMX host class RefParameter: the reference of an IP parameter.
package com.st.microxplorer.mcu;

import java.util.ArrayList;
import java.util.List;

public class RefParameter {
	private String name;
	private List<ParamValue> possibleValues = new ArrayList<ParamValue>();

	public RefParameter(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<ParamValue> getPossibleValues() {
		return possibleValues;
	}

	// a possible value of the parameter, with its comment
	public static class ParamValue {
		private String value;
		private String comment;

		public ParamValue(String value, String comment) {
			this.value = value;
			this.comment = comment;
		}

		public String getValue() {
			return value;
		}

		public String getComment() {
			return comment;
		}
	}
}
