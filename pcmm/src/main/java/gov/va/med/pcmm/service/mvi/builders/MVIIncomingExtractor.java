package gov.va.med.pcmm.service.mvi.builders;

import gov.va.med.ciss.util.VistaUtil;
import gov.va.med.pcmm.model.mvi.transfer.MVIMessageContainer;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.primitive.CommonTS;
import ca.uhn.hl7v2.util.Terser;

/**
 * Turns an HL7v2 message from MVI into an MVIMessageContainer whose payload holds the elements that
 * PatientIdentityUpdatesService reads. A person is written from a PID segment (or MRG-1) as: icn (the NI identifier
 * of PID-3), dfn and sn (value and station, CX-6.2, of the first PI identifier), fn, ln, mi, sfx, pfx (PID-5), dob
 * (PID-7) and dod (PID-29) as FileMan dates, gndr (PID-8), ssn (PID-19), city and state (PID-11), phone (PID-13)
 * and cmor (PD1-3.10).
 * <ul>
 * <li>ADT^A08, ADT^A04: the person of the PID, in &lt;payload&gt;.</li>
 * <li>ADT^A43: &lt;from&gt; the identifiers of MRG-1, &lt;to&gt; the person of the PID.</li>
 * <li>ADT^A24, ADT^A37: &lt;from&gt; the person of the first PID, &lt;to&gt; that of the second.</li>
 * <li>MFN^M05: fevt (MFI-3) and a &lt;rec&gt; per MFE: revt (MFE-1), rid (MFE-2), ets (MFE-3) and an &lt;id&gt;
 * per identifier of MFE-4 (CX): val, auth (CX-4.1), typ (CX-5), sid (CX-6.2), eff (CX-7), exp (CX-8). The ICN is
 * the NI identifier of the first MFE.</li>
 * <li>Others: an empty payload.</li>
 * </ul>
 */
public class MVIIncomingExtractor
{
	/**
	 * Only static methods; no instances.
	 */
	private MVIIncomingExtractor()
	{
	}

	/**
	 * @return the message's container (process count 0, no next process time)
	 */
	public static MVIMessageContainer extract(Message message) throws HL7Exception
	{
		String originalMessage = message.encode();
		Terser t = new Terser(message);
		String type = t.get("/MSH-9-1") + "^" + t.get("/MSH-9-2");
		StringBuilder xml = new StringBuilder("<payload>");
		String icn = null;
		switch (type) {
		case "ADT^A04":
		case "ADT^A08":
			// The leading dot makes the Terser search the whole structure for the segment,
			// wherever the message's group puts it.
			icn = person(t, "/.PID", "/.PD1", xml);
			break;
		case "ADT^A43":
			xml.append("<from>");
			ids(t, "/.MRG-1", xml);
			xml.append("</from><to>");
			icn = person(t, "/.PID", "/.PD1", xml);
			xml.append("</to>");
			break;
		case "ADT^A24":
		case "ADT^A37":
			xml.append("<from>");
			// ADT^A24 and ADT^A37 have two PIDs at the top level; HAPI names the second PID2 (and
			// PD12). The ICN returned is the first person's.
			icn = person(t, "/PID", "/PD1", xml);
			xml.append("</from><to>");
			person(t, "/PID2", "/PD12", xml);
			xml.append("</to>");
			break;
		case "MFN^M05":
			icn = masterFileRecords(t, xml);
			break;
		// Other types keep an empty payload and a null ICN.
		default:
		}
		xml.append("</payload>");
		return new MVIMessageContainer(icn, xml.toString(), originalMessage);
	}

	/**
	 * Writes the identifiers and demographic fields of the PID and PD1 at the paths.
	 *
	 * @return the ICN
	 */
	private static String person(Terser t, String pid, String pd1, StringBuilder xml) throws HL7Exception
	{
		String icn = ids(t, pid + "-3", xml);
		element(xml, "ln", t.get(pid + "-5-1"));
		element(xml, "fn", t.get(pid + "-5-2"));
		element(xml, "mi", t.get(pid + "-5-3"));
		element(xml, "sfx", t.get(pid + "-5-4"));
		element(xml, "pfx", t.get(pid + "-5-5"));
		element(xml, "dob", fileManDate(t.get(pid + "-7")));
		element(xml, "gndr", t.get(pid + "-8"));
		element(xml, "city", t.get(pid + "-11-3"));
		element(xml, "state", t.get(pid + "-11-4"));
		element(xml, "phone", t.get(pid + "-13"));
		element(xml, "ssn", t.get(pid + "-19"));
		element(xml, "dod", fileManDate(t.get(pid + "-29")));
		element(xml, "cmor", t.get(pd1 + "-3-10"));
		return icn;
	}

	/**
	 * Writes icn, dfn and sn from the identifier list (CX, repeating) at the path.
	 *
	 * @return the ICN
	 */
	private static String ids(Terser t, String field, StringBuilder xml) throws HL7Exception
	{
		String icn = null;
		String dfn = null;
		String station = null;
		// The list ends at the first repetition with no value in CX-1, even if later repetitions
		// hold values.
		for (int i = 0; t.get(field + "(" + i + ")-1") != null; i++) {
			String type = t.get(field + "(" + i + ")-5");
			// Only the first NI and the first PI count; later ones of either type are ignored.
			if ("NI".equals(type) && icn == null) {
				icn = t.get(field + "(" + i + ")-1");
			} else if ("PI".equals(type) && dfn == null) {
				dfn = t.get(field + "(" + i + ")-1");
				station = t.get(field + "(" + i + ")-6-2");
			}
		}
		element(xml, "icn", icn);
		element(xml, "dfn", dfn);
		element(xml, "sn", station);
		return icn;
	}

	/**
	 * Writes the file event and the records of an MFN^M05.
	 *
	 * @return the ICN
	 */
	private static String masterFileRecords(Terser t, StringBuilder xml) throws HL7Exception
	{
		String icn = null;
		element(xml, "fevt", t.get("/MFI-3"));
		// The list of records ends at the first group with no MFE-1.
		for (int r = 0; t.get("/MF_LOCATION(" + r + ")/MFE-1") != null; r++) {
			String mfe = "/MF_LOCATION(" + r + ")/MFE-";
			xml.append("<rec>");
			element(xml, "revt", t.get(mfe + "1"));
			element(xml, "rid", t.get(mfe + "2"));
			element(xml, "ets", t.get(mfe + "3"));
			for (int i = 0; t.get(mfe + "4(" + i + ")-1") != null; i++) {
				String id = mfe + "4(" + i + ")-";
				// The ICN is taken from the first NI identifier across all records, in order.
				if (icn == null && "NI".equals(t.get(id + "5"))) {
					icn = t.get(id + "1");
				}
				xml.append("<id>");
				element(xml, "val", t.get(id + "1"));
				element(xml, "auth", t.get(id + "4"));
				element(xml, "typ", t.get(id + "5"));
				element(xml, "sid", t.get(id + "6-2"));
				element(xml, "eff", t.get(id + "7"));
				element(xml, "exp", t.get(id + "8"));
				xml.append("</id>");
			}
			xml.append("</rec>");
		}
		return icn;
	}

	private static void element(StringBuilder xml, String name, String value)
	{
		// A missing value writes no element, so ParseHelper.find gives null for it rather than an
		// empty string.
		if (value != null) {
			// Escaped so that values holding '<' or '&' leave the payload well formed; find with
			// contentOnly unescapes them.
			xml.append('<').append(name).append('>').append(StringEscapeUtils.escapeXml10(value)).append("</").append(name).append('>');
		}
	}

	/**
	 * @return the HL7 date/time as a FileMan date/time (YYYMMDD.HHMMSS, YYY = year - 1700); the HL7 null "" and
	 *         null as they are
	 */
	static String fileManDate(String hl7)
	{
		if (hl7 == null || VistaUtil.isHL7FieldNull(hl7)) {
			return hl7;
		}
		// Drops everything from the first '.', '+' or '-', that is fractional seconds and the zone
		// offset.
		String digits = hl7.replaceAll("[.+-].*$", "");
		// Pads a short date with zeros: "1985" becomes "19850000".
		String date = (digits + "0000").substring(0, 8);
		// Example: "19850312143000-0500" gives digits "19850312143000", 1985 - 1700 = 285, so
		// "2850312.143000"; "1985" gives "2850000".
		return (Integer.parseInt(date.substring(0, 4)) - 1700) + date.substring(4) + (digits.length() > 8 ? "." + digits.substring(8) : "");
	}

	/**
	 * Finds elements in a payload.
	 */
	public static class ParseHelper
	{
		private ParseHelper()
		{
		}

		/**
		 * @param contentOnly true for the element's content (its text, unescaped, when it holds no element), false
		 *        for the element with its tags
		 * @return the first element named tag, or null if there is none
		 */
		public static String find(String xml, String tag, boolean contentOnly)
		{
			List<String> found = findMultiple(xml, tag, contentOnly);
			return found.isEmpty() ? null : found.get(0);
		}

		/**
		 * @return each element named tag, in order (as find gives it)
		 */
		public static List<String> findMultiple(String xml, String tag, boolean contentOnly)
		{
			List<String> found = new ArrayList<String>();
			String open = "<" + tag + ">";
			String close = "</" + tag + ">";
			// Searching again from start + 1 finds each opening tag once.
			for (int start = xml.indexOf(open); start >= 0; start = xml.indexOf(open, start + 1)) {
				// The closing tag is the first one after the opening tag: an element must not
				// contain another of its own name, and each opening tag needs a closing one or
				// substring throws.
				int end = xml.indexOf(close, start);
				String content = xml.substring(start + open.length(), end);
				if (!contentOnly) {
					found.add(xml.substring(start, end + close.length()));
				} else {
					// Content holding child elements comes back as it is, still escaped; only
					// plain text is unescaped.
					found.add(content.indexOf('<') >= 0 ? content : StringEscapeUtils.unescapeXml(content));
				}
			}
			return found;
		}

		/**
		 * @return the HL7 date/time (YYYY[MM[DD[HH[MM[SS[.S]]]]]][+/-ZZZZ]), or null if it is empty
		 */
		public static ZonedDateTime hl7Timestamp2DateTime(String hl7) throws HL7Exception
		{
			if (hl7 == null || hl7.trim().isEmpty()) {
				return null;
			}
			// Trimmed first, so a blank value gives null rather than a parse error; a malformed
			// value throws a DataTypeException.
			Calendar calendar = new CommonTS(hl7.trim()).getValueAsCalendar();
			return calendar.toInstant().atZone(calendar.getTimeZone().toZoneId());
		}
	}
}
