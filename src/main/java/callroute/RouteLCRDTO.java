/*
 * Plain public fields; being short, each value ranges from -32768 to 32767.
 */
package callroute;

/**
 * ACD and ASR cut-offs of a destination's least-cost routing.
 */
public class RouteLCRDTO {
	public short acd;
	public short asr;
	public short actionType;
}
