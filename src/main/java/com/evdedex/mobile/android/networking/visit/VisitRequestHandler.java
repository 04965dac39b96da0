package com.evdedex.mobile.android.networking.visit;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileHttpResponse;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.LPNetworkException;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the visit requests (launch or continue) and the funnel events to the visit server.
 */
public class VisitRequestHandler {

    public static final String FUNNEL_INVITATION_EVENT = "invitation";
    public static final String FUNNEL_HOT_LEAD_EVENT = "hot_lead";

    private static final String FUNNEL_URL = "https://%s/api/v1/app/funnel";

    /**
     * Posts to the visit's continue URL, or to baseUrl (the launch URL) while the visit has none.
     * A 2xx answer is applied to the current visit and app settings through JsonParser; any other
     * status throws LPNetworkException carrying it.
     */
    public static LPMobileHttpResponse sendVisitRequest(LPMobileEnvironment env, Map<String, Object> extras,
            LPMobileVisit visit, String baseUrl) throws Exception {
        String url = visit.getContinueURL();
        if (url == null || url.isEmpty()) {
            url = baseUrl;
        }
        String postBody = JsonGenerator.generateVisitRequest(env, extras, visit.getVisitID());
        LPMobileLog.d("<VISIT REQUEST> url: " + url + ", PostBody: " + postBody);

        HttpResponse response = HttpHelper.sendPostRequest(url, "", postBody, null);
        int status = response.getStatusLine().getStatusCode();
        if (status < 200 || status >= 300) {
            LPMobileLog.e("<VISIT RESPONSE> Failed HTTP; status: " + response.getStatusLine());
            throw new LPNetworkException(status);
        }

        String responseBody = EntityUtils.toString(response.getEntity(), "UTF-8");
        LPMobileLog.d("<VISIT RESPONSE> " + responseBody);
        JsonParser.parseVisitResponse(responseBody);
        return new LPMobileHttpResponse(true);
    }

    /**
     * Reports a funnel event (FUNNEL_INVITATION_EVENT or FUNNEL_HOT_LEAD_EVENT) for the current
     * visit and, when the server accepts it, marks the visit's matching flag. Each event is sent
     * once per visit: nothing is sent while the flag is set or the visit has no id. Errors are
     * only logged.
     */
    public static synchronized void sendFunnelEvent(String event, LPMobileVisit visit, String visitDomain) {
        boolean isInvitation = FUNNEL_INVITATION_EVENT.equals(event);
        boolean reported = isInvitation ? visit.isInvitationFunnelReported() : visit.isHotleadFunnelReported();
        String visitId = visit.getVisitID();
        if (reported || visitId == null || visitId.isEmpty()) {
            LPMobileLog.d("<FUNNEL REQUEST> Skip funnel event: " + event + ", visit id: " + visitId + ", already reported: " + reported);
            return;
        }

        try {
            JSONObject body = new JSONObject();
            body.put("visit_id", visitId);
            body.put("event", event);
            HttpResponse response = HttpHelper.sendPostRequest(String.format(FUNNEL_URL, visitDomain), "",
                    body.toString(), null);
            int status = response.getStatusLine().getStatusCode();
            if (status == HttpStatus.SC_OK) {
                if (isInvitation) {
                    visit.setInvitationFunnelReported(true);
                } else {
                    visit.setHotleadFunnelReported(true);
                }
                LPMobileLog.d("<FUNNEL RESPONSE> Funnel event reported: " + event);
            } else {
                LPMobileLog.e("<FUNNEL RESPONSE> Failed to report funnel event: " + event + ", status: " + status);
            }
        } catch (JSONException e) {
            LPMobileLog.e(e);
        } catch (IOException e) {
            LPMobileLog.e(e);
        }
    }
}
