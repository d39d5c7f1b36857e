/*
 * Turns a service-list text into channels: each #SERVICE line opens a pending channel, and the
 * next #DESCRIPTION line names and saves it. A description containing a decoration string marks a
 * group title, which becomes the bouquet of itself and of every later entry until the next title.
 * Saved entries get displayOrder from zero upward.
 */
package com.lorrivel.iptv.parser.format;

import android.webkit.URLUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Scanner;

import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.parser.ParserFactory.PlaylistParser;

public class XstreamParser implements PlaylistParser {
    final String serviceTag = "#SERVICE ";
    final String descriptionTag = "#DESCRIPTION ";
    final String[] decorations = new String[] {"- - - - ","--","###","# #","+++","+ +","***", "* *","===", "= =","@@@","@ @", "___", "_ _","---","- -"};
    final String[] decorationChars = new String[] {"-", "#", "+", "_", "-"};

    public XstreamParser() { }

    /**
     * Parse the service tag, it returns the service and the url groups
     * @param l
     * @return Channel
     */
    private Channel parseService(String l) {
        // parse only calls this for rows starting with the tag, so contentPos is the tag length; a
        // row with nothing after the tag yields null.
        int contentPos = l.indexOf(serviceTag) + serviceTag.length();
        if(contentPos >= l.length()) {
            return null;
        }
        String content = l.substring(contentPos);
        String url = "";
        String service = "";
        // Splits at the last colon; for a:b:c%3Ad the service is a:b: and the decoded url is c:d,
        // which must then pass URLUtil.isValidUrl.
        int sep = content.lastIndexOf(":");

        // With no colon, sep is -1, the whole content becomes the url and the service is empty; a
        // trailing colon leaves url empty and skips the check.
        if(sep < content.length() - 1) {
            try {
                url = URLDecoder.decode(content.substring(sep + 1), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return null;
            }
            // A rejected url discards the service, so the following description is ignored because
            // no channel is pending.
            if(!URLUtil.isValidUrl(url)) {
                return null;
            }
        }
        service = content.substring(0, sep+1);

        Channel ch = new Channel();
        ch.service = service;
        ch.url = url;

        return ch;
    }

    /**
     * Parse the description and check if it is a marked entry or not
     * @param ch
     * @param l
     */
    private void parseDescription(Channel ch, String l) {
        String str = l.substring(l.indexOf(descriptionTag) + descriptionTag.length());

        // Only -, #, + and _ are stripped, so a marked *** News *** keeps its asterisks.
        for(String e: decorations) {
            if(str.contains(e)) {
                ch.marked = true;
                ch.name = stripDecorations(str);
                break;
            }
        }

        if(!ch.marked) {
            ch.marked = false;
            ch.name = str.trim();
        }
    }

    /**
     * Strip out decorations from string
     * @param name
     * @return the cleaned name
     */
    private String stripDecorations (String name) {
        StringBuilder sb = new StringBuilder();
        char[] chars = name.toCharArray();
        for (char c : chars) {
            boolean isDec = false;
            for(String d: decorationChars) {
                if(c == d.charAt(0)) {
                    isDec = true;
                    break;
                }
            }
            if(!isDec) {
                sb.append(c);
            }
        }
        return sb.toString().trim();
    }

    public ArrayList<Channel> parse(String rows) {
        ArrayList<Channel> parsedChannels = new ArrayList<Channel>();
        Scanner scanner = new Scanner(rows);
        int channelPos = 0;
        String row;
        Channel currentChannel = null;
        String bouquet = "";
        while(scanner.hasNextLine()) {
            row = scanner.nextLine();
            if (row.startsWith(serviceTag)) { // start new channel
                currentChannel = parseService(row);
            } else if (currentChannel != null) { // channel has started, go
                if (row.startsWith(descriptionTag)) {
                    parseDescription(currentChannel, row);

                    if (currentChannel.marked) {
                        // title
                        bouquet = currentChannel.name;
                        currentChannel.marked = true;

                        // save marked channel
                        currentChannel.url = bouquet; // for backward compatibility, the marked has url with the name
                    }

                    // complete record data
                    currentChannel.displayOrder = channelPos;
                    // Entries before the first title get an empty bouquet.
                    currentChannel.bouquet = bouquet;

                    // save
                    parsedChannels.add(currentChannel);

                    // counter
                    channelPos++;

                    // clean
                    currentChannel = null;
                }
            }
        }
        // A final service with no description line is not returned.
        return parsedChannels;
    }
}
