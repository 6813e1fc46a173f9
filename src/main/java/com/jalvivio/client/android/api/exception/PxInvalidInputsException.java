package com.jalvivio.client.android.api.exception;

import java.util.List;
import java.util.Map;

/**
 * The server rejected some inputs: error codes (null_field, too_low, too_high, too_short,
 * too_long, invalid_date, invalid) by field name. Nested fields are named with a path such as
 * payment/cardNumber.
 */
public class PxInvalidInputsException extends Exception {

	private static final long serialVersionUID = 8890513577125040274L;
	private final Map<String, List<String>> errorsByField;

	public PxInvalidInputsException(Map<String, List<String>> errorsByField) {
		super("invalid_inputs");
		this.errorsByField = errorsByField;
	}

	public Map<String, List<String>> getErrorsByField() {
		return errorsByField;
	}
}
