/*
 * Keeps RPC error details in a map for each thread, under the key constants below, and a separate
 * per-thread flag controls whether put records anything. get, keySet, reset and asString read or
 * clear the map whatever the flag says. Turning the flag off also clears the map. Both the flag
 * and the map are created on first access.
 */
package gov.va.med.ciss.service.vista;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class RpcInvocationErrorInfoHolder {
	
	public static final String RPC_OBJECT = "RPC_OBJECT";
	public static final String RPC_NAME = "RPC_NAME";
	public static final String RPC_CONTEXT_NAME = "RPC_CONTEXT_NAME";
	public static final String RPC_PARAMETERS = "RPC_PARAMETERS";
	public static final String RPC_CONNECTION_TIMEOUT = "RPC_CONNECTION_TIMEOUT";
	public static final String RPC_EXECUTION_TIMEOUT = "RPC_EXECUTION_TIMEOUT";
	public static final String RPC_STACK_TRACE = "RPC_STACK_TRACE";
	public static final String MAILMAN_HOOK = "MAILMAN_HOOK";
	public static final String RPC_EXECUTION_STATUS = "RPC_EXECUTION_STATUS";
	public static final String RPC_EXECUTION_DATA = "RPC_EXECUTION_DATA";

	/**
	 * Each thread sees only the values it stored itself.
	 */
	private static ThreadLocal<Map<String, Object>> errorInfo = new ThreadLocal<Map<String, Object>>();
	private static ThreadLocal<Boolean> logErrorInfo = new ThreadLocal<Boolean>();

	/**
	 * An unset flag is stored as false, so recording is off until setEnabled(true) is called on
	 * that thread.
	 */
	public static boolean isEnabled() {
		Boolean enabled = logErrorInfo.get();
		if(enabled == null) {
			enabled = false;
			logErrorInfo.set(enabled);
			enabled = logErrorInfo.get();
		}
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		logErrorInfo.set(enabled);
		if(!enabled) {
			reset();
		}
	}

	public static Map<String, Object> getInfo() {
		Map<String, Object> info = errorInfo.get();
		if(info == null) {
			info = new HashMap<String, Object>();
			errorInfo.set(info);
			info = errorInfo.get();
		}
		return info;
	}

	/**
	 * When the flag is off, the value is silently discarded.
	 */
	public static void put(String key, Object value) {
		if(isEnabled()) {
			getInfo().put(key, value);
		}
	}

	public static Object get(String key) {
		Map<String, Object> info = getInfo();
		return info.get(key);
	}

	/**
	 * Returns the map's live key view, so it changes with later put and reset calls.
	 */
	public static Set<String> keySet() {
		Map<String, Object> info = getInfo();
		return info.keySet();
	}

	public static void reset() {
		Map<String, Object> info = getInfo();
		info.clear();
	}

	/**
	 * Writes one key=value per line, in HashMap iteration order.
	 */
	public static String asString() {
		StringBuilder sb = new StringBuilder();
		Map<String, Object> info = getInfo();
		for(String key : info.keySet()) {
			sb.append(key).append("=").append(info.get(key)).append("\n");
		}
		return sb.toString();
	}
}
