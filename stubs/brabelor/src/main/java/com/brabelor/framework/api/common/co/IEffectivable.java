// Stand-in for the platform's marker of pojos with validity dates (com.brabelor.framework).
package com.brabelor.framework.api.common.co;

public interface IEffectivable {
}
