/*
 * Declares an empty checked exception with no fields or constructors of its own.
 */
package com.lorrivel.iptv.parser;

public class PlaylistParserException extends Exception {}
