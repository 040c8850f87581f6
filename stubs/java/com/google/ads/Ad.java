// Stand-in for the ad network's ad type (an ad service, not rebuilt).
package com.google.ads;

public interface Ad {
}
