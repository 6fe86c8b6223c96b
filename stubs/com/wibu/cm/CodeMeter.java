package com.wibu.cm;

/**
 * Stand-in for the CodeMeter runtime's Java API (not part of the product): a licence server that
 * always refuses. It has only the members CMReg calls; cmAccess never hands out an access handle.
 */
public class CodeMeter {

	/** Refusal code of this stand-in (not 126, which CMReg retries). */
	private static final int REFUSED = 200;

	public static class CMACCESS {
		public long ctrl;
		public long firmCode;
		public long productCode;
	}

	public static long cmAccess(long flCtrl, CMACCESS cmacc) {
		System.out.println("cmAccess ctrl=" + cmacc.ctrl + " firmCode=" + cmacc.firmCode
				+ " productCode=" + cmacc.productCode + ": refused " + REFUSED);
		return 0;
	}

	public static boolean cmRelease(long hcmse) {
		return false;
	}

	public static int cmGetLastErrorCode() {
		return REFUSED;
	}

	public static String cmGetLastErrorText() {
		return "No licence server (stand-in)";
	}
}
