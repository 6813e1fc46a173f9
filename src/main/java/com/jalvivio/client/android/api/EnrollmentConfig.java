/*
 * Wraps the questions EnrollmentConfigJSON reads from the enrollmentConfig reply. The elements may
 * be instances of the entry or selection subclasses.
 */
package com.jalvivio.client.android.api;

import java.io.Serializable;
import java.util.List;

/**
 * Which custom questions the enrolment form asks.
 */
public class EnrollmentConfig implements Serializable {

	private static final long serialVersionUID = -4550336923211468106L;
	private List<EnrollmentConfigField> config;

	public List<EnrollmentConfigField> getConfig() {
		return config;
	}
	public void setConfig(List<EnrollmentConfigField> config) {
		this.config = config;
	}
}
