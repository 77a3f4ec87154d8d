/*
 * Loads the native library when the class is first initialized, and exposes one native ECG
 * processing call plus three public text fields that start empty.
 */
package com.torlelia.jni;

public class CallProcessDataLibrary {
	static {
		System.loadLibrary("remedi_process_data");
	}

	public String firstText = "";
	public String secondText = "";
	public String thirdText = "";

	public native void processDataECGWrapper(byte[] dataToProcess, int n, int start);
}
