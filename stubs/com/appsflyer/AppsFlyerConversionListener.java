/* Stand-in for AppsFlyer's attribution listener (old 4.x API): the members this project calls. */
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {

    void onAppOpenAttribution(Map<String, String> attributionData);

    void onAttributionFailure(String error);
}
