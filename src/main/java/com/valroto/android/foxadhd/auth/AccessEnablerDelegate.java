/*
 * Turns each callback of the access enabler interface into a Message sent to the Handler given at
 * construction. Every Bundle carries an op_code from the OP_ constants and a readable "message",
 * plus keys specific to that callback, which the receiver must read by the same names. The
 * provider-list callback also does its own work first: it fetches a provider filter list over HTTP
 * and keeps only the allowed providers before sending. The Context is used only to read the
 * configured base address for that fetch.
 */
package com.valroto.android.foxadhd.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.adobe.adobepass.accessenabler.a.g;
import com.adobe.adobepass.accessenabler.api.d;
import com.adobe.adobepass.accessenabler.d.c;
import com.adobe.adobepass.accessenabler.d.f;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valroto.android.foxadhd.R;
import com.valroto.android.foxadhd.data.json.MvpdFilterList;
import com.github.bellatix.support.a.Request;
import com.github.bellatix.support.a.RequestBuilder;
import com.github.bellatix.support.a.Response;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;

public class AccessEnablerDelegate implements d {
    /**
     * Codes stored under "op_code". They are instance fields, not static, so a receiver needs an
     * instance of this class to compare against them.
     */
    public final int OP_REQUESTOR_COMPLETE = 0;
    public final int OP_AUTHENTICATION_STATUS = 1;
    public final int OP_TOKEN = 2;
    public final int OP_TOKEN_REQUEST_FAILED = 3;
    public final int OP_SELECTED_PROVIDER = 4;
    public final int OP_DISPLAY_PROVIDER_DIALOG = 5;
    public final int OP_NAVIGATE_TO_URL = 6;
    public final int OP_SEND_TRACKING_DATA = 7;
    public final int OP_SET_METADATA_STATUS = 8;
    public final int OP_PREAUTHORIZED_RESOURCES = 9;
    private Handler handler;
    private Context context;

    public AccessEnablerDelegate(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }

    /**
     * The base bundle shared by every callback; "message" is left out rather than stored as null
     * when none is given.
     */
    private Bundle createMessageBundle(int opCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("op_code", opCode);
        if (message != null) {
            bundle.putString("message", message);
        }
        return bundle;
    }

    /**
     * The status int goes under "status", next to the text copy in "message".
     */
    @Override
    public void a(int status) {
        String message = "setRequestorComplete(" + status + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_REQUESTOR_COMPLETE, message);
        bundle.putInt("status", status);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void a(int status, String errorCode) {
        String message = "setAuthenticationStatus(" + status + ", "
                + errorCode + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_AUTHENTICATION_STATUS, message);
        bundle.putInt("status", status);
        bundle.putString("err_code", errorCode);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * The receiver gets the token under "token" and its resource under "resource_id".
     */
    @Override
    public void a(String token, String resourceId) {
        String message = "setToken(" + token + ", " + resourceId + ")";
        // The token itself is kept out of the log
        c.a("AccessEnablerDelegate", "setToken(<hidden>, " + resourceId + ")");
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_TOKEN, message);
        bundle.putString("resource_id", resourceId);
        bundle.putString("token", token);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void a(String resourceId, String errorCode, String errorDesc) {
        // The resource id, error code and description each get their own key, so the receiver does
        // not have to parse "message".
        String message = "tokenRequestFailed(" + resourceId + ", " + errorCode
                + ", " + errorDesc + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_TOKEN_REQUEST_FAILED, message);
        bundle.putString("resource_id", resourceId);
        bundle.putString("err_code", errorCode);
        bundle.putString("err_description", errorDesc);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * A null provider is accepted: the log shows null, and both "mvpd_id" and "mvpd_name" are
     * stored as null.
     */
    @Override
    public void a(g provider) {
        String message;
        if (provider != null) {
            message = "selectedProvider(" + provider.a() + ")";
        } else {
            message = "selectedProvider(null)";
        }
        c.a("AccessEnablerDelegate", message);

        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_SELECTED_PROVIDER, message);
        bundle.putString("mvpd_id", provider == null ? null : provider.a());
        bundle.putString("mvpd_name", provider != null ? provider.b() : null);

        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    /**
     * Fetches the filter list with a 3000 ms timeout, accepting only HTTP 200. On IOException the
     * error is logged and filterList stays null.
     */
    @Override
    public void a(ArrayList<g> mvpds) {
        String message = "displayProviderDialog(" + mvpds.size() + " mvpds)";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_DISPLAY_PROVIDER_DIALOG, message);
        ArrayList<String> data = new ArrayList<String>();
        MvpdFilterList filterList = null;
        try {
            Request request = new RequestBuilder().get(context.getString(R.string.mvpd_config_url_base) + "vendor/mvpd_providers.php");
            request.timeout(3000);
            Response response = request.acceptStatus(new Integer[]{HttpStatus.SC_OK}).execute();
            // Jackson maps the response stream straight onto MvpdFilterList.
            filterList = new ObjectMapper().readValue(response.getStream(), MvpdFilterList.class);
        } catch (IOException e) {
            c.c("AccessEnablerDelegate", e.toString());
        }
        // Without the filter list every provider the access enabler offers is listed.
        for (g mvpd : mvpds) {
            try {
                // With a filter list, a provider is kept only if its a() value appears in
                // providers.prod; the value added to the list is f(), not that id.
                if (filterList == null || filterList.providers.prod.contains(mvpd.a())) {
                    data.add(mvpd.f());
                }
            } catch (IOException e) {
                c.c("AccessEnablerDelegate", e.toString());
            }
        }
        // Sent even when nothing matched; the receiver then gets an empty "mvpd_data" list.
        bundle.putStringArrayList("mvpd_data", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void b(ArrayList<String> resources) {
        String message = "preauthorizedResources(" + f.a(resources, ", ") + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_PREAUTHORIZED_RESOURCES, message);
        // The resources list goes under "resources" unchanged; only the text in "message" is
        // joined with ", ".
        bundle.putStringArrayList("resources", resources);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void a(String url) {
        String message = "navigateToUrl(" + url + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_NAVIGATE_TO_URL, message);
        bundle.putString("url", url);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void a(com.adobe.adobepass.accessenabler.a.d typeEnum,
                  ArrayList<String> data) {
        String message = "sendTrackingData(" + f.a(data, "|") + ", "
                + typeEnum.a() + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_SEND_TRACKING_DATA, message);
        // The int from typeEnum.a() goes under "event_type", and the raw data list under
        // "event_data".
        bundle.putInt("event_type", typeEnum.a());
        bundle.putStringArrayList("event_data", data);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    @Override
    public void a(com.adobe.adobepass.accessenabler.a.e key,
                  com.adobe.adobepass.accessenabler.a.f status) {
        String message = "setMetadataStatus(" + key.a() + ", "
                + status + ")";
        c.a("AccessEnablerDelegate", message);
        Message msg = handler.obtainMessage();
        Bundle bundle = createMessageBundle(OP_SET_METADATA_STATUS, message);
        // Key and status are stored as Serializable objects, so the receiver reads them back with
        // getSerializable and casts them to their types.
        bundle.putSerializable("key", key);
        bundle.putSerializable("result", status);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
}
