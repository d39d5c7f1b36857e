/*
 * Downloads a channel map XML from the channel_map_url resource on a new thread, parses it with a
 * pull parser into Channel objects, and hands either the list or the failure to a Listener on the
 * main thread. getInstance must run once with a Context to set the URL. After that, loadChannels
 * can be called any number of times, and each call starts its own thread.
 */
package com.lorrivel.iptv.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.lorrivel.iptv.R;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the EPG channel id to service map from the channel_map_url setting: an XML list of
 * <channel id="EPG channel id">service reference</channel> elements. The listener is called on
 * the main thread; a failed load reports the URL.
 */
public class XmlChannelParser {
    static XmlChannelParser instance;
    String url;

    public interface Listener {
        void onChannels(List<Channel> channels);
        void onError(String message);
    }

    /**
     * One channel element: id comes from its id attribute and name from its trimmed text.
     */
    public static class Channel {
        String id;
        String name;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static synchronized XmlChannelParser getInstance(Context context) {
        if (instance == null) {
            instance = new XmlChannelParser();
            instance.url = context.getString(R.string.channel_map_url);
        }
        return instance;
    }

    public void loadChannels(final Listener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream whether parsing succeeds or throws.
                try (InputStream in = new URL(url).openStream()) {
                    final List<Channel> channels = parse(in);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onChannels(channels);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(url);
                        }
                    });
                }
            }
        }).start();
    }

    static List<Channel> parse(InputStream in) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        List<Channel> channels = new ArrayList<>();
        // Walks every event up to END_DOCUMENT. Elements named channel match at any depth and are
        // added in document order.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("channel")) {
                Channel channel = new Channel();
                // A channel element without an id attribute gets a null id.
                channel.id = parser.getAttributeValue(null, "id");
                // nextText needs the element to hold only text: a child element makes it throw and
                // fails the whole parse. For <channel id="a">  x  </channel> the name becomes "x".
                channel.name = parser.nextText().trim();
                channels.add(channel);
            }
        }
        return channels;
    }
}
