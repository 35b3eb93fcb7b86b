package kmchkaffirm.service;

import com.brabelor.framework.api.mvc.biz.IServiceBus;

import java.util.HashMap;

/**
 * Confirms the check result of a plan (C_PLAN_CODE) on a day (D_CHECK, yyyy-MM-dd).
 */
public interface IKmChkAffirmService extends IServiceBus {

	/** SUCCESS, or FAIL when the result could not be read or written. */
	public String kmChkConfirm(HashMap<String, Object> paraMap);
}
