/*
 * Jackson binding for a registration reply: error fields, per-field validation errors, a
 * registration token, account identity, flags, timestamps, a profile and unverified emails. Only
 * the outer class has the ignoreUnknown annotation, and absent keys leave lists and nested objects
 * null. Every type here is Serializable.
 */
package com.valroto.android.foxadhd.data.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;

@JsonIgnoreProperties (ignoreUnknown = true)
public class ResponseGigyaReg implements Serializable {

    public String callId;
    public int errorCode;
    public String errorMessage;
    public String errorDetails;

    // Null, not empty, when the reply has no validationErrors key, so check it before iterating.
    public ArrayList<ValidationErrors> validationErrors;
    public String regToken;
    public String loginProvider;
    public String UID;
    public String UIDSignature;
    public int signatureTimestamp;
    public String created;
    public String createdTimestamp;
    public String lastLogin;
    public String lastLoginTimestamp;
    public boolean isActive;
    public boolean isRegistered;
    public boolean isVerified;
    public String lastUpdated;
    public String lastUpdatedTimestamp;

    // Unlike the outer class, this type and Profile carry no ignoreUnknown annotation, so the
    // mapper's own configuration decides what happens to unknown keys inside them.
    public static class ValidationErrors implements Serializable {
        public String fieldName;
        public int errorCode;
        public String message;
    }
    public String iRank;

    public String oldestDataUpdated;
    public String oldestDataUpdatedTimestamp;
    public String socialProviders;

    public static class Profile implements Serializable{
        public String email;
        public String firstName;
        public String lastName;
        public String gender;
        public String age;
        public String country;
    }
    public Profile profile;

    public ArrayList<String> unverifiedEmails;
}
