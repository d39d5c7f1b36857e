/*
 * Chooses a playlist parser by playlist type: XSTREAM gets the Xstream format parser and every
 * other type gets the M3U parser, both exposed through the one-method PlaylistParser interface.
 */
package com.lorrivel.iptv.parser;

import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.model.ZPlayList;
import com.lorrivel.iptv.parser.format.M3uPlaylistParser;
import com.lorrivel.iptv.parser.format.XstreamParser;

import java.util.ArrayList;

public class ParserFactory {
    public interface PlaylistParser {
        ArrayList<Channel> parse(String content);
    }
    public static PlaylistParser createParser(ZPlayList.PLAYLIST_TYPE type) {
        PlaylistParser parser;
        // A null type throws NullPointerException here.
        switch (type) {
            case XSTREAM:
                parser = new XstreamParser();
                break;
            default:
                parser = new M3uPlaylistParser();
        }
        return parser;
    }
}
