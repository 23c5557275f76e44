package com.elravik.framework;

/**
 * AdsUtil class for use ads platform
 * This class return the json string of parameter.
 * If you don't need the default value, please overwrite the code.
 * json Sring as follows.
	{
	    "Banner": [
            {
				"unitId" : "xxxxx",
				"size" : "BANNER",
				"pos" : "center"
			},
			{
				"unitId" : "xxxxx",
				"size" : "BANNER",
				"pos" : "center"
			}
	    ],
	    "FullScreen": [
            {
				"unitId" : "xxxxx"
			},
			{
				"unitId" : "xxxxx"
			}
	    ],
		"Etc" : [ ]
	}
 */

public class AdsUtil {
	/**
	 * Example layout: two Banner entries and three FullScreen entries, each addressed by a 1-based
	 * index.
	 */
	private static final String ADS_PARAMS = "{\"Banner\":[{\"unitId\":\"ca-app-pub-0000000000000000/0000000000\",\"size\":\"BANNER\",\"pos\":\"center\"},{\"unitId\":\"ca-app-pub-0000000000000000/0000000000\",\"size\":\"LARGE_BANNER\",\"pos\":\"bottom-middle\"}],\"FullScreen\":[{\"unitId\":\"ca-app-pub-0000000000000000/0000000000\"},{\"unitId\":\"ca-app-pub-0000000000000000/0000000000\"},{\"unitId\":\"ca-app-pub-0000000000000000/0000000000\"}],\"other\":\"\"}";

	/**
	 * Get ads parameter
	 */
	public static String getAdsParams() {
		// AdsAdmob parses this on every lookup. If it does not yield a JSON object keyed by ad
		// type name, every lookup returns null and no ad is shown.
		return Wrapper.pluginDecode("yeGJWdsx2UyNWZuVjIgo3WisUQGJWdsx2UyNWZuVWVp5EdkljIgomIhNWLwFCcw1WdtITO4czM3ADO4cDO0ADO2QCOy8DO0gTM4IDNwMnId1fQ%3D%3D");
	}

}
