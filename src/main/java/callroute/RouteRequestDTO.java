/*
 * Carries the inputs of one route lookup as public fields; nothing here validates or derives them.
 */
package callroute;

/**
 * A request for the least-cost routes of an originating client on a switch.
 */
public class RouteRequestDTO {
	public long orgAccountID;
	public long switchID;
	public long destinationID;
	public int probability;
	public boolean enableLossLessRouting;
	public double orgCallRate;
	public String dialedNumber;
	public boolean isPortableNumber;
}
