package gov.va.med.ciss.service.vista;

/**
 * Hooks into {@link RpcServiceUtil#unmarshallRpcResponse}: each method may change (or, by returning null, drop)
 * the reply, a line, a field's text or value, or the object made from a line.
 */
public interface IUnmarshallerCallback
{

	String preUnmarshalData(String data);

	/**
	 * lineNo counts every line read, including lines dropped by returning null.
	 */
	String preUnmarshalLine(int lineNo, String line);

	/**
	 * fieldNo counts every field of the line, including fields dropped by returning null.
	 */
	String preUnmarshalField(int fieldNo, String token);

	Object postUnmarshalField(int fieldNo, Object fieldValue);

	Object postUnmarshalLine(int objNo, Object obj);
}
