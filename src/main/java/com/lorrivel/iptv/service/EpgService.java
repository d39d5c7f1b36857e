/*
 * Builds one GET query that asks the EPG server for the programmes of a list of channels within a
 * time window, and turns the JSON array it returns into EpgChannel objects holding EpgProgram
 * events. getInstance reads the base URL from a string resource. fetchEpg then downloads through
 * HttpService.get, which blocks, and parses each entry, so it has to run off the main thread.
 */
package com.lorrivel.iptv.service;

import android.content.Context;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.EpgProgram;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Online EPG service. One GET asks for the programmes of many channels, each sent as an id/name
 * pair (the EPG id, else the name is matched); the answer is a JSON array with one entry per
 * channel asked: its EPG id, the name sent (alias) and the events sorted by start (none for a
 * channel not found).
 */
public class EpgService {
    Context context;
    String baseUrl;

    /**
     * One channel of the answer. events keeps the server's order, and each programme gets the
     * entry's channelId copied in.
     */
    public static class EpgChannel {
        public String channelId;
        public String alias;
        public List<EpgProgram> events = new ArrayList<EpgProgram>();
    }

    private EpgService(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    /**
     * Reads epg_service_url on every call and returns a new object built with it.
     */
    public static synchronized EpgService getInstance(final Context context) {
        String baseUrl = context.getResources().getString(R.string.epg_service_url);
        return new EpgService(context, baseUrl);
    }

    /**
     * Runs synchronously. Programmes overlapping [tsFrom, tsTo], times in ms.
     */
    public List<EpgChannel> fetchEpg(ArrayList<Channel> channels, String lang, long tsFrom, long tsTo) throws Exception {
        // For lang "en", from 1000 and to 2000, the query begins ?lang=en&from=1000&to=2000, with
        // the times sent as raw numbers.
        StringBuilder url = new StringBuilder(baseUrl).append("?lang=").append(URLEncoder.encode(lang, "utf-8"))
                .append("&from=").append(tsFrom).append("&to=").append(tsTo);
        // Each channel adds one id and one name parameter in list order, with null sent as an
        // empty value, so the nth id stays paired with the nth name. An empty list sends only the
        // language and the window.
        for (Channel c : channels) {
            url.append("&id=").append(URLEncoder.encode(c.channelId != null ? c.channelId : "", "utf-8"))
                    .append("&name=").append(URLEncoder.encode(c.name != null ? c.name : "", "utf-8"));
        }

        JSONArray list = new JSONArray(HttpService.get(url.toString()));
        List<EpgChannel> result = new ArrayList<EpgChannel>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            EpgChannel epgChannel = new EpgChannel();
            // channelId and events are required: a missing key makes getString or getJSONArray
            // throw JSONException, and the whole call fails. A missing alias becomes null.
            epgChannel.channelId = item.getString("channelId");
            epgChannel.alias = item.optString("alias", null);
            JSONArray events = item.getJSONArray("events");
            for (int j = 0; j < events.length(); j++) {
                JSONObject event = events.getJSONObject(j);
                EpgProgram p = new EpgProgram();
                p.channelId = epgChannel.channelId;
                // start and stop must be numbers. title, subtitle and description become empty
                // strings when they are absent.
                p.start = event.getLong("start");
                p.stop = event.getLong("stop");
                p.title = event.optString("title");
                p.subtitle = event.optString("subtitle");
                p.description = event.optString("description");
                epgChannel.events.add(p);
            }
            result.add(epgChannel);
        }
        return result;
    }
}
