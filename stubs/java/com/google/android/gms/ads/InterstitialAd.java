// Stand-in for the ads SDK's InterstitialAd (not served here; ads are not rebuilt): the screens
// only hold a reference to one.
package com.google.android.gms.ads;

/**
 * Has none of the SDK class's loading or showing methods.
 */
public class InterstitialAd {
}
