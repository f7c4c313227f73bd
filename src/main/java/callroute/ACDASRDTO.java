/*
 * Holds three running totals as public longs, with no checks on them.
 */
package callroute;

/**
 * Call totals of one time slot of a route, from which ACDASRUtil computes ACD and ASR.
 */
public class ACDASRDTO {
	public long totalCallDuration;
	public long totalSuccessfulCalls;
	public long totalFailedCalls;
}
