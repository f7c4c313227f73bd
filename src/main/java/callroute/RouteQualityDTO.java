/*
 * Two double weights as public fields, with no range checks.
 */
package callroute;

/**
 * Weights of ACD and ASR in a destination's route quality.
 */
public class RouteQualityDTO {
	public double rqACD;
	public double rqASR;
}
