/*
 * Holds a named source with up to four urls, kept both as separate fields and as an ordered list.
 * loadAll reads every row of ZRYTEC_SOURCES sorted by description and fills both forms. toString
 * returns the description, so the object shows as its name wherever it is turned into a string.
 */
package com.lorrivel.iptv.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class RytecSource {

    // The first four urls are also kept in their own fields
    public RytecSource(String description , ArrayList<String> urls){
        this.description = description;
        if(urls.size() > 0){
            this.url = urls.get(0);
        }
        if(urls.size() > 1){
            this.url1 = urls.get(1);
        }
        if(urls.size() > 2){
            this.url2 = urls.get(2);
        }
        if(urls.size() > 3){
            this.url3 = urls.get(3);
        }
        // The list is kept by reference, not copied, so urls that loadAll appends after
        // construction land in it while url through url3 stay as set here.
        this.urls = urls;
    }

    public Long primaryKey = null;

    public Integer entityType;

    public Integer version;

    public String description;

    public String url;

    public String url1;

    public String url2;

    public String url3;

    public ArrayList<String> urls;

    public static ArrayList<RytecSource> loadAll(SQLiteDatabase db){
        Cursor cur = db.rawQuery("SELECT  Z_PK,Z_ENT,Z_OPT,ZDESCRIPTION,ZURL,ZURL_1,ZURL_2,ZURL_3 FROM ZRYTEC_SOURCES order by ZDESCRIPTION ASC" , null);
        ArrayList<RytecSource> tmpList = new ArrayList<>();
        try {
            if (cur. moveToFirst()) {
                do {
                    // The list starts empty and is filled below. Null or empty columns are
                    // skipped, so list positions can differ from the fields. If ZURL is empty and
                    // ZURL_1 is "a", urls is ["a"] and url1 is "a".
                    RytecSource t = new RytecSource(cur.getString(3) , new ArrayList<String>());
                    t.primaryKey = cur.getLong(0);
                    t.entityType = cur.getInt(1);
                    t.version = cur.getInt(2);
                    t.description = cur.getString(3);
                    t.url = cur.getString(4);
                    if(t.url!= null && t.url.length() > 0){
                        t.urls.add(t.url);
                    }
                    t.url1 = cur.getString(5);
                    if(t.url1!= null && t.url1.length() > 0){
                        t.urls.add(t.url1);
                    }
                    t.url2 = cur.getString(6);
                    if(t.url2!= null && t.url2.length() > 0){
                        t.urls.add(t.url2);
                    }
                    t.url3 = cur.getString(7);
                    if(t.url3!= null && t.url3.length() > 0){
                        t.urls.add(t.url3);
                    }
                    tmpList.add(t);
                } while(cur.moveToNext());
            }
        } finally {
            // The cursor is closed in finally, even if reading a row throws.
            cur.close();
        }
        return tmpList;
    }

    @Override
    public String toString(){
        return this.description;
    }
}
