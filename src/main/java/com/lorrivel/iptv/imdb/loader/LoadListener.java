/*
 * Receives a loader's result or error, with the loader's class naming its source.
 */
package com.lorrivel.iptv.imdb.loader;

import com.lorrivel.iptv.model.Channel;

import java.util.HashMap;

public interface LoadListener {

    void onLoaded(Class loader, HashMap<Channel, Object[]> result);
    void onError(Class loader, Exception ex);

}
