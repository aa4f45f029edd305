package gov.va.med.ciss.service.vistalink;

/**
 * The VA sign-on (KAAJEE) service, a parameter of {@link gov.va.med.ciss.service.vista.RpcServiceUtil}. None is
 * configured and no call goes through it: the connection spec alone says who signs on to VistA.
 */
public interface KaajeeService
{
}
