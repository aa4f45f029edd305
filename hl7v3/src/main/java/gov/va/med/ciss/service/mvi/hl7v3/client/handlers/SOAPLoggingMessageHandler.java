/*
 * Acts as a JAX-WS SOAP handler that appends every message passing through it to a log file opened
 * once in the constructor. handleMessage labels each message as a request or a response by its
 * direction, and handleFault labels faults. Each record consists of a timestamped header banner,
 * the indented XML and a footer banner. If the file cannot be opened, fos stays null and the
 * handler does nothing. Write errors are swallowed and both handlers return true, so logging never
 * stops the call.
 */
package gov.va.med.ciss.service.mvi.hl7v3.client.handlers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This soap handler dumps soap messages to file system for logging
 *
 */

public class SOAPLoggingMessageHandler  implements SOAPHandler<SOAPMessageContext> {

	private static final Logger log = LoggerFactory.getLogger(SOAPLoggingMessageHandler.class);
	
	/**
	 * Renders the whole stack trace as a String, for debug logs and for the fallback text that
	 * prettyFormat returns.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		throwable.printStackTrace(printWriter);
		return result.toString();
	}
	
	
	/**
	 * Null when opening failed; both handle methods check it before writing anything.
	 */
	private FileOutputStream fos = null;
	
	public SOAPLoggingMessageHandler (String loggingOutputFileName)
	{
		try {
			// The true flag opens the file in append mode, so earlier dumps are kept.
			fos = new FileOutputStream(loggingOutputFileName,true);	
		} catch (Exception ex)
		{
			log.error ("Couldnt initialize the stream to write to the HL7 Message log location. Please check the value for the property logMviFilePath in ciss.properties");
		}
	}
	
	
	@Override
	public boolean handleMessage (SOAPMessageContext context) {
		if (fos != null) {
			SOAPMessage msg = context.getMessage();
			// This is the standard outbound-message key: true for a request leaving the client,
			// false for a response arriving.
			Boolean request = (Boolean) context.get("javax.xml.ws.handler.message.outbound");
	        try {
				if (request) {
					dumpOutput("SOAP Request", msg, fos);
				} else {
					dumpOutput("SOAP Response", msg, fos);
				}
			} catch (Exception e) {	
				//Swallow the exception so that logging never breaks the message processing
				log.debug(e.getMessage(), e);	
			}
		}
		// Returning true lets the rest of the handler chain and the call proceed.
		return true;
	}

	@Override
	public boolean handleFault (SOAPMessageContext context) {
		if (fos != null) {
			SOAPMessage msg = context.getMessage();
			try {
				dumpOutput("SOAP Fault", msg, fos);
			} catch (Exception e) {
				//Swallow the exception so that logging never breaks the message processing
				log.debug(e.getMessage(), e);
			}
		}
		return true;
	}
	
 
	@Override
	public void close (MessageContext context) {
	}
	
	
	/**
	 * Writes header, body and footer in that order. If any write throws, the exception reaches the
	 * caller, which swallows it, so a partial record may remain in the file.
	 */
	private void dumpOutput (String messageQualifier, SOAPMessage msg, FileOutputStream fos) throws Exception {
		fos.write(getMessageOutputHeader(messageQualifier).getBytes());
		byte[] formattedContent = prettyFormatSoapMessageContent(msg);
		fos.write(formattedContent);
		fos.write(getMessageOutputFooter(messageQualifier).getBytes());
	}

	private byte[] prettyFormatSoapMessageContent(SOAPMessage msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		msg.writeTo(out);
		// Decodes here and re-encodes below with the platform default charset.
		String strMsg = new String(out.toByteArray()); 
		String formattedStrMsg = prettyFormat(strMsg, 2);
		return formattedStrMsg.getBytes();
	}

	private String getMessageOutputHeader(String messageQualifier) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("*********************************************\n");
		sbuf.append("*********************************************\n");
		// Each banner line ends with "\n ", so the following line starts with a space.
		sbuf.append("                                             \n ");
		// G adds the era and z the time zone name to the timestamp.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd G 'at' HH:mm:ss z");
	    String timeStamp = sdf.format(new java.util.Date()); 
	    
		sbuf.append (" START Dumping " + messageQualifier + " timestamped at " + timeStamp + "\n");
		sbuf.append("                                             \n ");
		
		return sbuf.toString();
	}		
	
	private String getMessageOutputFooter(String messageQualifier) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("                                             \n ");
		sbuf.append (" END Dumping " + messageQualifier + "\n");
		sbuf.append("*********************************************\n");
		sbuf.append("*********************************************\n");
		return sbuf.toString();
	}		

	@Override
	public Set getHeaders() {
		// Returning null declares no SOAP header QNames that this handler claims to process.
		return null;
	}
	
	/**
	 * Uses an identity transformer with no stylesheet, which reparses the message and writes it
	 * back out with indentation. It never throws: on any failure it returns the error message and
	 * stack trace, which then take the place of the body in the log.
	 */
	private String prettyFormat(String input, int indent) {
	    try (StringReader inputReader = new StringReader(input); StringWriter stringWriter = new StringWriter();) {
	    	
			Source xmlInput = new StreamSource(inputReader);
			StreamResult xmlOutput = new StreamResult(stringWriter);
			
			// Each security setting is wrapped in its own try, so an unsupported one is logged and
			// skipped without preventing the others.
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			
			//This section protects against XXE security vulnerabilities.
			//Features the underlying implementation doesn't support are logged at debug level and skipped.
			try {transformerFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);} catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			try {transformerFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);} catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			try {transformerFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);} catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			try {transformerFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);} catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			try {transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, ""); } catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			try {transformerFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				transformerFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);} catch (Exception ex) {log.debug(ex.getMessage()+"\n\r"+getStackTrace(ex));}
			
			
			//Indented output
			transformerFactory.setAttribute("indent-number", indent);
			Transformer transformer = transformerFactory.newTransformer(); 
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(xmlInput, xmlOutput);
			// The writer is the StringWriter opened above, which now holds the indented XML.
			return xmlOutput.getWriter().toString();
	    } catch (Exception e) {
	    	return e.getMessage()+"\n\r"+getStackTrace(e);
	    }
	}	

}
