package gov.va.med.ciss.service.vista;

import gov.va.med.ciss.service.VistaCustomization;
import gov.va.med.ciss.service.vistalink.KaajeeService;
import gov.va.med.ciss.service.vistalink.VistaLinkException;
import gov.va.med.ciss.service.vistalink.VistaLinkService;
import gov.va.med.ciss.service.vistalink.impl.VistaLinkConnectionHandle;
import gov.va.med.ciss.util.TimeLimitedCodeBlock;
import gov.va.med.exception.FoundationsException;
import gov.va.med.vistalink.adapter.cci.VistaLinkAppProxyConnectionSpec;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;
import gov.va.med.vistalink.adapter.cci.VistaLinkConnectionSpec;
import gov.va.med.vistalink.adapter.cci.VistaLinkDuzConnectionSpec;
import gov.va.med.vistalink.rpc.RpcRequest;
import gov.va.med.vistalink.rpc.RpcRequestFactory;
import gov.va.med.vistalink.rpc.RpcResponse;
import gov.va.med.vistalink.security.m.SecurityDivisionDeterminationFaultException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.resource.ResourceException;
import javax.resource.cci.ConnectionSpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.log4j.Logger;

/**
 * A utility class to call RPCs against VistA over a VistaLink connection and to unmarshal
 * the responses.
 * <br><br>
 * This class uses a {@link ConnectionSpec} and a 
 * {@link gov.va.med.ciss.service.vistalink.VistaLinkService} to contact VistA.
 */
public class RpcServiceUtil
{
    
    /**
     * Chooses the VistA user and division; only DUZ and application proxy specs can get a
     * connection.
     */
    private ConnectionSpec connSpec;

    private VistaLinkService vistaLinkService;

    private KaajeeService kaajeeService;
    
    public RpcServiceUtil(ConnectionSpec connSpec, KaajeeService kaajeeService, VistaLinkService vistaLinkService)
    {
        this.connSpec = connSpec;
        this.kaajeeService = kaajeeService;
        this.vistaLinkService = vistaLinkService;
    }

    /**
     * Common code to call an RPC and unmarshal the response into a list of objects
     * 
     * @param rpcName
     *        the name of the RPC
     * @param contextName
     *        the RPC context to use when invoking the RPC
     * @param arguments
     *        the RPC parameters
     * @param responseClass
     *        the class each response line is mapped to
     * @param customization
     *        an array of configuration options the client can customize to control the service call
     *        params. Optional. If provided, only the first element is used. Has the following properties:
     *        rpcExecutionTimeout - the timeout of the call. If set to zero, or not set at all,
     *        twice the connection's time out will be used.
     *        establishConnectionTimeout - the number of seconds after which the call should
     *        time out while attempting to establish the connection. If set to zero, or not set at
     *        all, the call will not be timed out.
     * 
     * @return the unmarshalled response
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> runRpc(String rpcName, String contextName, List<String> arguments, Class<T> responseClass, VistaCustomization... customization)
            throws RPCException {
        // Only the first customization is read; with none, both time outs are zero.
        int rpcExecutionTimeoutVal = ArrayUtils.isEmpty(customization) 
                ? 0 : customization[0].getRpcExecutionTimeout();
        int establishConnectionTimeoutVal = ArrayUtils.isEmpty(customization) ? 0 
                : customization[0].getEstablishConnectionTimeout();
        // The call's details are recorded before connecting, so they are there even when getting
        // the connection fails.
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_NAME, rpcName);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_CONTEXT_NAME, contextName);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_PARAMETERS, arguments);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_CONNECTION_TIMEOUT, String.valueOf(establishConnectionTimeoutVal));
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_TIMEOUT, String.valueOf(rpcExecutionTimeoutVal));
        VistaLinkConnectionHandle vh = null;
        try {
            vh = getVistaLinkConnection(establishConnectionTimeoutVal);
            VistaLinkConnection myConnection = vh.getConnection();
            RpcRequest vReq = RpcRequestFactory.getRpcRequest();
            // Zero means twice the connection's time out; any other value, negative included, is
            // used as given.
            vReq.setTimeOut(rpcExecutionTimeoutVal != 0 ? rpcExecutionTimeoutVal : myConnection.getTimeOut() * 2);
            vReq.setUseProprietaryMessageFormat(true);
            // A null context falls back to the VistaLink tester option.
            vReq.setRpcContext(contextName == null || contextName.equals(XOBV_VISTALINK_TESTER) 
                    ? XOBV_VISTALINK_TESTER
                    : contextName);
            vReq.setRpcName(rpcName);
            // Parameters are numbered from 1, and every argument is sent as a string.
            int count = 1;
            for (String arg : arguments)
            {
                vReq.getParams().setParam(count++, "string", arg);
            }
            RpcResponse vResp = myConnection.executeRPC(vReq);
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_STATUS, "success");
            String data = vResp.getResults();
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_DATA, data);
            // Each line is mapped without a callback.
            return unmarshallRpcResponse(data, responseClass, null);
        } catch (SecurityDivisionDeterminationFaultException sdde) {
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_STATUS, "failure");
            String msg = "Exception running RPC (VL problem?) '" + rpcName + "' with arguments: " + arguments; 
            logger.error(msg, sdde);
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(sdde));
            throw new RPCException("Error running: " + rpcName + (StringUtils.isEmpty(sdde.getErrorMessage()) 
                    ? "" 
                    : " - " + sdde.getErrorMessage()), sdde);
        } catch (FoundationsException fe) {
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_STATUS, "failure");
            String msg = "Exception running RPC (VL problem?) '" + rpcName + "' with arguments: " + arguments; 
            logger.error(msg, fe);
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(fe));
            throw new RPCException("Error running: " + rpcName, fe);
        } catch (ResourceException re) {
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_STATUS, "failure");
            String msg = "Exception getting VistALink connection"; 
            logger.error(msg, re);
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(re));
            throw new RPCException(msg, re);
        } catch (Exception e) {
            // Only unchecked exceptions reach here, so rethrowing e needs no throws clause beyond
            // RPCException.
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_STATUS, "failure");
            String msg = "Exception running RPC (VL problem?) '" + rpcName + "' with arguments: " + arguments; 
            logger.error(msg, e);
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(e));
            throw e;
        }
        finally
        {
            // Runs on every path; vh is still null when getting the connection failed.
            releaseVistaLinkConnection(vh);
        }
    }

    /**
     * Common code to call an RPC and return the response as a String
     * 
     * @param rpcName
     *        the name of the RPC
     * @param contextName
     *        the RPC context to use when invoking the RPC
     * @param arguments
     *        the RPC parameters; lists and maps are passed as array parameters
     * @param customization
     *        an array of configuration options the client can customize to control the service call
     *        params. Optional. If provided, only the first element is used. Has the following properties:
     *        rpcExecutionTimeout - the timeout of the call. If set to zero, or not set at all,
     *        twice the connection's time out will be used. If it's set to a negative value then
     *        the connection's time out will be multiplied by its absolute value. For example, -5
     *        means the call will time out in 5 * the connection's time out.
     *        establishConnectionTimeout - the number of seconds after which the call should
     *        time out while attempting to establish the connection. If set to zero, or not set at
     *        all, the call will not be timed out.
     *        logCallArguments - whether the RPC arguments are included in the error messages.
     *        Optional, defaults to true.
     * 
     * @return the response text
     */
    public String runRpc(String rpcName, String contextName, List<Object> arguments,
            VistaCustomization... customization)
            throws RPCException {
        int rpcExecutionTimeoutVal = ArrayUtils.isEmpty(customization) 
                ? 0 : customization[0].getRpcExecutionTimeout();
        int establishConnectionTimeoutVal = ArrayUtils.isEmpty(customization) 
                ? 0 : customization[0].getEstablishConnectionTimeout();
        boolean logCallArguments = ArrayUtils.isEmpty(customization) 
                ? true : customization[0].getLogCallArguments();
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_NAME, rpcName);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_CONTEXT_NAME, contextName);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_PARAMETERS, arguments);
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_CONNECTION_TIMEOUT, String.valueOf(establishConnectionTimeoutVal));
        RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_TIMEOUT, String.valueOf(rpcExecutionTimeoutVal));
        VistaLinkConnectionHandle vh = null;
        try
        {
            vh = getVistaLinkConnection(establishConnectionTimeoutVal);
            VistaLinkConnection myConnection = vh.getConnection();
            RpcRequest vReq = RpcRequestFactory.getRpcRequest();
            // Positive means milliseconds as given; negative means that many times the
            // connection's time out, so -5 with a connection time out of 10000 gives 50000; zero
            // means twice the connection's time out.
            if (rpcExecutionTimeoutVal > 0) {
                vReq.setTimeOut(rpcExecutionTimeoutVal);
                }
            else if (rpcExecutionTimeoutVal < 0 && myConnection != null) {
                vReq.setTimeOut(Math.abs(myConnection.getTimeOut() * rpcExecutionTimeoutVal));
                }
            else if (myConnection != null) {
                vReq.setTimeOut(myConnection.getTimeOut() * 2);
            }
            vReq.setUseProprietaryMessageFormat(true);
            vReq.setRpcContext(contextName == null || contextName.equals(XOBV_VISTALINK_TESTER) 
                    ? XOBV_VISTALINK_TESTER
                    : contextName);
            vReq.setRpcName(rpcName);
            int count = 1;
            for (Object arg : arguments)
            {
                // A List becomes a map from subscript to element, numbered from 0 or from an
                // MList's start index: an MList starting at 1 holding a, b gives 1=a, 2=b.
                if (arg instanceof List) {
                    HashMap<String, Object> newArg = new HashMap<String, Object>();
                    int i = arg instanceof MList ? ((MList)arg).getStartIndex() : 0;
                    for (Object elem : (List<?>)arg) {
                        newArg.put(String.valueOf(i), elem);
                        i++;
                    }
                    arg = newArg;
                }
                // Maps go as array parameters; keys and values are made strings by the same rules
                // as plain arguments, so a List key becomes a multiple-subscript key.
                if (arg instanceof Map)
                {
                    logger.trace("Param[" + count + "] = ");
                    Map<Object, String> map = (Map<Object, String>) arg;
                    Map<Object, String> processed = new HashMap<Object, String>();
                    for (Object key : map.keySet())
                    {
                        String processedKey = getStringValue(key);
                        String processedValue = getStringValue(map.get(key));
                        processed.put(processedKey, processedValue);
                    }
                    vReq.getParams().setParam(count, "array", processed);
                }
                else
                {
                    vReq.getParams().setParam(count, "string", getStringValue(arg));
                    logger.trace("Param[" + count + "] = " + vReq.getParams().getParam(count));
                }
                count++;
            }
            RpcResponse vResp = myConnection.executeRPC(vReq);
            String data = vResp.getResults();
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_EXECUTION_DATA, data);
            return data;
        } catch (SecurityDivisionDeterminationFaultException sdde) {
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(sdde));
            throw new RPCException("Error running: " + rpcName + (StringUtils.isEmpty(sdde.getErrorMessage()) 
                    ? "" 
                    : " - " + sdde.getErrorMessage()), sdde);
        } catch (FoundationsException fe) {
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(fe));
            throw new RPCException("Error running: " + rpcName, fe);
        } catch (ResourceException re) {
            String msg = "Exception getting VistALink connection"; 
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(re));
            throw new RPCException(msg, re);
        } catch (Throwable t) {
            // Catching Throwable wraps even errors in RPCException; the arguments show as "..."
            // when logCallArguments is false.
            String msg = "Exception running RPC '" + rpcName + "' with arguments: " 
                    + (logCallArguments ? arguments : "..."); 
            RpcInvocationErrorInfoHolder.put(RpcInvocationErrorInfoHolder.RPC_STACK_TRACE, ExceptionUtils.getStackTrace(t));
            throw new RPCException(msg, t);
        }
        finally
        {
            releaseVistaLinkConnection(vh);
        }
    }

    /**
     * Null becomes the empty string. A Date is written in the JVM's default zone, a ZonedDateTime
     * in its own zone. A List becomes a comma-joined subscript key with its strings quoted: [a, 2]
     * gives "a",2 before buildMultipleMSubscriptKey.
     */
    private String getStringValue(Object arg)
    {
        if (arg == null)
        {
            return "";
        }
        if (arg instanceof String)
        {
            return (String) arg;
        }
        else if (arg instanceof Date)
        {
            ZonedDateTime zdt = ZonedDateTime.ofInstant(((Date) arg).toInstant(), ZoneId.systemDefault());
            return ParsingSupport.formatDateTime(zdt);
        }
        else if (arg instanceof ZonedDateTime)
        {
            return ParsingSupport.formatDateTime((ZonedDateTime) arg);
        }
        else if (arg instanceof List)
        {
            List<?> subscript = (List<?>) arg;
            StringBuffer buf = new StringBuffer();
            for (Object index : subscript)
            {
                if (buf.length() == 0)
                {
                    buf.append(getStringValueForSubscript(index));
                }
                else
                {
                    buf.append(',');
                    buf.append(getStringValueForSubscript(index));
                }
            }
            return RpcRequest.buildMultipleMSubscriptKey(buf.toString());
        }
        else
        {
            return String.valueOf(arg);
        }
    }

    private String getStringValueForSubscript(Object arg)
    {
        // Strings are quoted so they read as M string literals, and numbers are left bare.
        return (arg instanceof String) ? "\"" + getStringValue(arg) + "\"" : getStringValue(arg);
    }

    /**
     * Common code to return a VistALink connection handle
     * 
     * @param connectionInstantiationTimeoutSecs
     *        the time in seconds after which the connection creation should time out. Zero or not
     *        set at all means the call will not be timed out.
     * @return a VistaLink connection handle
     * 
     * @throws ResourceException
     *         if the connection spec is not supported or an exception occurs while trying to
     *         connect to Vista
     */
    protected VistaLinkConnectionHandle getVistaLinkConnection(long... connectionInstantiationTimeoutSecs) 
            throws ResourceException {
        // Only the first value is used; zero or none means waiting without a limit.
        long connectionInstantiationTimeoutSecsVal = ArrayUtils.isEmpty(connectionInstantiationTimeoutSecs) 
                ? 0
                : connectionInstantiationTimeoutSecs[0];
        // Both accepted specs are VistaLinkConnectionSpecs, so the cast below holds.
        if (((connSpec instanceof VistaLinkDuzConnectionSpec) 
                || (connSpec instanceof VistaLinkAppProxyConnectionSpec)) == true)
        {
            final String division = ((VistaLinkConnectionSpec) connSpec).getDivision();
            try {
                final Callable<VistaLinkConnectionHandle> callable = new Callable<VistaLinkConnectionHandle>() {
                    @Override
                    public VistaLinkConnectionHandle call() throws Exception{
                        return vistaLinkService.getConnection(division, connSpec);
                    }
                };
                // A non-zero limit runs the lookup through TimeLimitedCodeBlock with that many
                // seconds.
                if (connectionInstantiationTimeoutSecsVal != 0) {
                    return TimeLimitedCodeBlock.runWithTimeout(
                            callable, connectionInstantiationTimeoutSecsVal, TimeUnit.SECONDS);
                }
                else {
                    return vistaLinkService.getConnection(division, connSpec);
                }
            } catch (Exception e) {
                // Any exception from the lookup or from the time limit becomes a ResourceException
                // with the same message.
                throw new ResourceException(e.getMessage(), e);
            }
        }
        else {
            throw new ResourceException("Only DUZ and AppProxy connection spec is currently supported.");
        }
    }
    
    protected void releaseVistaLinkConnection(VistaLinkConnectionHandle vh) {
        vistaLinkService.releaseConnection(vh);
    }


    private VistaLinkConnection getConnection() throws ResourceException
    {
        if (((connSpec instanceof VistaLinkDuzConnectionSpec) == true))
        {
            String division = ((VistaLinkDuzConnectionSpec) connSpec).getDivision();
            try
            {
                return vistaLinkService.getConnection(division, connSpec).getConnection();
            }
            catch (VistaLinkException e)
            {
                throw new ResourceException(e.getMessage(), e);
            }
        }
        else
        {
            throw new ResourceException("Only DUZ connection spec is currently supported.");
        }
    }

    private void releaseConnection(VistaLinkConnection conn) 
    {
        if (conn != null)
        {
            try {
                conn.close();
            } catch (ResourceException e) {
                logger.error("Error closing connection", e);
            }
        }
    }

    /**
     * Entry point for unmarshalling the response. Performs the unmarshalling with an instance of
     * {@link IUnmarshallerCallback} if one is provided.
     * 
     * @param data
     *        The data to be parsed
     * @param clazz
     *        The class to which the response should be mapped
     * @param callback
     *        The callback that is used
     * 
     * @return a list of mapped elements of specified class
     */
    public <T> List<T> unmarshallRpcResponse(String data, Class<T> clazz, IUnmarshallerCallback callback)
    {
        try
        {
            ArrayList<T> res = new ArrayList<T>();
            // The callback may replace the whole reply; a null reply, from VistA or the callback,
            // gives an empty list.
            data = (callback == null) ? data : callback.preUnmarshalData(data);
            if (data == null)
            {
                return res;
            }
            BufferedReader reader = new BufferedReader(new StringReader(data));
            String line = null;

            int lineNo = 0;
            int objNo = 0;
            while ((line = reader.readLine()) != null)
            {

                // A backslash followed by n inside a line becomes a real line break in the field
                // text.
                line = line.replace("\\n", "\n");
                line = (callback == null) ? line : callback.preUnmarshalLine(lineNo, line);
                // A line dropped by the callback still advances lineNo but not objNo.
                if (line != null)
                {
                    T obj = unpack(line, clazz, "^", callback);                            
                    obj = (callback == null) ? obj : (T)callback.postUnmarshalLine(objNo, obj);
                    if (obj != null)
                    {
                        res.add(obj);
                        objNo++;
                    }
                }
                lineNo++;
            }
            return res;
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Core parsing method. Receives a single line from the response, splits it at the caret and
     * maps the tokens in order onto the non-static declared fields of the result class, setting
     * them directly when public or accessible and through a public setter otherwise. If an
     * instance of {@link IUnmarshallerCallback} is provided the updates on the internal
     * unmarshaller state are passed to it.
     * 
     * @param <T>
     *        the parameter that will be returned as the unmarshalling result
     * @param data
     *        the data to parse
     * @param clazz
     *        the type of result that should be returned
     * @param separator
     *        the separator; not used, the line is always split at the caret
     * @param callback
     *        an implementation of {@link IUnmarshallerCallback}
     * 
     * @return a parsed and mapped object
     */
    @SuppressWarnings("unchecked")
    private <T> T unpack(String data, Class<T> clazz, String separator, IUnmarshallerCallback callback)
    {
        try
        {
            // The separator argument is ignored, and the line is always split at the caret.
            // String.split drops trailing empty pieces, so "a^b^^" gives 2 tokens.
            String[] tokens = data.split("\\^");
            // clazz needs a no-argument constructor this code can reach; otherwise the failure
            // surfaces as IllegalArgumentException.
            T ret = clazz.newInstance();
            // Tokens map by position onto the instance fields in the order getDeclaredFields
            // returns them; inherited fields are never filled.
            Field[] fields = getFields(clazz);
            Method[] methods = getMethods(clazz);
            // With the flag off, extra tokens are ignored; fewer tokens leave the remaining fields
            // at their defaults.
            if (errorOnTooManyTokens && tokens.length > fields.length) {
                String msg = "The number of tokens in the input string " + data + " was higher (" + tokens.length
                        + ") than the number of fields (" + fields.length + ") in the result class " + clazz.getName();
                throw new IllegalArgumentException(msg);
            }
            int fieldNo = 0;
            // i and fieldNo stay equal, since both advance once per field.
            for (int i = 0; i < fields.length && i < tokens.length; i++)
            {

                String token = tokens[i];

                if (callback != null)
                {
                    token = callback.preUnmarshalField(fieldNo, token);
                }

                if (token == null)
                {
                    fieldNo++;
                    continue;
                }
                Object fieldVal = null;
                // A List field takes semicolon-separated elements, each converted to the element
                // type: "1;2" into List<Integer> gives [1, 2], and an empty element adds null.
                if (List.class.isAssignableFrom(fields[i].getType()))
                {
                    String[] elements = token.split(";");
                    ParameterizedType type = (ParameterizedType) fields[i].getGenericType();
                    ArrayList<Object> list = new ArrayList<Object>();
                    for (String el : elements)
                    {
                        list.add(getValue(el, type.getActualTypeArguments()[0]));
                    }
                    fieldVal = list;
                }
                else
                {
                    fieldVal = getValue(token, fields[i].getType());
                }

                if (callback != null)
                {
                    fieldVal = callback.postUnmarshalField(fieldNo, fieldVal);
                }

                // A null value, from an empty token or from the callback, leaves the field as it
                // was.
                if (fieldVal != null)
                {
                    // Non-public fields are reported as not accessible unless setAccessible was
                    // called, so they go through a setter.
                    if (fields[i].isAccessible() || java.lang.reflect.Modifier.isPublic(fields[i].getModifiers()))
                    {
                        fields[i].set(ret, fieldVal);
                    }
                    else
                    {
                        String setterName = "set" + StringUtils.capitalize(fields[i].getName());
                        boolean setterFound = false;
                        // Setters are matched by name alone; the first public one found is called.
                        for (Method m : methods)
                        {
                            if (m.getName().equals(setterName))
                            {
                                setterFound = true;
                                m.invoke(ret, fieldVal);
                                break;
                            }
                        }
                        if (!setterFound)
                        {
                            throw new IllegalArgumentException("Field " + fields[i].getName() + 
                                    " of class " + clazz.getName() + 
                                    " is not public and does not have public setter.");
                        }
                    }
                }
                fieldNo++;
            }
            return ret;
        }
        catch (InstantiationException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalArgumentException(e);
        }
    }


    private static final String DEFAULT_DATE_FORMAT = "yyyyMMdd.HHmmss";

    /**
     * Casts a string into a target type. The implementation only supports five types: String,
     * Integer, Float, Double and Date. The <code>Date</code> type is assumed to be stored as a
     * FileMan date, the rest are parsed from strings using the standard Java parsing methods.
     * An empty string yields null.
     * 
     * @param data
     *        some string to be casted
     * @param type
     *        type to cast the string to
     * 
     * @return the value from the input string cast to the type of the second argument
     */
    private Object getValue(String data, Type type)
    {
        // An empty string gives null for every type, so the field keeps its default.
        if ("".equals(data))
        {
            return null;
        }
        if (String.class.equals(type))
        {
            return data;
        }
        else if (Integer.class.equals(type))
        {
            // Only boxed types match; a primitive int field ends in IllegalStateException.
            return Integer.valueOf(data);
        }
        else if (Float.class.equals(type))
        {
            return Float.valueOf(data);
        }
        else if (Double.class.equals(type))
        {
            return Double.valueOf(data);
        }
        else if (Date.class.equals(type))
        {
            try
            {
                String[] dateComponents = data.split("\\.");
                // Strings shorter than seven characters, or with a month or day of 00, give null.
                if ((data.length() < 7) ||
                        "00".equals(dateComponents[0].substring(3, 5)) || 
                        "00".equals(dateComponents[0].substring(5, 7))) {
                    return null;
                }
                // Adding 17000000 turns FileMan's YYYMMDD into yyyyMMdd: 3000101 becomes 20000101.
                // The time is right-padded with zeros, so ".1" becomes 10:00:00.
                long datePart = Long.parseLong(dateComponents[0]) + 17000000;
                String timePart = dateComponents.length > 1 ? dateComponents[1] : "";
                // Parsed in the JVM's default time zone; a new format is made per call because
                // SimpleDateFormat is not thread safe.
                return new SimpleDateFormat(DEFAULT_DATE_FORMAT).parse(datePart + "." + ParsingSupport.rightPad(timePart, 6, '0'));
            }
            catch (Exception e)
            {
                throw new IllegalArgumentException(e);
            }
        }
        else
        {
            String msg = "Unable to handle field of type " + type;
            throw new IllegalStateException(msg);
        }
    }

    private static final Logger logger = Logger.getLogger(RpcServiceUtil.class);

    /**
     * Used as the context whenever none is given.
     */
    public static final String XOBV_VISTALINK_TESTER = "XOBV VISTALINK TESTER";

    /**
     * Static and mutable, so changing it affects every instance and thread.
     */
    public static boolean errorOnTooManyTokens = false;

    public static Field[] getFields(Class<?> clazz)
    {
        Field[] fields = clazz.getDeclaredFields();
        ArrayList<Field> res = new ArrayList<Field>();
        for (Field f : fields)
        {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()))
            {
                res.add(f);
            }
        }
        return res.toArray(new Field[res.size()]);
    }

    /**
     * Only the class's own public instance methods, so setters inherited from a superclass are not
     * found.
     */
    public static Method[] getMethods(Class<?> clazz)
    {
        Method[] methods = clazz.getDeclaredMethods();
        ArrayList<Method> res = new ArrayList<Method>();
        for (Method m : methods)
        {
            int modifiers = m.getModifiers();
            if (!java.lang.reflect.Modifier.isStatic(modifiers) && java.lang.reflect.Modifier.isPublic(modifiers))
            {
                res.add(m);
            }
        }
        return res.toArray(new Method[res.size()]);
    }

}
