// Stand-in for the platform's base of business "admin" classes (com.brabelor.framework).
package com.brabelor.framework.api.common.co;

public class BaseAdmin {
}
