// Stand-in for the platform's bean root type (com.brabelor.framework): supertype of all pojos.
package com.brabelor.framework.api.common.co;

import java.io.Serializable;

public abstract class BaseBean implements Serializable {
	private static final long serialVersionUID = 1L;
}
