package com.galridex.applicationlevel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.galridex.learn.reader.BuildConfig;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;

import io.branch.referral.Branch;
import ly.count.android.sdk.Countly;

/**
 * The application object (named in the manifest). It holds the ids of the current session in
 * memory, restores them from the saved login when the process starts, and starts the SDKs that
 * must be ready before any screen. WorkManager is initialised on demand with its default
 * configuration.
 */
public class ApplicationLevel extends Application implements Configuration.Provider {

    private static ApplicationLevel sInstance;

    private String orgId = "";
    private String userId = "";
    private String sessionId = "";
    private String deviceName = "";
    private String osVersion = "";
    private String appVersion = "";
    private boolean ipBasedUrl;

    public static ApplicationLevel getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        SessionUtility session = SessionUtility.getInstance(this);
        if (session.isLoggedIn()) {
            HashMap<String, String> user = session.getUserDetails();
            userId = user.get("user_id");
            orgId = user.get("organisation_id");
            sessionId = user.get("auth_token");
        }
        Branch.getAutoInstance(this);
        if (Utility.isCountly(this)) {
            Countly.sharedInstance().init(this, ApiClient.getRootUrl(), BuildConfig.ALIAS);
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    /** The user id; written through setUserId. */
    public String getUserId_2() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The auth token of the login ("" when offline or logged out). */
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion == null ? "" : appVersion;
    }

    /** True when the organisation asks for the IP root instead of the URL root. */
    public boolean isIpBasedUrl() {
        return ipBasedUrl;
    }

    public void setIpBasedUrl(boolean ipBasedUrl) {
        this.ipBasedUrl = ipBasedUrl;
    }
}
