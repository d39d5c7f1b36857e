/*
 * Reads XMLTV programme listings into EpgProgram objects. The file overload opens a stream, moves
 * the parser to the first tag and closes the stream afterwards, even on failure; the parser
 * overload walks events until END_DOCUMENT. Attributes of each programme element and the text of
 * its title, sub-title and desc children are held in local variables until the closing programme
 * tag builds one record and resets them.
 */
package com.lorrivel.iptv.parser.format;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.lorrivel.iptv.model.EpgProgram;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLTV EPG parser
 */

public class XmltvParser {
    private String programmeTag = "programme";
    private String startAttr = "start";
    private String stopAttr = "stop";
    private String channelAttr = "channel";
    private String titleTag = "title";
    private String subTitleTag = "sub-title";
    private String descTag = "desc";

    public XmltvParser() { }

    public List parse(File f) throws IOException, XmlPullParserException {
        InputStream in = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

            in = new FileInputStream(f);

            parser.setInput(in, null);
            // Skips to the root element's start tag, so the event loop begins there.
            parser.nextTag();
            return parse(parser);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    public List parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        List programs = new ArrayList();
        // extract programmes
        String tagName = "";
        String pTitle = "";
        String pSubtitle = "";
        String pDesc = "";
        String pStart = "";
        String pStop = "";
        String pChannel = "";

        // Matches timestamps of fourteen digits from year to second, a space and an RFC 822 offset
        // such as +0100.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch(eventType){
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    // tagName stays set until the next end tag, so text events go to the most
                    // recently opened element.
                    tagName = parser.getName();
                    if(tagName != null && tagName.length() > 0 && tagName.equals(programmeTag)) {
                        // A missing attribute comes back as null, which makes the later date parse
                        // throw and the programme get dropped.
                        pStart = parser.getAttributeValue(null, startAttr);
                        pStop = parser.getAttributeValue(null, stopAttr);
                        pChannel = parser.getAttributeValue(null, channelAttr);
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = parser.getName();
                    if (tagName != null && tagName.length() > 0 && tagName.equals(programmeTag)) {
                        try {
                            EpgProgram ep = new EpgProgram();
                            ep.channelId = pChannel;
                            ep.description = pDesc;
                            ep.title = pTitle;
                            ep.subtitle = pSubtitle;
                            // Any parse failure, including a start or stop without a zone offset,
                            // skips this programme silently; times are stored as epoch
                            // milliseconds.
                            ep.start = f.parse(pStart).getTime();
                            ep.stop = f.parse(pStop).getTime();
                            programs.add(ep);
                        } catch (Exception e) {

                        }
                        // Reset so fields missing from the next programme do not inherit values
                        // from this one.
                        pTitle = "";
                        pSubtitle = "";
                        pDesc = "";
                        pStart = "";
                        pStop = "";
                        pChannel = "";
                    }
                    // Clearing tagName stops whitespace text after a closing tag, such as the
                    // newline after the title's end tag, from overwriting pTitle.
                    tagName = "";
                    break;
                case XmlPullParser.TEXT:
                    if(tagName != null && tagName.length() > 0) {
                        if (tagName.equals(titleTag)) {
                            pTitle = parser.getText();
                        } else if (tagName.equals(subTitleTag)) {
                            pSubtitle = parser.getText();
                        } else if (tagName.equals(descTag)) {
                            pDesc = parser.getText();
                        }
                    }
                    break;
            }

            eventType = parser.next();
        }

        return programs;
    }

}
