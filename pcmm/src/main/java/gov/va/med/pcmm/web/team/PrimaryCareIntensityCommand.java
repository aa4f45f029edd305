package gov.va.med.pcmm.web.team;

/**
 * The form of a station's primary care intensity.
 */
public class PrimaryCareIntensityCommand
{
	/**
	 * A primitive, so it is 0.0 when the request gives no value.
	 */
	private double intensity;

	public double getIntensity()
	{
		return intensity;
	}

	public void setIntensity(double intensity)
	{
		this.intensity = intensity;
	}
}
