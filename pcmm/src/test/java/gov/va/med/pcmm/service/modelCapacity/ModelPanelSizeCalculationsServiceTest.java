/*
 * Recalculates a team's modeled capacity twice through ModelPanelSizeCalculationsService, once as
 * built and once after one position's override. The expected size per position comes from the
 * defaultBaseAndAdjustedModelPanelSize property, so the assertions hold for whatever value is
 * configured.
 */
package gov.va.med.pcmm.service.modelCapacity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gov.va.med.pcmm.model.position.Position;
import gov.va.med.pcmm.model.team.Team;
import gov.va.med.pcmm.service.ServiceTestData;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The modeled capacity of a primary care team: the station's model panel size for each staffed PCP
 * position, or the position's own capacity where it allows an override.
 */
@SpringBootTest
class ModelPanelSizeCalculationsServiceTest
{
	@Autowired
	private ModelPanelSizeCalculationsService modelPanelSizeCalculationsService;

	@Autowired
	private ServiceTestData data;

	@Value("${defaultBaseAndAdjustedModelPanelSize}")
	private long panelSize;

	@Test
	void eachStaffedPcpPositionCountsForThePanelSizeOrItsOwnCapacity() throws Exception
	{
		Team team = data.team("CAPACITY", "500", data.staff("101", "500"), data.staff("102", "500"));
		modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(team.getId());
		// For example, with a panel size of 1200, two staffed positions give 2400.
		assertEquals(2 * panelSize, data.find(Team.class, team.getId()).getModeledCapacity().longValue());

		Long positionId = data.positionIds(team).get(0);
		data.inTx(() -> {
			Position p = data.find(Position.class, positionId);
			// With the override on, this position counts its own 300 instead of the panel size.
			// With 1200 configured, the team then totals 1500, and that number appears in the
			// returned message.
			p.setAllowOverride(true);
			p.setPatientAllowedCapacity(300L);
		});
		String message = modelPanelSizeCalculationsService.calculateModelPanelSizeForTeamChanges(team.getId());
		assertEquals(panelSize + 300, data.find(Team.class, team.getId()).getModeledCapacity().longValue());
		assertEquals("The modeled capacity of team CAPACITY is now " + (panelSize + 300) + ".", message);
	}
}
