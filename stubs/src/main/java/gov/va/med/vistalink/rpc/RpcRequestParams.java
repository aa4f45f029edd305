// Stand-in for the parameter list of VistaLink's RpcRequest. Only the members that PCMM's files call.
package gov.va.med.vistalink.rpc;

import java.util.HashMap;
import java.util.Map;

/**
 * The numbered parameters of a remote procedure call. A parameter is a "string" or an "array" (a Map of
 * subscript to value).
 */
public class RpcRequestParams
{

	private final Map<Integer, Object> values = new HashMap<Integer, Object>();

	RpcRequestParams()
	{
	}

	/**
	 * @param index the position of the parameter, from 1
	 * @param type "string" or "array"
	 * @param value a String, or a Map for an array
	 */
	public void setParam(int index, String type, Object value)
	{
		if ("string".equals(type) && !(value instanceof String)
				|| "array".equals(type) && !(value instanceof Map)
				|| !"string".equals(type) && !"array".equals(type))
		{
			throw new IllegalArgumentException("Parameter " + index + ": a value of " 
					+ (value == null ? "null" : value.getClass().getName()) + " can't be sent as " + type);
		}
		values.put(index, value);
	}

	/**
	 * @param index the position of the parameter, from 1
	 * @return the value set at that position, or null
	 */
	public Object getParam(int index)
	{
		return values.get(index);
	}
}
