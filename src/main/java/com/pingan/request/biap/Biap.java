/*
 * Holds one lazily created, process-wide instance that stores an app id, app key and base URL.
 * setConfig fills all three, choosing the production or test base URL from ApiConstants by its
 * flag, and later calls overwrite earlier ones.
 */
package com.pingan.request.biap;

import com.pingan.request.biap.common.ApiConstants;

public class Biap {

    private static Biap instance = null;
    private String mAppId;
    private String mAppKey;
    private String mUrl;

    public static Biap getInstance() {
        if (instance == null) {
            synchronized (Biap.class) {
                if (instance == null) {
                    instance = new Biap();
                }
            }
        }
        return instance;
    }

    public void setConfig(String appId, String appKey, boolean isProduce) {
        mAppId = appId;
        mAppKey = appKey;
        if (!isProduce) {
            mUrl = ApiConstants.URL_TEST;
        } else {
            mUrl = ApiConstants.URL_PRODUCT;
        }
    }


}
