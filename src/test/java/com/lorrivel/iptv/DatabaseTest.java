/*
 * Robolectric tests of the SQLite layer. Both a fresh database and one upgraded from schema
 * version 3 must store and read back EPG programmes and movie details. PasswordHasher must check
 * PINs in both its current stored format and an older one.
 */
package com.lorrivel.iptv;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;

import com.lorrivel.iptv.database.DatabaseHelper;
import com.lorrivel.iptv.database.DatabaseSchema;
import com.lorrivel.iptv.helper.PasswordHasher;
import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.model.ImdbMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void freshDatabaseStoresEpgAndMovies() {
        assertStoresEpgAndMovies(new DatabaseHelper(ctx).getWritableDatabase());
    }

    @Test
    public void upgradeFromVersion3AddsTheColumnsTheModelsRead() {
        DatabaseSchema schema = DatabaseSchema.create();
        // Runs every table statement except those that getTableStatements(3) returns, leaving a
        // database with only the older tables and columns.
        List<String> added = schema.getTableStatements(3);
        // Uses the helper's database file, so the next DatabaseHelper opens this file and upgrades
        // it from version 3.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("IPTVDB"), null);
        for (String sql : schema.getTableStatements(0)) {
            if (!added.contains(sql)) old.execSQL(sql);
        }
        // Version 3 must be stamped and the file closed before the helper opens it.
        old.setVersion(3);
        old.close();
        assertStoresEpgAndMovies(new DatabaseHelper(ctx).getWritableDatabase());
    }

    private void assertStoresEpgAndMovies(SQLiteDatabase db) {
        EpgProgram p = new EpgProgram();
        p.start = 1000L;
        p.stop = 2000L;
        p.channelId = "Rai1.IT";
        p.title = "News";
        p.save(db);
        // The lookup id differs from the stored one only in case and still matches. The time goes
        // in as a string: 1500 lies within [1000, 2000] and matches, while 2500 does not.
        assertEquals("News", EpgProgram.findAiring(db, "rai1.it", "1500").title);
        // For the Parcel round trip, the data position must return to 0 before reading, or
        // createFromParcel starts after the written data.
        Parcel parcel = Parcel.obtain();
        EpgProgram.findAiring(db, "rai1.it", "1500").writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals("News", EpgProgram.CREATOR.createFromParcel(parcel).title);
        assertNull(EpgProgram.findAiring(db, "rai1.it", "2500"));

        ImdbMedia m = new ImdbMedia();
        m.title = "Big Film";
        m.originalTitle = "Big Film";
        m.originalLanguage = "EN";
        m.currentLanguage = "pt-BR";
        m.themoviedbId = 42;
        m.genresDescription = "Action, Drama";
        m.save(db);
        assertEquals("Action, Drama", ImdbMedia.findByTmdbId(db, 42, "pt-BR").genresDescription);
        // With false, findByTitle matches the title whatever its case. With true, the same title
        // and language find nothing.
        assertEquals((Integer) 42, ImdbMedia.findByTitle(db, "BIG FILM", "pt-BR", false).themoviedbId);
        assertNull(ImdbMedia.findByTitle(db, "big film", "pt-BR", true));
    }

    @Test
    public void passwordHashVerifiesOnlyTheSamePassword() throws Exception {
        String stored = PasswordHasher.hash("1234");
        // The stored form has three colon-separated parts, and the first is the iteration count.
        assertEquals(3, stored.split(":").length);
        assertEquals("1300000", stored.split(":")[0]);
        assertTrue(PasswordHasher.verify("1234", stored));
        assertFalse(PasswordHasher.verify("1235", stored));
        // a PIN stored before with 1000 iterations and a 512-bit key still verifies
        assertTrue(PasswordHasher.verify("1234", "1000:031425364758697a8b9cadbecfe0f102:3dbefd3e0de2d26a89d1129b95d0c77348e7373f"
                + "79abe3ac8b69c36b1bbf2d0f6d7a24242f348175d4661cd4eb9ea4e6de072db4b718e52ff9a70e881a06a2a7"));
    }
}
