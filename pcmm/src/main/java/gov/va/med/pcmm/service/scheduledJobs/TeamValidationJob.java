/*
 * Each scheduled run reads the teams flagged for validation and hands each to the async helper. It
 * then blocks until every returned future is done, discarding their strings.
 */
package gov.va.med.pcmm.service.scheduledJobs;

import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.persistence.dao.team.TeamDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Validates, on the cadence in settings, each team flagged as needing validation, and waits for them.
 */
@Service
@Profile("unattended")
public class TeamValidationJob
{
	private static final Logger log = LoggerFactory.getLogger(TeamValidationJob.class);

	@Autowired
	private TeamValidationJobAsyncHelper asyncHelper;

	@Autowired
	private TeamDAO teamDAO;

	@Scheduled(initialDelayString = "${scheduledJobs.startupDelayMillis}", fixedDelayString = "${scheduledJobs.teamValidation.fixedDelay}")
	public void performTeamValidation() throws InterruptedException, ExecutionException
	{
		List<Team> teams = teamDAO.findTeamsNeedingValidation();
		List<Future<String>> results = new ArrayList<>();
		for (Team team : teams) {
			results.add(asyncHelper.validateTeam(team));
		}
		for (Future<String> result : results) {
			// There is no timeout, so a hung validation holds up the run. A failed validation
			// rethrows its ExecutionException here, so later futures are not waited on and the
			// count is not logged.
			result.get();
		}
		// The count is of teams submitted, not of teams that passed.
		log.info("Team validation validated {} teams", teams.size());
	}
}
