// Stand-in for the ad network's ad request (an ad service, not rebuilt): it requests nothing.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
