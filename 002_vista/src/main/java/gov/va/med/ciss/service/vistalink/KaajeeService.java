package gov.va.med.ciss.service.vistalink;

/**
 * The VA sign-on (KAAJEE) service. {@link gov.va.med.ciss.service.vista.RpcServiceUtil} keeps one with its
 * connection spec; no call here goes through it, the spec alone says who signs on to VistA.
 */
public interface KaajeeService
{
}
