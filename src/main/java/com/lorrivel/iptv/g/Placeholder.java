package com.lorrivel.iptv.g;

/**
 * Empty class with no fields or methods.
 */
public class Placeholder {
}
