package gov.va.med.pcmm.web;

import gov.va.med.ciss.model.security.CISSUser;
import gov.va.med.ciss.model.security.DutyStation;
import gov.va.med.ciss.model.terminology.VAFacility;
import gov.va.med.ciss.persistent.SecurityDAO;

import java.io.Serializable;
import java.util.SortedSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.WebApplicationContext;

/**
 * The signed-in user's session: the station the user works at now (the site context),
 * which starts at the user's first duty station.
 */
@Component("cissSession")
@Scope(value = WebApplicationContext.SCOPE_SESSION, proxyMode = ScopedProxyMode.TARGET_CLASS)
public class CISSSession implements Serializable
{
	private static final long serialVersionUID = 3161824733907431954L;

	/**
	 * The field is transient, so the DAO is not serialized with the session.
	 */
	@Autowired
	private transient SecurityDAO securityDAO;

	private VAFacility siteContext;

	/**
	 * @return the station the user works at now; at first the user's first duty station, or null when the user has none
	 */
	@Transactional(readOnly = true)
	public VAFacility getSiteContext()
	{
		// The site context is looked up lazily. While the result stays null, each call looks it up
		// again.
		if (siteContext == null)
		{
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// The user is loaded by the authentication's name, not taken from the principal.
			CISSUser user = authentication == null ? null : securityDAO.getUserByName(authentication.getName());
			SortedSet<DutyStation> dutyStations = user == null ? null : user.getDutyStations();
			if (dutyStations != null && !dutyStations.isEmpty())
			{
				// dutyStations is a SortedSet, so first() is the lowest duty station in its
				// ordering.
				siteContext = dutyStations.first().getFacility();
			}
		}
		return siteContext;
	}

	public void setSiteContext(VAFacility siteContext)
	{
		this.siteContext = siteContext;
	}
}
