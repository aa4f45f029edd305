package gov.va.med.ciss.service.vista;

import gov.va.med.ciss.model.rpc.PcmmPatientEvent;
import gov.va.med.ciss.model.rpc.ProviderInfo1;
import gov.va.med.ciss.model.rpc.ProviderInfo2;
import gov.va.med.ciss.model.rpc.VistaDate;
import gov.va.med.ciss.model.rpc.VistaDuplicateRecord;
import gov.va.med.ciss.service.PcmmService;
import gov.va.med.ciss.service.VistaCustomization;
import gov.va.med.vistalink.adapter.cci.VistaLinkAppProxyConnectionSpec;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnectionSpec;
import gov.va.med.vistalink.adapter.cci.VistaLinkDuzConnectionSpec;

import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.resource.ResourceException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * PCMM's remote procedure calls to a station's VistA, each one call through {@link RpcServiceUtil}.
 * <br><br>
 * An auth token is a VistaLink connection spec: a user's (DUZ) or the station's application proxy.
 */
@Service
public class PcmmServiceImpl implements PcmmService
{

	/**
	 * The application proxy user a station's VistA is reached as when no user token for that
	 * station is given.
	 */
	public static final String APP_PROXY_NAME = "PCMM,APPLICATION PROXY";

	/** The option the RPCs run under when PCMM works as its application proxy */
	public static final String APP_PROXY_CONTEXT = "SCMC PCMM APP PROXY";

	/** The option the RPCs run under when PCMM works as a signed-on user */
	public static final String USER_CONTEXT = "SCMC PCMM USER";

	public static final String PROVIDER_INFO1_QUERY = "SCMC GET PROVIDER INFO1";

	public static final String PROVIDER_INFO2_QUERY = "SCMC GET PROVIDER INFO2";

	public static final String SET_CPRS_HEADER_TEXT = "SCMC SET CPRS HEADER TEXT";

	public static final String DUPLICATE_RECORDS_QUERY = "SCMC FIND DUPLICATE RECORDS";

	public static final String PATIENT_DOD_QUERY = "SCMC GET PATIENT DOD";

	public static final String PATIENT_EVENTS_QUERY = "SCMC FIND PATIENT EVENTS";

	/** A reply line that starts so reports an error, the text after the caret */
	private static final String ERROR_REPLY = "-1^";

	@Autowired
	private RpcServiceUtilFactory rpcServiceUtilFactory;

	/**
	 * @param division the station number to work at
	 * @param authToken the caller's token, or null
	 * @return the caller's token if it is one for this division, else a token of the division's application
	 *         proxy
	 */
	public static Object getOrResetAuthToken(String division, Object authToken)
	{
		// A token for another division is replaced rather than rejected, so the call runs as that
		// station's application proxy.
		if (authToken instanceof VistaLinkConnectionSpec 
				&& StringUtils.equals(division, ((VistaLinkConnectionSpec) authToken).getDivision()))
		{
			return authToken;
		}
		return new VistaLinkAppProxyConnectionSpec(division, APP_PROXY_NAME);
	}

	/**
	 * @param rpcName the remote procedure; every PCMM RPC is registered to both of PCMM's options
	 * @param authToken the token the call is made with
	 * @return the option (context) to run the RPC under: the user's option for a user's token, else the
	 *         application proxy's
	 */
	public static String getContext(String rpcName, Object authToken)
	{
		// rpcName is not consulted; only a DUZ token gives the user's option, and any other object
		// gives the application proxy's.
		return authToken instanceof VistaLinkDuzConnectionSpec ? USER_CONTEXT : APP_PROXY_CONTEXT;
	}

	@Override
	public ProviderInfo1 getProviderInfo1(String stationNumber, Object authToken, String ien, 
			VistaCustomization... customization) throws ResourceException
	{
		List<ProviderInfo1> entries = runRecordRpc(stationNumber, authToken, PROVIDER_INFO1_QUERY, ien, 
				ProviderInfo1.class, customization);
		// Only the first reply line is used; an empty reply means no such provider.
		return entries.isEmpty() ? null : entries.get(0);
	}

	@Override
	public ProviderInfo2 getProviderInfo2(String stationNumber, Object authToken, String ien, 
			VistaCustomization... customization) throws ResourceException
	{
		List<ProviderInfo2> entries = runRecordRpc(stationNumber, authToken, PROVIDER_INFO2_QUERY, ien, 
				ProviderInfo2.class, customization);
		return entries.isEmpty() ? null : entries.get(0);
	}

	@Override
	public void setCPRSHeaderText(String stationNumber, Object authToken, String dfn, String headerText, 
			boolean hasPCAssignmentAtStation) throws ResourceException
	{
		// The flag is sent as the string "1" or "0".
		runTextRpc(stationNumber, authToken, SET_CPRS_HEADER_TEXT, 
				Arrays.<Object>asList(dfn, headerText, hasPCAssignmentAtStation ? "1" : "0"));
	}

	@Override
	public List<VistaDuplicateRecord> findDuplicateRecords(String stationNumber, Object authToken, String fromDfn, 
			String toDfn, boolean bothDirections) throws ResourceException
	{
		// The token is resolved once so the unmarshalling instance uses the same connection spec
		// as the call.
		Object token = getOrResetAuthToken(stationNumber, authToken);
		String data = runTextRpc(stationNumber, token, DUPLICATE_RECORDS_QUERY, 
				Arrays.<Object>asList(fromDfn, toDfn, bothDirections ? "1" : "0"));
		// No callback: each reply line maps straight onto VistaDuplicateRecord's fields in order.
		return rpcServiceUtilFactory.getInstance(token).unmarshallRpcResponse(data, VistaDuplicateRecord.class, null);
	}

	@Override
	public VistaDate getPatientDod(String stationNumber, Object authToken, String dfn) throws ResourceException
	{
		String data = runTextRpc(stationNumber, authToken, PATIENT_DOD_QUERY, Collections.<Object>singletonList(dfn));
		// White space around the reply, such as a line break, is trimmed before parsing.
		return StringUtils.isBlank(data) ? null : new VistaDate(data.trim());
	}

	@Override
	public List<PcmmPatientEvent> findPatientEvents(String stationNumber, Object authToken, ZonedDateTime from, 
			ZonedDateTime to) throws ResourceException
	{
		Object token = getOrResetAuthToken(stationNumber, authToken);
		// from and to are sent as FileMan date/times written from their local fields.
		String data = runTextRpc(stationNumber, token, PATIENT_EVENTS_QUERY, Arrays.<Object>asList(from, to));
		// A new callback per call, because it keeps the current line's event date in a field.
		return rpcServiceUtilFactory.getInstance(token).unmarshallRpcResponse(data, PcmmPatientEvent.class, 
				new PatientEventDateCallback());
	}

	/**
	 * Runs an RPC with one argument whose reply lines are records of the response class.
	 */
	private <T> List<T> runRecordRpc(String stationNumber, Object authToken, String rpcName, String argument, 
			Class<T> responseClass, VistaCustomization... customization) throws ResourceException
	{
		Object token = getOrResetAuthToken(stationNumber, authToken);
		try
		{
			// The record variant passes the customization on; RPC failures become
			// ResourceException with the same message.
			return rpcServiceUtilFactory.getInstance(token).runRpc(rpcName, getContext(rpcName, token), 
					Collections.singletonList(argument), responseClass, customization);
		}
		catch (RPCException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
	}

	/**
	 * Runs an RPC and returns its reply.
	 * 
	 * @throws IllegalArgumentException if VistA answers with an error line (a patient it doesn't know)
	 */
	private String runTextRpc(String stationNumber, Object authToken, String rpcName, List<Object> arguments) 
			throws ResourceException
	{
		Object token = getOrResetAuthToken(stationNumber, authToken);
		String data;
		try
		{
			data = rpcServiceUtilFactory.getInstance(token).runRpc(rpcName, getContext(rpcName, token), arguments);
		}
		catch (RPCException e)
		{
			throw new ResourceException(e.getMessage(), e);
		}
		// A null reply is returned as is; for an error reply only the first line of text after
		// "-1^" goes into the exception.
		if (data != null && data.startsWith(ERROR_REPLY))
		{
			throw new IllegalArgumentException(rpcName + " at station " + stationNumber + " for " + arguments + ": " 
					+ StringUtils.substringBefore(data.substring(ERROR_REPLY.length()), "\n").trim());
		}
		return data;
	}

	/**
	 * Reads the event date/time (the last field of an event line) into a {@link VistaDate}, which the
	 * unmarshaller can't make by itself.
	 */
	private static class PatientEventDateCallback implements IUnmarshallerCallback
	{

		/**
		 * Zero-based, so the fourth caret piece of an event line.
		 */
		private static final int EVENT_DATE_FIELD = 3;

		private String eventDate;

		@Override
		public String preUnmarshalData(String data)
		{
			return data;
		}

		@Override
		public String preUnmarshalLine(int lineNo, String line)
		{
			// Reset per line so one line's date can't carry over to a line without that field.
			eventDate = null;
			return line;
		}

		@Override
		public String preUnmarshalField(int fieldNo, String token)
		{
			if (fieldNo == EVENT_DATE_FIELD)
			{
				eventDate = token;
				// Returning null makes the unmarshaller skip this field instead of converting it;
				// the date is set once the line's object exists.
				return null;
			}
			return token;
		}

		@Override
		public Object postUnmarshalField(int fieldNo, Object fieldValue)
		{
			return fieldValue;
		}

		@Override
		public Object postUnmarshalLine(int objNo, Object obj)
		{
			// An empty or missing date leaves the event's date unset.
			if (StringUtils.isNotEmpty(eventDate))
			{
				((PcmmPatientEvent) obj).setVistaDate(new VistaDate(eventDate));
			}
			return obj;
		}
	}
}
