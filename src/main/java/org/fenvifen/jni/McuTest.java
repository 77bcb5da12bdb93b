/*
 * Abstract callback contract with seven methods: begin and end overloads with and without a cid,
 * an RTT change, and receive and transmit bitrate changes.
 */
package org.fenvifen.jni;

public abstract class McuTest {
	public abstract void MCUTestBegin();
	public abstract void MCUTestEnd();
	public abstract void MCUTestRTTChanged(int pos, int rtt);
	public abstract void MCUTestBegin(int cid);
	public abstract void MCUTestEnd(int cid, int res1,int res2,int res3,int res4,int res5,int res6,int res7,int res8, int res9);
	public abstract void MCUTestRXBitrateChanged(int rxbit,int bt);
	public abstract void MCUTestTXBitrateChanged(int rxbit,int bt);
}
