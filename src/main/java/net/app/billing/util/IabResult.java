/*
 * An immutable pair of a response code and a log message; success means exactly code 0, and every
 * other code, positive or negative, is a failure.
 */
package net.app.billing.util;

/**
 * Outcome of a billing operation: the billing service's response code (0 OK, 1 user canceled,
 * 3 billing unavailable, 4 item unavailable, 6 error, 7 already owned, 8 not owned) or one of
 * the helper's own negative codes (IabHelper.IABHELPER_*), with a message for the log.
 */
public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() {
		return response;
	}

	public boolean isSuccess() {
		return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Example: "IabResult: User canceled (response -1005)", which is the text IabHelper logs.
		return "IabResult: " + message + " (response " + response + ")";
	}
}
