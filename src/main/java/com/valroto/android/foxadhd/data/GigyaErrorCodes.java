/*
 * Holds two separate ways to turn numeric login-service return codes into text. messageMap is a
 * static table from code to a fixed English description, filled once when the class loads.
 * decodeLoginMessages ignores that table and maps a small set of codes to localized string
 * resources, formatting every other code into a generic message. Both share only the numeric
 * codes; the table itself is never read inside this class.
 */
package com.valroto.android.foxadhd.data;

import android.content.Context;
import android.util.SparseArray;

import com.valroto.android.foxadhd.R;

/**
 * Provides a map of return codes with their associated description symbols.
 *
 */
public class GigyaErrorCodes
{
    /**
     * These codes get their own wording in decodeLoginMessages, and they must stay compile-time
     * constants because they are used as switch case labels there.
     */
    private static final int GIGYA_ERROR_NO_USER_OR_PWD = 403047;
    private static final int GIGYA_ERROR_TIMEOUT_CLIENT = 504001;
    private static final int GIGYA_ERROR_TIMEOUT_SERVER = 504002;

    /**
     * Each of these codes also has an English entry in messageMap, but decodeLoginMessages gives
     * it a separate localized resource string instead of using that entry.
     */
    private static final int GIGYA_ERROR_ACCOUNT_DISABLED = 403041;
    private static final int GIGYA_ERROR_ACCOUNT_UNKNOWN = 403042;
    private static final int GIGYA_ERROR_LOGINID_EXISTS = 403043;
    private static final int GIGYA_ERROR_UNDERAGE = 403044;
    private static final int GIGYA_ERROR_ACCOUNT_PENDING_REGISTRATION = 206001;
    private static final int GIGYA_ERROR_ACCOUNT_PENDING_VERIFICATION = 206002;

    /**
     * Lookups with get(code) return null for any code not put below, so callers need a fallback.
     * Descriptions are not unique: 403012 and 500024 both read "No valid session", so a message
     * cannot be reliably mapped back to one code.
     */
    public static final SparseArray<String> messageMap = new SparseArray<String>();
    static
    {
        // Keys are written in ascending order, and each code is put exactly once, so no entry
        // overwrites an earlier one.
        messageMap.put(0, "Success");
        messageMap.put(100001, "Data pending");
        messageMap.put(200001, "Operation canceled");
        messageMap.put(200003, "Permission not granted");
        messageMap.put(200008, "OK with errors");
        messageMap.put(206001, "Account pending registration");
        messageMap.put(206002, "Account pending verification");
        messageMap.put(206003, "Account missing loginID");
        messageMap.put(301001, "Invalid data center");
        messageMap.put(400001, "Invalid request format");
        messageMap.put(400002, "Missing required parameter");
        messageMap.put(400003, "Unique identifier exists");
        messageMap.put(400004, "Invalid parameter format");
        messageMap.put(400006, "Invalid parameter value");
        messageMap.put(400007, "Duplicate value");
        messageMap.put(400008, "Invalid authentication header");
        messageMap.put(400009, "Validation error");
        messageMap.put(400011, "Invalid redirect URI");
        messageMap.put(400012, "Invalid response type");
        messageMap.put(400013, "Unsupported grant type");
        messageMap.put(400014, "Invalid grant");
        messageMap.put(400015, "Code expired");
        messageMap.put(400020, "Schema validation failed");
        messageMap.put(400021, "CAPTCHA verification failed");
        messageMap.put(400022, "Unique index validation\u00A0");
        messageMap.put(400023, "Invalid type validation\u00A0");
        messageMap.put(400024, "Dynamic fields\u00A0validation\u00A0");
        messageMap.put(400025, "Write access\u00A0validation");
        messageMap.put(400026, "Invalid format\u00A0validation\u00A0");
        messageMap.put(400027, "Required value\u00A0validation\u00A0");
        messageMap.put(400050, "Security\u00A0verification\u00A0failed\u00A0");
        messageMap.put(400060, "Missing required provider parameter");
        messageMap.put(400070, "Missing required recipients parameter");
        messageMap.put(400080, "Missing required body parameter");
        messageMap.put(400090, "Missing required subject parameter");
        messageMap.put(400092, "Missing required ApiKey parameter");
        messageMap.put(400093, "Invalid ApiKey parameter");
        messageMap.put(400094, "Missing required uid parameter");
        messageMap.put(400095, "Invalid uid parameter");
        messageMap.put(400096, "Not supported");
        messageMap.put(400097, "Missing required timestamp parameter");
        messageMap.put(400098, "Invalid timestamp parameter");
        messageMap.put(400099, "Invalid provider");
        messageMap.put(400100, "No providers");
        messageMap.put(400101, "Popup blocked");
        messageMap.put(400102, "Invalid event handler");
        messageMap.put(400103, "Invalid containerID");
        messageMap.put(400106, "Not connected");
        messageMap.put(400120, "Invalid site domain");
        messageMap.put(400122, "Provider configuration error");
        messageMap.put(400124, "Limit reached");
        messageMap.put(400125, "Unable to post comment: You've exceeded the rate limit");
        messageMap.put(400127, "Insufficient points to redeem");
        messageMap.put(401000, "Invalid\u00A0policy\u00A0configuration");
        messageMap.put(403001, "Invalid session token");
        messageMap.put(403002, "Too much time has elapsed.");
        messageMap.put(403003, "Invalid request signature");
        messageMap.put(403004, "Duplicate nonce");
        messageMap.put(403005, "Unauthorized user");
        messageMap.put(403006, "Secret Sent Over Http");
        messageMap.put(403007, "Permission denied");
        messageMap.put(403008, "Invalid OpenID Url");
        messageMap.put(403009, "Provider session expired");
        messageMap.put(403010, "Invalid Secret");
        messageMap.put(403011, "Session has expired");
        messageMap.put(403012, "No valid session");
        messageMap.put(403015, "Missing request referrer");
        messageMap.put(403017, "Unexpected provider user");
        messageMap.put(403022, "Permission not requested");
        messageMap.put(403023, "No user permission");
        messageMap.put(403024, "Provider limit reached");
        messageMap.put(403025, "Invalid token");
        messageMap.put(403026, "Unauthorized\u00A0access\u00A0error");
        messageMap.put(403030, "Session expired retry");
        messageMap.put(403031, "Approved by moderator");
        messageMap.put(403035, "No user cookie");
        messageMap.put(403036, "Unauthorized partner");
        messageMap.put(403037, "Post denied");
        messageMap.put(403040, "No login ticket");
        messageMap.put(403041, "Account disabled");
        messageMap.put(403042, "Invalid loginID");
        messageMap.put(403043, "Login identifier exists");
        messageMap.put(403044, "Underage user");
        messageMap.put(403045, "Invalid\u00A0site\u00A0configuration\u00A0error");
        messageMap.put(403046, "Default application configuration error");
        messageMap.put(403047, "There is no user with that username or email");
        messageMap.put(404000, "Not found");
        messageMap.put(404001, "Friend not found");
        messageMap.put(404002, "Category not found");
        messageMap.put(404003, "UID not found");
        messageMap.put(405001, "Invalid API method");
        messageMap.put(409001, "Identity exists");
        messageMap.put(413001, "Request entity too large");
        messageMap.put(413002, "Comment text too large");
        messageMap.put(500001, "General Server Error");
        messageMap.put(500002, "Server login error");
        messageMap.put(500014, "Session migration error");
        messageMap.put(500020, "Invalid site ID");
        messageMap.put(500023, "Provider error");
        messageMap.put(500024, "No valid session");
        messageMap.put(500026, "Network error");
        messageMap.put(500028, "Database error");
        messageMap.put(500030, "Invalid site domain");
        messageMap.put(500031, "No provider application");
        messageMap.put(500032, "Load failed");
        messageMap.put(501001, "Invalid API method");
        messageMap.put(504001, "Timeout");
        messageMap.put(504002, "Request Timeout");
    }

    /**
     * Needs a Context only to resolve string resources. For example, 403047 yields the bad
     * user-or-password string, 0 yields the success string, and an unlisted code such as 400001
     * falls to the default branch.
     */
    public static String decodeLoginMessages(Context context, int errorCode)
    {
        String message;

        switch (errorCode)
        {
            case GIGYA_ERROR_NO_USER_OR_PWD:
                message = context.getString(R.string.gigya_error_bad_user_or_password);
                break;

            // Both the client and the server timeout codes, 504001 and 504002, produce the same
            // timeout message.
            case GIGYA_ERROR_TIMEOUT_CLIENT:
                //fall through
            case GIGYA_ERROR_TIMEOUT_SERVER:
                message = context.getString(R.string.gigya_error_timeout);
                break;
            case GIGYA_ERROR_ACCOUNT_DISABLED:
                message = context.getString(R.string.gigya_error_account_disabled);
                break;
            case GIGYA_ERROR_ACCOUNT_UNKNOWN:
                message = context.getString(R.string.gigya_error_invalid_loginid);
                break;
            case GIGYA_ERROR_LOGINID_EXISTS:
                message = context.getString(R.string.gigya_error_account_exists);
                break;
            case GIGYA_ERROR_UNDERAGE:
                message = context.getString(R.string.gigya_error_underage);
                break;
            case GIGYA_ERROR_ACCOUNT_PENDING_REGISTRATION:
                message = context.getString(R.string.gigya_error_registration_incomplete);
                break;
            case GIGYA_ERROR_ACCOUNT_PENDING_VERIFICATION:
                message = context.getString(R.string.gigya_error_pending_verification);
                break;
            // Zero is the success code here, matching the "Success" entry in messageMap.
            case 0:
                //success case
                message = context.getString(R.string.gigya_error_success);
                break;
            default:
                // The numeric code is passed as the format argument, so gigya_error_other must
                // hold a placeholder that accepts an int.
                message = context.getString(R.string.gigya_error_other, errorCode);
        }
        return message;
    }
}
