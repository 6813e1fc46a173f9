package com.jalvivio.client.android.api;

import java.io.Serializable;

/**
 * A way to pay for a recharge. The only kind is CreditCardPaymentMethod.
 */
public abstract class PaymentMethod implements Serializable {

	private static final long serialVersionUID = -2310006635629486879L;

}
