package dataservice.service;

/**
 * Product data service of the core system.
 */
public interface IPdCoreService {

	/** Switch of a product's core interface: "1" open, "0" not used. */
	public String getCoreSwitchByCode(String c_PD_CODE, String c_CORE_IF_CODE);
}
