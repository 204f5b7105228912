/*
 * Jackson binding for a login reply: call and error fields, status, account flags, login
 * timestamps, a nested profile and a nested session cookie. Unknown keys are ignored at all three
 * levels, because the outer class and both nested classes carry the annotation. Absent keys leave
 * defaults, so profile and sessionInfo are null when their objects are missing. Every type here is
 * Serializable.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseGigyaLogin implements Serializable {

    public String callId;
    public int errorCode;
    public String errorMessage;
    public String errorDetails;

    public int statusCode;
    public String statusReason;

    // activity
    public String UID;
    public String UIDSignature;
    // Typed int, unlike the other timestamp fields, which keep their values as String text.
    public int signatureTimestamp;
    public boolean isActive;
    public boolean isRegistered;
    public boolean isVerified;

    // login info
    public String loginProvider;
    public String lastLogin;
    public String lastLoginTimestamp;
    public String lastUpdatedTimestamp;
    public String lastUpdated;

    public String created;
    public String createdTimestamp;
    public String oldestDataUpdated;
    public String oldestDataUpdatedTimestamp;

    public String socialProviders;

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class Profile implements Serializable {
        public String email;
        public String nickname;
        public String firstName;
        public String lastName;

    }
    public Profile profile;

    @JsonIgnoreProperties (ignoreUnknown = true)
    public static class SessionInfo implements Serializable {
        public String cookieName;
        public String cookieValue;

    }
    public SessionInfo sessionInfo;
}
