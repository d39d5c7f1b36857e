package com.lorrivel.iptv.parser.format;

import com.lorrivel.iptv.model.Channel;
import com.lorrivel.iptv.parser.ParserFactory.PlaylistParser;

import java.util.ArrayList;
import java.util.Scanner;

public class M3uPlaylistParser implements PlaylistParser {
    final String header = "#EXTM3U";
    final String extInfTag = "#EXTINF";
    /**
     * A name containing any of these marks the entry as a group title (bouquet). Matching is by
     * substring, so a name like A--B also qualifies.
     */
    final String[] decorations = new String[] {"- - - - ","--","###","# #","+++","+ +","***", "* *","===", "= =","@@@","@ @", "___", "_ _","---","- -", "■ ■ ■ ⚽","⚽ ■ ■ ■","★★★", "★ ★","==== ◉◉", "==== ◉◉◉", "◄◄◄", "◄ ◄", "◄" , "●●●", "● ●", "•●★-", "â™¦â™£â™ â™¥â™¦", "■■■", "◆◆◆", "◆ ◆", "■ ■ ■", "-----▼"};
    /**
     * Only these characters are stripped from a title. Other symbols, such as the stars, stay in
     * the name.
     */
    final String[] decorationChars = new String[] {"-", "#", "+", "_", "-"};

    // attributes
    final String tvgIdAttr = "tvg-id";
    final String tvgLogoAttr = "tvg-logo";
    final String tvgNameAttr = "tvg-name";

    final String defaultName = "Unknown";

    public M3uPlaylistParser () { }

    /**
     * Parse an #EXTINF row:
     * -- tvg-id="..."
     * -- tvg-logo="..."
     * -- tvg-name="..."
     * -- ,name (a list title if it has one of the decoration strings)
     * @param l
     */
    private Channel parseEntry (String l) {
        if(l.trim().length() == 0) {
            return null;
        }

        Channel ch = new Channel();
        ch.marked = false;

        // The name is what follows the last comma, so a comma inside the name cuts it. With no
        // comma, sepPos is -1 and the whole row becomes the name.
        int sepPos = l.lastIndexOf(',');

        // name
        String name = "";
        // A trailing comma leaves the name empty, so it falls back to tvg-name, then to Unknown.
        if(sepPos < l.length() - 1) {
            name = l.substring(sepPos+1); // it can be the list title if has one of the decoration strings
            for(String s: decorations) {
                if(name.contains(s)) {
                    ch.marked = true;
                    break;
                }
            }

        }

        // clean name from decorations if is the list title
        if(ch.marked) {
            // For example, "### Sports ###" becomes "Sports".
            ch.name = stripDecorations(name);
        } else {
            ch.name = name.trim();
            ch.marked = false;
        }

        // channelId
        int tvgIdPos = l.toLowerCase().indexOf(tvgIdAttr);
        // Attribute names match case-insensitively. The value is the first quoted text after the
        // name.
        if(tvgIdPos >= 0) {
            ch.channelId = extractQuoted(l.substring(tvgIdPos));
        }

        // logoUrl
        int tvgLogoPos = l.toLowerCase().indexOf(tvgLogoAttr);
        if(tvgLogoPos >= 0) {
            ch.logoUrl = extractQuoted(l.substring(tvgLogoPos));
        }

        // name
        if(ch.name.length() == 0) { // final fallback
            // try to use the tvg-name attribute as fallback ...
            int tvgNamePos = l.toLowerCase().indexOf(tvgNameAttr);
            // Also reached when a title strips down to nothing; the entry stays marked.
            if(tvgNamePos >= 0) {
                String tvgName = extractQuoted(l.substring(tvgNamePos)).trim();
                if(tvgName.length() > 0) {
                    ch.name = tvgName.trim();
                }
            }
            // ... otherwise use the default name
            if(ch.name.length() == 0) {
                ch.name = this.defaultName;
            }
        }
        return ch;
    }

    /**
     * Extract value between quotes
     * @param s
     * @return the quoted value, or an empty string
     */
    private String extractQuoted(String s) {
        String out = "";

        // Takes the text between the first two double quotes, e.g. tvg-logo="a.png" gives a.png.
        // An unmatched quote gives the empty string.
        int leftQuotePos = s.indexOf('"');
        if(leftQuotePos >= 0) {
            int rightQuotePos = s.indexOf('"', leftQuotePos+1);
            if(rightQuotePos > leftQuotePos) {
                out = s.substring(leftQuotePos+1, rightQuotePos);
            }
        }
        return out;
    }

    /**
     * Strip out decorations from string
     * @param name
     * @return the cleaned name
     */
    private String stripDecorations (String name) {
        StringBuilder sb = new StringBuilder();
        char[] chars = name.toCharArray();
        // Removes every occurrence, not only leading or trailing ones: "Pay-TV" becomes "PayTV".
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

    /**
     *
     * @param content
     * @return the parsed channels
     */
    public ArrayList<Channel> parse(String content) {
        // An #EXTINF row opens an entry, and the next other row, whatever it holds, closes it as
        // the URL. Rows with no open entry are skipped, and a second #EXTINF replaces an unclosed
        // entry.
        Scanner scanner = new Scanner(content);
        ArrayList<Channel> parsedChannels = new ArrayList<Channel>();
        String row;
        Channel currentChannel = null;
        String bouquet = "";
        int channelPos = 0;
        while(scanner.hasNextLine()) {
            row = scanner.nextLine();
            // skip header lines
            if(row.trim().toUpperCase().startsWith(header.toUpperCase())) {
                continue;
            }
            // start new channel
            if(row.trim().toUpperCase().startsWith(extInfTag.toUpperCase())) {
                currentChannel = parseEntry(row);
                continue;
            }
            if(currentChannel != null) { // url or title
                // A title discards the following row and uses its name as the URL. The name
                // becomes the bouquet of every later channel until the next title. displayOrder
                // counts saved entries, titles included, from 0.
                if(currentChannel.marked) {
                    // title
                    bouquet = currentChannel.name;
                    // save marked channel
                    currentChannel.url = currentChannel.name; // for backward compatibility, the marked has url with the name
                } else {
                    // url
                    currentChannel.url = row.trim();
                }

                // complete record data
                currentChannel.displayOrder = channelPos;
                currentChannel.bouquet = bouquet;

                // save
                parsedChannels.add(currentChannel);

                // counter
                channelPos++;

                // clean
                currentChannel = null;
            }
        }
        return parsedChannels;
    }
}
