/*
 * Holds a bouquet's channel count and its name both as given and with every "=" removed, so
 * "News=" displays as "News".
 */
package com.lorrivel.iptv.adapter;

public class Bouquet {

    public final String originalName;
    public final String name;
    public long channelCount;

    public Bouquet(String name, int channelCount) {
        originalName = name;
        this.name = name.replace("=", "");
        this.channelCount = channelCount;
    }
}
