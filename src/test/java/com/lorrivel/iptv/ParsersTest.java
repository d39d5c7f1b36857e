/*
 * Feeds small in-memory inputs to XmltvParser and M3uParser and checks what each keeps. The XMLTV
 * parser keeps programmes whose times parse, converted to UTC milliseconds, and the M3U parser
 * keeps playlist lines without the header or blank lines.
 */
package com.lorrivel.iptv;

import android.util.Xml;

import com.lorrivel.iptv.model.EpgProgram;
import com.lorrivel.iptv.parser.format.M3uParser;
import com.lorrivel.iptv.parser.format.XmltvParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    @Test
    public void xmltvKeepsProgrammesWithParsableTimesInUtc() throws Exception {
        String xml = "<tv>"
                + "<programme start=\"20260101200000 +0100\" stop=\"20260101213000 +0100\" channel=\"Rai1.it\">"
                + "<title>News</title><sub-title>Evening</sub-title><desc>Today</desc></programme>"
                + "<programme start=\"bad\" stop=\"20260101220000 +0000\" channel=\"Rai1.it\"><title>Lost</title></programme>"
                + "<programme start=\"20260101213000 +0000\" stop=\"20260101220000 +0000\" channel=\"Rai2.it\"><title>Film</title></programme>"
                + "</tv>";
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // The parser is handed over already placed on the opening tv tag.
        parser.nextTag();
        List<EpgProgram> programs = new XmltvParser().parse(parser);

        // The middle programme's start cannot be parsed, so two of the three programmes are kept.
        assertEquals(2, programs.size());
        EpgProgram news = programs.get(0);
        assertEquals("Rai1.it", news.channelId);
        assertEquals("News", news.title);
        assertEquals("Evening", news.subtitle);
        assertEquals("Today", news.description);
        // A start of 20:00 at +0100 must become 19:00 UTC, so the offset is applied rather than
        // dropped.
        assertEquals(1767294000000L, (long) news.start); // 2026-01-01 19:00 UTC
        // The stop at 21:30 minus the start at 20:00, both at the same offset, gives 90 minutes.
        assertEquals(90 * 60 * 1000L, news.stop - news.start);
        // A programme with no sub-title element gets an empty string, not null.
        assertEquals("", programs.get(1).subtitle);
    }

    @Test
    public void m3uDropsHeaderAndBlankLinesAndCountsUrls() {
        M3uParser.ParsedPlaylist p = M3uParser.parse("#EXTM3U\n\n#EXTINF:-1,One\n http://a/1 \n#EXTINF:-1,Two\nhttp://a/2\n");
        // The header and the blank line are dropped, and only the two URL lines are counted.
        assertEquals(2, p.urlCount);
        String nl = System.lineSeparator();
        // The padded URL line comes back trimmed, and every kept line ends with the platform
        // separator, the last one included.
        assertEquals("#EXTINF:-1,One" + nl + "http://a/1" + nl + "#EXTINF:-1,Two" + nl + "http://a/2" + nl, p.content);
    }
}
