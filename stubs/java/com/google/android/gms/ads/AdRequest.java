// Stand-in for the ads SDK's AdRequest (not served here; ads are not rebuilt): built from the
// screens' test device ids, and nothing is ever fetched with it.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		/**
		 * The id is ignored here, unlike the ads SDK, where it marks a device for test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
