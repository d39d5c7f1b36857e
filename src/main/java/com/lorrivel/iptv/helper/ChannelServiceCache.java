/*
 * Maps EPG channel ids to service names and back, keeps both directions in memory, and turns them
 * into drawable logo ids. replaceMappings rewrites the ZCHANNELIDSERVICE table and both maps and
 * stamps lastUpdate. On a miss, resolveLogo fills the maps from that table. isStale compares the
 * stamp against a ttl read from resources. One process-wide instance is reached through
 * getInstance.
 */
package com.lorrivel.iptv.helper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.service.XmlChannelParser;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class ChannelServiceCache {

    static ChannelServiceCache instance;
    final String picPrefix = "pic_";
    /**
     * lastUpdate starts at 0, so isStale reports true until the first replaceMappings.
     */
    long lastUpdate = 0, ttl = 0;
    /**
     * Keyed by lowercased channel id; the reverse map below is keyed by lowercased service name
     * and holds the id as given.
     */
    HashMap<String, HashSet<String>> channelServices = new HashMap<String, HashSet<String>>();
    HashMap<String, String> serviceChannels = new HashMap<String, String>();

    public static synchronized ChannelServiceCache getInstance() {
        if (instance == null)
            instance = new ChannelServiceCache();
        return instance;
    }

    ChannelServiceCache() {
        ttl = Utility.getInteger(R.integer.channel_service_ttl_ms_update);
    }

    /**
     * Looks up a static int field of R.drawable by lowercased name. Any failure,
     * such as a missing field, yields -1.
     */
    private int findDrawableId(String name) {
        int id = -1;

        try {
            Field f = R.drawable.class.getDeclaredField(name.toLowerCase());
            id = f.getInt(null);
        } catch (Exception ex) {
        }
        return id;
    }

    /*
     * find a logo (resource id) for the given combination of set of services and EPG ChannelID.
     * loads from database if not found anything.
     */
    public int resolveLogo(SQLiteDatabase dbRo, String serviceName, String channelId) {

        if (channelId == null && serviceName == null)
            return -1;

        HashSet<String> serviceNames = new HashSet<String>();

        if (serviceName != null && serviceName.length() > 0)
            serviceNames.add(serviceName);

        String sql = "";
        int drawableId = -1;

        // A given service name wins: the channel's cached services and the database are consulted
        // only when no name is passed.
        if (serviceNames.size() == 0 && channelId != null && channelId.length() > 0) {
            serviceNames = channelServices.get(channelId.toLowerCase());
        }

        if (serviceNames == null || serviceNames.size() == 0) {
            if (channelId != null && channelId.length() > 0) {
                Cursor cursor = null;

                sql = "SELECT ZSERVICE FROM ZCHANNELIDSERVICE WHERE ZCHANNELID=?";

                try {
                    cursor = dbRo.rawQuery(sql, new String[]{channelId});
                    // The cache key is the lowercased id while the query uses channelId as passed;
                    // rows are added to any set already cached, and the set is cached even when no
                    // row matches.
                    serviceNames = channelServices.get(channelId.toLowerCase());

                    if (serviceNames == null) {
                        serviceNames = new HashSet<String>();
                        channelServices.put(channelId.toLowerCase(), serviceNames);
                    }

                    while (cursor.moveToNext()) {
                        String service = cursor.getString(0);

                        if (!serviceNames.contains(service))
                            serviceNames.add(service);
                        serviceChannels.put(service.toLowerCase(), channelId);
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }
        }

        if (serviceNames != null) {
            for (String service : serviceNames) {
                // Drops the service name's last character and turns colons into underscores, e.g.
                // service "1:0:1:2:" gives "pic_1_0_1_2"; findDrawableId then lowercases it, and
                // the first positive id ends the search.
                String logoName = picPrefix + service.substring(0, service.length() - 1).replaceAll(":", "_");
                drawableId = findDrawableId(logoName);
                if (drawableId > 0)
                    break;
            }
        }

        // Nothing matched, or no service was known, so one fixed default logo is returned.
        if (drawableId == -1)
            drawableId = R.drawable.pic_1_0_1_0_0_0_0_0_0_0;

        return drawableId;

    }

    public String getChannelIdForService(String service) {
        // Returns null for an unknown service; service must not be null.
        return serviceChannels.get(service.toLowerCase());
    }


    public void replaceMappings(SQLiteDatabase dbRw, List<XmlChannelParser.Channel> channels) {

        // Table and maps are emptied first, so channels absent from the new list lose their
        // mapping; a failing insertOrThrow throws out of the loop, leaving only earlier channels
        // stored and mapped and lastUpdate unchanged.
        dbRw.delete("ZCHANNELIDSERVICE", null, null);
        channelServices.clear();
        serviceChannels.clear();

        for (XmlChannelParser.Channel ch : channels) {
            HashSet<String> serviceNames = channelServices.get(ch.getId().toLowerCase());

            if (serviceNames == null) {
                serviceNames = new HashSet<String>();
                channelServices.put(ch.getId().toLowerCase(), serviceNames);
            }

            serviceNames.add(ch.getName());
            serviceChannels.put(ch.getName().toLowerCase(), ch.getId());

            ContentValues cv = new ContentValues();
            cv.put("ZCHANNELID", ch.getId());
            cv.put("ZSERVICE", ch.getName());

            dbRw.insertOrThrow("ZCHANNELIDSERVICE", null, cv);
        }

        lastUpdate = new Date().getTime();

    }


    public boolean isStale() {
        // Example: with a ttl of 60000, a mapping replaced 59 seconds ago is fresh and one
        // replaced 60 seconds ago is stale.
        return ((new Date().getTime()) - lastUpdate >= ttl);
    }

}
