package com.lorrivel.iptv.g;

/**
 * Empty class with no fields or methods. Its class marks the EPG source list load
 * (EpgManager.loadEpgSources) in ImportListener callbacks.
 */
public class Placeholder {
}
