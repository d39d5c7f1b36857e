/*
 * Cleans M3U text line by line and counts the lines that are not #EXTINF entries.
 */
package com.lorrivel.iptv.parser.format;

import java.util.Scanner;

import org.apache.commons.lang3.text.StrBuilder;

/**
 * M3u parser
 */

public class M3uParser {
    public static class ParsedPlaylist {
        public int urlCount = 0;
        public String content = "";
        public ParsedPlaylist(String content, int urlCount){
            this.urlCount = urlCount;
            this.content = content;
        }

    }
    public static ParsedPlaylist parse(String inputString) {
        StrBuilder cleanContent = new StrBuilder();
        Scanner scanner = new Scanner(inputString);
        int urlCount = 0;
        while(scanner.hasNextLine())
        {
            String row = scanner.nextLine().trim();
            // Both checks ignore case, so a lowercase #extm3u header is dropped too.
            if(row.length() == 0 || row.toUpperCase().startsWith("#EXTM3U")) continue;
            cleanContent.appendln(row);
            // Every other kept line counts as a URL; for example, a header, an #EXTINF line and a
            // URL line give urlCount 1 and two output lines.
            if(!row.toUpperCase().contains("#EXTINF")) {
                urlCount++;
            }
        }
        return new ParsedPlaylist(cleanContent.toString(), urlCount);
    }
}
