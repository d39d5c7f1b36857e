package com.lorrivel.iptv.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lorrivel.iptv.helper.ChannelServiceCache;

import java.util.ArrayList;

/**
 * Row of ZCHANNEL. hasEpg and marked live only in memory and are never written by insert.
 */
public class Channel {
    public Long primaryKey;
    // entity id (Z_ENT column)
    public Integer entityId;
    // Z_OPT column
    public Integer options;
    public Integer bandwidth;
    public Integer displayOrder;
    public Integer favourite;
    public Integer parentalControl;
    public Integer playlistId;
    public String  description;
    // bouquet
    public String  bouquet;
    // channelId, used to match the EPG
    public String  channelId;
    // duration
    public Integer duration;
    public String  icon;
    public String  logoUrl;
    public String  name;
    public String  service;
    public String  type;
    public String  url;
    public Integer theMovieDbId;
    // poster path
    public String  posterPath = "";
    // genres description
    public String  genresDescription = "";
    //
    // instance variables, not on database
    //
    boolean hasEpg = false;

    public boolean marked = false;

    /**
     * Name, bouquet and url hold the same text, so isNameEqualToUrl() is true for such a channel.
     */
    public static Channel ofName(String name) {
        Channel ch1 = new Channel();
        ch1.name = name;
        ch1.bouquet = name;
        ch1.url = name;
        return ch1;
    }
    /**
     * Load channel by database key
     *
     * @param db
     *  sqlite database instance
     * @param key
     *  primary key of the channel
     * @return
     *  the channel, or null if not found
     */
    public static Channel loadById(SQLiteDatabase db, long key) {
        Cursor cursor = null;
        Channel channel = null;
        try {
            // The join compares the lower-cased channel id with ZEPG.ZCHANNELID as stored, so only
            // lower-case EPG ids can match. DISTINCT folds the duplicate rows that several EPG
            // rows for one id would give, since the EPG column has the same value in each.
            String q = "SELECT DISTINCT ZCHANNEL.Z_PK,ZCHANNEL.Z_ENT,ZCHANNEL.Z_OPT,ZCHANNEL.ZBANDWIDTH,ZCHANNEL.ZDISPLAYORDER,ZCHANNEL.ZFAVOURITE,ZCHANNEL.ZPARENTALCONTROL,ZCHANNEL.ZPLAYLIST,ZCHANNEL.ZABSTRACT,ZCHANNEL.ZBOUQUET,ZCHANNEL.ZCHANNELID,ZCHANNEL.ZDURATION,ZCHANNEL.ZICON,ZCHANNEL.ZLOGOURL,ZCHANNEL.ZNAME,ZCHANNEL.ZSERVICE,ZCHANNEL.ZTYPE,ZCHANNEL.ZURL,ZCHANNEL.ZTHEMOVIEDB_ID,ZEPG.ZCHANNELID AS EPG FROM ZCHANNEL "
                    + "LEFT JOIN ZEPG ON ZEPG.ZCHANNELID=lower(ZCHANNEL.ZCHANNELID) "
                    +"WHERE ZCHANNEL.Z_PK=?";
            cursor = db.rawQuery(q, new String[]{String.valueOf(key)});
            // Only the first row is used; no match leaves the result null.
            if (cursor.moveToFirst()) {
                channel = new Channel();
                channel.primaryKey = cursor.getLong(0);
                channel.entityId = cursor.getInt(1);
                channel.options = cursor.getInt(2);
                channel.bandwidth = cursor.getInt(3);
                channel.displayOrder = cursor.getInt(4);
                channel.favourite = cursor.getInt(5);
                channel.parentalControl = cursor.getInt(6);
                channel.playlistId = cursor.getInt(7);
                channel.description = cursor.getString(8);
                channel.bouquet = cursor.getString(9);
                channel.channelId = cursor.getString(10);
                channel.duration = cursor.getInt(11);
                channel.icon = cursor.getString(12);
                channel.logoUrl = cursor.getString(13);
                channel.name = cursor.getString(14);
                channel.service = cursor.getString(15);
                channel.type = cursor.getString(16);
                channel.url = cursor.getString(17);
                // Read unconditionally here, whereas loadByPlaylist keeps only ids above 0.
                channel.theMovieDbId = cursor.getInt(18);
                if (cursor.getString(19) != null && cursor.getString(19).length() > 0) {
                    channel.hasEpg = true;
                }
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return channel;
    }

    /**
     * load all channels for playlist
     *
     * @param db
     *  sqlite database instance
     * @param playListPK
     *  primary key of the playlist
     * @param checkHasEpgAndMovies
     *  also join EPG and movie data
     * @return
     *  the channels, sorted by display order
     */
    public static ArrayList<Channel> loadByPlaylist(SQLiteDatabase db, long playListPK, boolean checkHasEpgAndMovies) {
        // Columns 0-17 are read in both modes; the four added below must stay at 18-21 in this
        // order.
        String  select = "SELECT DISTINCT ZCHANNEL.Z_PK,ZCHANNEL.Z_ENT,ZCHANNEL.Z_OPT,ZCHANNEL.ZBANDWIDTH,ZCHANNEL.ZDISPLAYORDER,ZCHANNEL.ZFAVOURITE,ZCHANNEL.ZPARENTALCONTROL,ZCHANNEL.ZPLAYLIST,ZCHANNEL.ZABSTRACT,ZCHANNEL.ZBOUQUET,ZCHANNEL.ZCHANNELID,ZCHANNEL.ZDURATION,ZCHANNEL.ZICON,ZCHANNEL.ZLOGOURL,ZCHANNEL.ZNAME,ZCHANNEL.ZSERVICE,ZCHANNEL.ZTYPE,ZCHANNEL.ZURL";
        String from = " FROM ZCHANNEL ";
        if (checkHasEpgAndMovies) {
            select = select + ",ZEPG.ZCHANNELID AS EPG";
            select = select + ",ZCHANNEL.ZTHEMOVIEDB_ID";
            select = select + ",ZIMDB.ZPOSTER_PATH";
            select = select + ",ZIMDB.ZGENRES_DESC";
            from = from + " LEFT JOIN ZEPG ON ZEPG.ZCHANNELID=lower(ZCHANNEL.ZCHANNELID)";
            // LEFT JOIN with movies database
            from = from + " LEFT JOIN ZIMDB ON ZIMDB.ZTHEMOVIEDB_ID=ZCHANNEL.ZTHEMOVIEDB_ID";
        }
        String query = select + from  + " WHERE ZPLAYLIST=? ORDER BY ZDISPLAYORDER ASC";
        Cursor cursor = null;
        // tmp array
        ArrayList<Channel> channels = new ArrayList<>();
        try {
            cursor = db.rawQuery(query, new String[]{String.valueOf(playListPK)});

            if (cursor.moveToFirst()) {
                do {
                    Channel channel = new Channel();
                    channel.primaryKey = cursor.getLong(0);
                    channel.entityId = cursor.getInt(1);
                    channel.options = cursor.getInt(2);
                    channel.bandwidth = cursor.getInt(3);
                    channel.displayOrder = cursor.getInt(4);
                    channel.favourite = cursor.getInt(5);
                    channel.parentalControl = cursor.getInt(6);
                    channel.playlistId = cursor.getInt(7);
                    channel.description = cursor.getString(8);
                    channel.bouquet = cursor.getString(9);
                    channel.channelId = cursor.getString(10);
                    channel.duration = cursor.getInt(11);
                    channel.icon = cursor.getString(12);
                    channel.logoUrl = cursor.getString(13);
                    channel.name = cursor.getString(14);
                    channel.service = cursor.getString(15);
                    channel.type = cursor.getString(16);
                    channel.url = cursor.getString(17);
                    // Without the joins hasEpg stays false, theMovieDbId null, and posterPath and
                    // genresDescription empty.
                    if (checkHasEpgAndMovies) {
                        if (cursor.getString(18) != null && cursor.getString(18).length() > 0) {
                            channel.hasEpg = true;
                        }
                        // A 0 or negative id leaves theMovieDbId null, in line with
                        // hasTheMovieDbId().
                        if (!cursor.isNull(19) && cursor.getInt(19) > 0) {
                            channel.theMovieDbId = cursor.getInt(19);
                        }
                        if (cursor.getString(20) != null && cursor.getString(20).length() > 0) {
                            channel.posterPath = cursor.getString(20);
                        }
                        if (cursor.getString(21) != null && cursor.getString(21).length() > 0) {
                            channel.genresDescription = cursor.getString(21);
                        }
                    }
                    channels.add(channel);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return channels;
    }

    /**
     * Store a new TheMovieDB id for this channel
     *
     * @param db
     *  sqlite database instance
     * @param movieDbId
     *  the TheMovieDB id
     */
    public void setTheMovieDbId(SQLiteDatabase db, int movieDbId) {
        String where = "Z_PK=" + primaryKey;
        ContentValues cv = new ContentValues();
        cv.put("ZTHEMOVIEDB_ID", movieDbId);
        db.update("ZCHANNEL", cv, where, null);
        theMovieDbId = movieDbId;
    }

    /**
     * Insert the channel into the database for the given playlist
     *
     * @param db
     *  sqlite database instance
     * @param playListPK
     *  primary key of the playlist
     */
    public void insert(SQLiteDatabase db, Long playListPK) {
        ContentValues values = new ContentValues();
        // The logo is resolved with channelId as given, before the service lookup below may fill
        // it in; swapping the two changes which id resolveLogo sees.
        int iconId = ChannelServiceCache.getInstance().resolveLogo(db, this.service, this.channelId);
        // a missing channelId comes from the service
        if (this.service != null && this.service.length() > 0 && (this.channelId==null || this.channelId.length()==0)) {
            this.channelId = ChannelServiceCache.getInstance().getChannelIdForService(this.service);
        }
        values.put("ZBANDWIDTH", this.bandwidth);
        values.put("ZDISPLAYORDER", this.displayOrder);
        values.put("ZFAVOURITE", this.favourite);
        values.put("ZPARENTALCONTROL", this.parentalControl);
        values.put("ZPLAYLIST", playListPK);
        values.put("ZABSTRACT", this.description);
        values.put("ZBOUQUET", this.bouquet);
        // Stored as is, not lower-cased as setChannelId does; the EPG join lower-cases it at query
        // time.
        values.put("ZCHANNELID", this.channelId);
        values.put("ZDURATION", this.duration);
        values.put("ZICON", iconId);
        values.put("ZLOGOURL", this.logoUrl);
        values.put("ZNAME", this.name);
        values.put("ZSERVICE", this.service);
        values.put("ZTYPE", this.type);
        values.put("ZURL", this.url);
        // SQLite table names ignore case, so this is the ZCHANNEL table. Throws on failure; the
        // new row id is not copied into primaryKey.
        db.insertOrThrow("ZChannel", null, values);

    }

    /**
     * Store a new channel id (lower case) for this channel
     *
     * @param db
     *  sqlite database instance
     * @param channelId
     *  the new channel id
     */
    public void setChannelId(SQLiteDatabase db, String channelId) {
        String where = "Z_PK=" + primaryKey;
        ContentValues cv = new ContentValues();
        // Only the database row changes; the channelId field keeps its old value. A null argument
        // throws.
        cv.put("ZCHANNELID", channelId.toLowerCase());
        db.update("ZCHANNEL", cv, where, null);
    }

    /**
     * Set the channel as favourite, updating the database
     *
     * @param db
     *  sqlite database instance
     * @param isFavourite
     *  the new favourite state
     */
    public void setFavourite(SQLiteDatabase db, boolean isFavourite) {
        String where = "Z_PK=" + primaryKey;
        ContentValues cv = new ContentValues();
        cv.put("ZFAVOURITE", isFavourite ? 1 : 0);
        db.update("ZCHANNEL", cv, where, null);
        this.favourite = isFavourite ? 1 : 0;
    }

    /**
     * Mark whether the channel has EPG
     *
     * @param hasEpg
     *  the new state
     */
    public void setHasEpg(boolean hasEpg) {
        this.hasEpg = hasEpg;
    }

    public boolean isNameEqualToUrl() {
        return name != null && url != null && name.equals(url);
    }

    /**
     * Enable or disable parental control for the channel, updating the database
     *
     * @param db
     *  sqlite database instance
     * @param enableParental
     *  the new parental control state
     */
    public void setParentalControl(SQLiteDatabase db, boolean enableParental) {
        String where = "Z_PK=" + primaryKey;
        ContentValues cv = new ContentValues();
        cv.put("ZPARENTALCONTROL", enableParental ? 1 : 0);
        db.update("ZCHANNEL", cv, where, null);
        this.parentalControl = enableParental ? 1 : 0;
    }

    /**
     * Check id theMovie DB Id has been setted and is > 0
     *
     * @return
     *  the check result, false or true
     */
    public boolean hasTheMovieDbId() {
        return theMovieDbId != null && theMovieDbId>0;
    }

    /**
     * Check whether the channel is a video file: no channel id and a movie file extension in the url
     *
     * @return
     *  the check result, false or true
     */
    public boolean isVideoFile() {
        // url must be non-null. The test is a substring match anywhere, so "a.mp4?t=1" also
        // counts, but only when channelId is empty.
        String lowerUrl = this.url.toLowerCase();
        if (channelId==null || channelId.length()==0) {
            if (lowerUrl.contains(".mp4") || lowerUrl.contains(".mov") || lowerUrl.contains(".m4v") || lowerUrl.contains(".mkv")) {
                return true;
            }
        }
        return false;
    }
    /**
     * Get if the channel has EPG or not
     *
     * @return
     *  the check result, false or true
     */
    public boolean getHasEpg() {
        return this.hasEpg;
    }
    /**
     * Method to parse episodes informations. Check season and episode number (ex: S01, S20E13...) in the name.
     *
     * @return
     *  the parsing result: name without season/episode part, season, episode
     */
    public Object[] parseEpisodeInfo() {
        // Result is {name without the season part, season or null, episode or null}. "Show S01E05"
        // gives {"Show", 1, 5}; "Show 2x03" gives {"Show", 2, 3}.
        String lowerName = this.name.toLowerCase();
        StringBuilder seasonDigits = new StringBuilder();
        StringBuilder episodeDigits = new StringBuilder();
        boolean seasonPosition = false;
        boolean episodePosition = false;
        int cutIndex = -1;
        int length = lowerName.length();
        // Starting at 2 keeps charAt(i-2) below in range; digits in the first two characters are
        // never read.
        for (int i=2;i<length;i++) {
            char c = lowerName.charAt(i);
            if (Character.isDigit(c)) {
                if (seasonPosition) {
                    seasonDigits.append(c);
                } else if (episodePosition) {
                    episodeDigits.append(c);
                } else {
                    char prevChar = lowerName.charAt(i-1);
                    // A space also starts a season, so "Movie 2012" sets cutIndex and returns
                    // {"Movie", null, null}: the name is cut even without an episode.
                    if (prevChar=='s' || prevChar==' ') {
                        seasonPosition = true;
                        episodePosition = false;
                        cutIndex = i-1;
                        seasonDigits.append(c);
                    } else if (prevChar=='e') {
                        char charBeforePrev = lowerName.charAt(i-2);
                        // "se" before the digit also counts as a season marker, with the cut two
                        // characters back.
                        if (charBeforePrev=='s') {
                            seasonPosition = true;
                            episodePosition = false;
                            cutIndex = i-2;
                            seasonDigits.append(c);
                        } else {
                            seasonPosition = false;
                            episodePosition = true;
                            episodeDigits.append(c);
                        }
                    } else if (prevChar=='x') {
                        seasonPosition = false;
                        episodePosition = true;
                        episodeDigits.append(c);
                    }
                }
            } else {
                // Episode digits followed by text other than a space or ']' discard all found so
                // far, unless that text is the last character: "Show S01E05abc" yields no numbers
                // and the full name.
                if (episodePosition && c!=' ' && c!=']' && i!=length-1) {
                    // text right after an episode number: discard what was found
                    seasonDigits.setLength(0);
                    episodeDigits.setLength(0);
                    cutIndex = -1;
                }
                seasonPosition = false;
                episodePosition = false;
            }
        }
        Integer season = null;
        Integer episode = null;
        try {
            if (seasonDigits.length()>0 && episodeDigits.length()>0) {
                // The season goes into a local first, so an overflow in either number leaves both
                // season and episode null.
                Integer parsedSeason = Integer.valueOf(seasonDigits.toString());
                episode = Integer.valueOf(episodeDigits.toString());
                season = parsedSeason;
                // Season is kept only in 1..100 and episode only in 1..200, each dropped on its
                // own.
                if (season <=0 || season>100) season = null;
                if (episode<=0 || episode>200) episode = null;
            }
        } catch (Exception e){
            // number too large: no season and episode
        }
        // The cut applies an index from the lower-cased copy to the original name.
        String realName = cutIndex==-1 ? this.name : this.name.substring(0, cutIndex);
        // Replacement is case-sensitive on the original name, so "[3D]" stays; "3d" is removed
        // even inside words, dots become spaces and only "[" is dropped.
        realName = realName.replace("[3d]", "").replace("3d","").replace("3d","").replace(".", " ").replace("[", "").trim();
        return new Object[] { realName, season, episode };
    }
}
