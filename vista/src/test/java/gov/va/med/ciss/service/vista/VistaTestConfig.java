package gov.va.med.ciss.service.vista;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The vista beans (the MVI client of hl7v3, also under gov.va.med.ciss, is left out).
 */
@Configuration
@ComponentScan({"gov.va.med.ciss.service.vista", "gov.va.med.ciss.service.vistalink"})
class VistaTestConfig
{
}
