package com.wibu.cm;

/**
 * Stand-in for the CodeMeter runtime's licence control (not part of the product): it controls no
 * licence and always fails.
 */
public class CodeMeterAct {

	public boolean cmActLicenseControl(long hcmse, long ctrl, byte[] data) {
		return false;
	}
}
