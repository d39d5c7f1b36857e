/*
 * Holds the SQL for every table, column and index and hands out ordered lists of it for a starting
 * schema version. Version 0 means an empty database and yields everything; versions 1 to 3 yield
 * only what was added since, with switch cases falling through so an older version collects each
 * later step too. DatabaseHelper runs the table list before the index list, so the two switches
 * must agree on which version introduced what.
 */
package com.lorrivel.iptv.database;

import java.util.ArrayList;

public class DatabaseSchema {

	/**
	 * Base tables are created only on a fresh database, apart from ZIMDB, ZCREW and ZTV, which the
	 * version 1 and 2 upgrade also issues.
	 */
	private final String createPlaylistTable = "CREATE TABLE ZPLAYLIST ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZREFRESH_TIME INTEGER, ZDISPLAYORDER INTEGER, ZFAVOURITE INTEGER, ZISCHANNELSFAVOURITESELECTED INTEGER, ZISCHANNELSSPLITTED INTEGER, ZPARENTALCONTROL INTEGER, ZTYPE INTEGER, ZCOUNTRYCODE VARCHAR, ZNAME VARCHAR, ZPASSWORD VARCHAR, ZPASTEM3U8 VARCHAR, ZSERVERURL VARCHAR, ZURL VARCHAR, ZUSERNAME VARCHAR )";
	private final String createChannelTable = "CREATE TABLE ZCHANNEL ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZBANDWIDTH INTEGER, ZDISPLAYORDER INTEGER, ZFAVOURITE INTEGER, ZPARENTALCONTROL INTEGER, ZPLAYLIST INTEGER, ZABSTRACT VARCHAR, ZBOUQUET VARCHAR, ZCHANNELID VARCHAR, ZDURATION VARCHAR, ZICON VARCHAR, ZLOGOURL VARCHAR, ZNAME VARCHAR, ZSERVICE VARCHAR, ZTYPE VARCHAR, ZURL VARCHAR )";
	private final String createChannelIdServiceTable = "CREATE TABLE ZCHANNELIDSERVICE ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZCHANNELID VARCHAR, ZSERVICE VARCHAR )";
	private final String createEpgTable = "CREATE TABLE ZEPG ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZCHANNEL INTEGER, ZSTART INTEGER, ZSTOP INTEGER, ZCHANNELID VARCHAR, ZDESC VARCHAR, ZSUBTITLE VARCHAR, ZTITLE VARCHAR )";
	private final String createRytecSourcesTable = "CREATE TABLE ZRYTEC_SOURCES ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZDESCRIPTION VARCHAR,ZURL VARCHAR,ZURL_1 VARCHAR,ZURL_2 VARCHAR,ZURL_3 VARCHAR)";
	
	/**
	 * ZGENRES_DESC is absent here because every path that creates ZIMDB appends it afterwards with
	 * addImdbGenresDescColumn; listing it in both places would make that ALTER fail on a duplicate
	 * column.
	 */
	private final String createImdbTable                    = "CREATE TABLE ZIMDB ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER,  ZTITLE VARCHAR, ZADULT INTEGER, ZBACKDROP_PATH VARCHAR, ZCURRENT_LANGUAGE VARCHAR, ZIMDB_ID INTEGER, ZMEDIA_TYPE VARCHAR, ZORIGINAL_LANGUAGE VARCHAR, ZORIGINAL_TITLE VARCHAR, ZOVERVIEW VARCHAR, ZPOPULARITY REAL, ZPOSTER_PATH VARCHAR, ZRELEASE_DATE LONG, ZTHEMOVIEDB_ID INTEGER, ZVOTE_AVERAGE REAL, ZVOTE_COUNT INTEGER,ZCHANNEL INTEGER,ZGENRE INTEGER,ZINSERT_DATE LONG)";
	private final String createGenreTable                   = "CREATE TABLE ZGENRE ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZGENRE_NAME VARCHAR)";
    private final String createCrewTable                  = "CREATE TABLE ZCREW ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER, Z_OPT INTEGER, ZTVID INTEGER,ZID INTEGER,ZCREDIT_ID VARCHAR,ZNAME VARCHAR,ZDEPARTMENT VARCHAR,ZJOB VARCHAR,ZPROFILE_PATH VARCHAR)";
	private final String createTvTable = "CREATE TABLE ZTV ( Z_PK INTEGER PRIMARY KEY, Z_ENT INTEGER,Z_OPT INTEGER, ZTHEMOVIEDB_ID INTEGER,ZEPISODE_NUMBER INTEGER,ZNAME VARCHAR,ZOVERVIEW VARCHAR,ZID INTEGER,ZPRODUCTION_CODE VARCHAR,ZSEASON_NUMBER INTEGER,ZSTILL_PATH VARCHAR,ZVOTE_AVERAGE REAL,ZAIR_DATE LONG,ZVOTE_COUNT INTEGER)";

	/**
	 * These indexes have existed since the first version, and only a fresh database gets them.
	 */
	private final String createChannelPlaylistIndex = "CREATE INDEX ZCHANNEL_ZPLAYLIST_INDEX ON ZCHANNEL(ZPLAYLIST)";
	private final String createEpgChannelIndex = "CREATE INDEX ZEPG_ZCHANNEL_INDEX ON ZEPG(ZCHANNEL)";
	private final String createChannelChannelIdIndex = "CREATE INDEX ZCHANNEL_ZCHANNELID_INDEX ON ZCHANNEL(ZCHANNELID)";
	private final String createEpgChannelIdIndex = "CREATE INDEX ZEPG_ZCHANNELID_INDEX ON ZEPG(ZCHANNELID)";
	private final String createEpgStartIndex = "CREATE INDEX ZEPG_ZSTART_INDEX ON ZEPG(ZSTART)";
	private final String createEpgStopIndex = "CREATE INDEX ZEPG_ZSTOP_INDEX ON ZEPG(ZSTOP)";
	
	private final String createImdbChannelIndex             = "CREATE INDEX ZIMDB_ZCHANNEL_INDEX ON ZIMDB(ZCHANNEL)";
	private final String createImdbGenreIndex               = "CREATE INDEX ZIMDB_ZGENRE_INDEX ON ZIMDB(ZGENRE)";

	/**
	 * Dropping ZIMDB discards its rows and, in SQLite, its indexes, which is why the version 2
	 * index list creates the ZIMDB indexes again.
	 */
	private final String dropImdbTable 						= "DROP TABLE ZIMDB";
	/**
	 * ZCHANNEL gains ZTHEMOVIEDB_ID only through this ALTER, on both the fresh path and the
	 * version 1 to 2 path, so it must follow the ZCHANNEL CREATE.
	 */
	private final String addChannelThemoviedbIdColumn       = "ALTER TABLE ZCHANNEL ADD COLUMN ZTHEMOVIEDB_ID INTEGER";
	private final String createChannelThemoviedbIdIndex     = "CREATE INDEX ZCHANNEL_ZTHEMOVIEDB_ID_INDEX ON ZCHANNEL(ZTHEMOVIEDB_ID)";
	private final String createImdbTitleIndex 				= "CREATE INDEX ZIMDB_TITLE_INDEX ON ZIMDB(ZTITLE)";
	private final String createImdbCurrentLanguageIndex     = "CREATE INDEX ZCURRENT_LANGUAGE_INDEX ON ZIMDB(ZCURRENT_LANGUAGE)";
    private final String createImdbThemoviedbIdIndex 	    = "CREATE INDEX ZIMDB_ZTHEMOVIEDB_ID_INDEX ON ZIMDB(ZTHEMOVIEDB_ID)";
    private final String createTvNameIndex = "CREATE INDEX ZTV_ZNAME_INDEX ON ZTV(ZNAME)";
    private final String createTvThemoviedbIdIndex = "CREATE INDEX ZTV_ZTHEMOVIEDB_ID_INDEX ON ZTV(ZTHEMOVIEDB_ID)";
    private final String createTvEpisodeNumberIndex = "CREATE INDEX ZTV_ZEPISODE_NUMBER_INDEX ON ZTV(ZEPISODE_NUMBER)";
    private final String createTvSeasonNumberIndex = "CREATE INDEX ZTV_ZSEASON_NUMBER_INDEX ON ZTV(ZSEASON_NUMBER)";
    private final String createCrewTvIdIndex               = "CREATE INDEX ZCREW_ZTVID_INDEX ON ZCREW(ZTVID)";
	
    /**
     * These columns arrive with version 3; their names carry no Z prefix, and the version 3
     * indexes refer to them exactly as written.
     */
    private final String addGenreGenreIdColumn = "ALTER TABLE ZGENRE ADD COLUMN GENREID INTEGER";
	private final String addGenreMovieTypeColumn = "ALTER TABLE ZGENRE ADD COLUMN MOVIETYPE VARCHAR";
	private final String addImdbGenresDescColumn = "ALTER TABLE ZIMDB ADD COLUMN ZGENRES_DESC VARCHAR";

	private final String createGenreGenreIdIndex = "CREATE INDEX ZGENRE_GENREID_INDEX ON ZGENRE(GENREID)";
	private final String createGenreMovieTypeIndex = "CREATE INDEX ZGENRE_MOVIETYPE_INDEX ON ZGENRE(MOVIETYPE)";
	
	private DatabaseSchema() {}

	public static DatabaseSchema create() {
		return new DatabaseSchema();
	}
	
	/**
	 * Builds a new list on each call; a version with no case, such as 4, matches nothing and
	 * returns an empty list.
	 */
	public ArrayList<String> getTableStatements(int fromVersion) {
		ArrayList<String> res = new ArrayList<>();

		switch (fromVersion) {
			case 0:
				res.add(createPlaylistTable);
				res.add(createChannelTable);
				res.add(createChannelIdServiceTable);
				res.add(createEpgTable);
				res.add(createGenreTable);
				res.add(createImdbTable);
				res.add(createRytecSourcesTable);
                res.add(createCrewTable);
                res.add(createTvTable);
				// The ALTERs come last because each one targets a table created just above; from 0
				// the list holds nine CREATEs and four ALTERs, thirteen statements in all.
				res.add(addChannelThemoviedbIdColumn);
				res.add(addGenreGenreIdColumn);
				res.add(addGenreMovieTypeColumn);
				res.add(addImdbGenresDescColumn);
				break;
			// There is no break, so case 3 runs too: from 1 or 2 the list drops and recreates
			// ZIMDB, creates ZCREW and ZTV, adds the ZCHANNEL column, then adds three genre
			// columns, eight statements in all.
			case 1:
			case 2:
				res.add(dropImdbTable);
				res.add(createImdbTable);
                res.add(createCrewTable);
                res.add(createTvTable);
				res.add(addChannelThemoviedbIdColumn);
			// When reached directly from version 3, this case adds just the three version 3
			// columns.
			case 3:
				res.add(addGenreGenreIdColumn);
				res.add(addGenreMovieTypeColumn);
				res.add(addImdbGenresDescColumn);
		}

		return res;
	}

	/**
	 * Mirrors getTableStatements with the same fallthrough: from 0 it returns all 19 indexes, from
	 * 1 or 2 the 13 from case 2 onward, and from 3 only the two ZGENRE indexes.
	 */
	public ArrayList<String> getIndexStatements(int fromVersion) {
		ArrayList<String> res = new ArrayList<>();

		switch (fromVersion) {
			case 0:
				res.add(createChannelPlaylistIndex);
				res.add(createEpgChannelIndex);
				res.add(createChannelChannelIdIndex);
				res.add(createEpgChannelIdIndex);
				res.add(createEpgStartIndex);
				res.add(createEpgStopIndex);
			// Case 1 has no statements of its own and drops straight into case 2.
			case 1:
				
			case 2:
				res.add(createImdbChannelIndex);
				res.add(createImdbGenreIndex);

				res.add(createChannelThemoviedbIdIndex);

				res.add(createImdbTitleIndex);
				res.add(createImdbCurrentLanguageIndex);
				res.add(createImdbThemoviedbIdIndex);

                res.add(createTvNameIndex);
                res.add(createTvThemoviedbIdIndex);
                res.add(createTvEpisodeNumberIndex);
                res.add(createTvSeasonNumberIndex);

                res.add(createCrewTvIdIndex);

			// The ZGENRE indexes need the GENREID and MOVIETYPE columns, which the table list adds
			// before DatabaseHelper runs this list.
			case 3:
				res.add(createGenreGenreIdIndex);
				res.add(createGenreMovieTypeIndex);
		}

		return res;
	}
}
