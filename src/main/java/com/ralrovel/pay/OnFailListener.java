/*
 * Receives a PayError when a payment step reports a failure.
 */
package com.ralrovel.pay;

public interface OnFailListener {

		void onFailure(PayError error);
}
