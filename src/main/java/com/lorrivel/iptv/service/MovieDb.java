/*
 * Queries the web API at the theMovieDb_url resource and maps its JSON into ImdbMedia, TvEpisode
 * and genre id-to-name maps. Each request URL is that base URL plus a path carrying the API key
 * from resources. search, fetchEpisodes and fetchGenres block on HttpService's synchronous JSON
 * call, while fetchGenresAsync delivers its result through GenresCallback. search needs the genre
 * maps produced by the genre methods to turn genre ids into names. The opt helpers read fields
 * leniently, so a missing or mistyped field becomes a default instead of an exception.
 */
package com.lorrivel.iptv.service;

import android.content.Context;

import com.lorrivel.iptv.R;
import com.lorrivel.iptv.model.ImdbMedia;
import com.lorrivel.iptv.model.TvEpisode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDb {
    Context context;
    String baseUrl;
    private MovieDb(Context context, String baseUrl) {
        this.context = context;
        this.baseUrl = baseUrl;
    }
    /**
     * Each call builds a new instance with the base URL read from resources; nothing is cached, so
     * the lock only serialises construction.
     */
    public static synchronized MovieDb getInstance(final Context context) {
        String baseUrl = context.getResources().getString(R.string.theMovieDb_url);
        return new MovieDb(context, baseUrl);
    }
    /**
     * Returns the first result whose kind matches tvMode and whose title equals the query ignoring
     * case, or null when nothing matches. For example, the query "Up" with tvMode false skips a tv
     * result named "Up" and accepts a movie titled "UP". It throws ParseException on a malformed
     * date and JSONException when total_results, results or genre_ids is missing.
     */
    public ImdbMedia search(String query, String lang, boolean tvMode, HashMap<Integer, String> movieGenres, HashMap<Integer, String> tvGenres) throws UnsupportedEncodingException, InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        String queryFormat = "/search/multi?api_key=%s&query=%s&format=json&language=%s&includeAdult=1&with_crew=1";
        String url = baseUrl + queryFormat;
        // Lowercased once with the default locale, then compared against the lowercased titles of
        // each result.
        String lowerQuery = query.toLowerCase();
        // Encoded as UTF-8 form data, so "the office" becomes "the+office".
        String encodedQuery = URLEncoder.encode(query, "utf-8");
        // Fills the three %s slots in order: the API key, the encoded query, then the language.
        String targetUrl = String.format(url, context.getString(R.string.theMovieDb_api_key), encodedQuery, lang);

        JSONObject jsonContent = HttpService.getInstance(context).getJsonSync(context, targetUrl, false, new JSONObject());

        if (jsonContent.getInt("total_results") > 0) {
            JSONArray list = jsonContent.getJSONArray("results");
            int i = 0;
            while (i < list.length()) {
                JSONObject item = list.getJSONObject(i);
                // A missing media_type reads as "", which counts as a non-tv result in movie mode.
                String media_type = optString(item, "media_type");
                // accept only a result of the requested kind whose title equals the query
                if (
                        (tvMode && media_type.toLowerCase().equals("tv") && (lowerQuery.equals(optString(item, "name").toLowerCase()) || lowerQuery.equals(optString(item, "original_name").toLowerCase())))
                                ||
                                (!tvMode && !media_type.toLowerCase().equals("tv") && (lowerQuery.equals(optString(item, "title").toLowerCase()) || lowerQuery.equals(optString(item, "original_title").toLowerCase())))
                ) {

                    HashMap<Integer, String> genres;
                    // Genre ids are resolved against the map for the result's own kind.
                    if (media_type.toLowerCase().equals("tv")) {
                        genres = tvGenres;
                    } else {
                        genres = movieGenres;
                    }

                    ImdbMedia media = new ImdbMedia();
                    // Stores the query as passed, not the API's title; because matching ignores
                    // case, its letter case may differ from the result's.
                    media.title = query;
                    // The boolean adult flag is stored as 1 or 0, with 0 when the flag is absent
                    // or not a boolean.
                    media.adult = (optBoolean(item, "adult", false) ? 1 : 0);
                    media.backdropPath = optString(item, "backdrop_path");
                    media.currentLanguage = lang;
                    media.themoviedbId = optInt(item, "id");
                    media.originalLanguage = optString(item, "original_language");
                    media.mediaType = media_type;
                    // TV results carry original_name and movie results carry original_title.
                    media.originalTitle = optString(item, (media_type.equals("tv") ? "original_name" : "original_title"));
                    media.overview = optString(item, "overview");
                    media.posterPath = optString(item, "poster_path");
                    // Movies have release_date and TV results have first_air_date. When both are
                    // absent or empty the date stays unset.
                    String date = optString(item, "release_date");
                    if (date.length() == 0) {
                        date = optString(item, "first_air_date");
                    }
                    if (date.length() > 0) {
                        // The date is parsed in the default time zone, so "2010-07-16" becomes
                        // local midnight of that day in epoch milliseconds; a malformed date
                        // throws ParseException out of search.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                        media.releaseDate = df.parse(date).getTime();
                    }
                    media.popularity = optDouble(item, "popularity");
                    media.themoviedbId = optInt(item, "id");
                    media.voteAverage = optDouble(item, "vote_average");
                    media.voteCount = optInt(item, "vote_count");

                    // getJSONArray throws JSONException when genre_ids is absent, and that
                    // exception leaves search.
                    JSONArray genresList = item.getJSONArray("genre_ids");
                    StringBuilder strgenres = new StringBuilder();
                    // Ids missing from the genre map are skipped, and the rest are joined with ",
                    // " after each word is capitalized: ids [28, 12, 99] with map {28: "action",
                    // 12: "science fiction"} give "Action, Science Fiction".
                    for (int g = 0; g < genresList.length(); g++) {
                        int gidx = genresList.getInt(g);
                        if (genres.containsKey(gidx)) {
                            if (strgenres.length() > 0) {
                                strgenres.append(", ");
                            }
                            strgenres.append(org.apache.commons.lang3.text.WordUtils.capitalize(genres.get(gidx)));
                        }
                    }
                    media.genresDescription = strgenres.toString();


                    return media;
                }
                i++;
            }
        }

        return null;
    }

    /**
     * Each opt helper returns its fallback when the key is absent or the typed getter throws.
     * optBoolean returns the given default, optString returns "", and optInt and optDouble return
     * null.
     */
    public Boolean optBoolean(JSONObject json, String name, boolean defaultValue) {
        try {
            if (!json.has(name)) {
                return defaultValue;
            }
            return json.getBoolean(name);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    public String optString(JSONObject json, String name) {
        try {
            if (!json.has(name)) {
                return "";
            }
            return json.getString(name);
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Returns a boxed Integer, so an absent or unreadable field is null rather than 0.
     */
    public Integer optInt(JSONObject json, String name) {
        try {
            if (!json.has(name)) {
                return null;
            }
            return json.getInt(name);
        } catch (Exception ex) {
            return null;
        }
    }

    public Double optDouble(JSONObject json, String name) {
        try {
            if (!json.has(name)) {
                return null;
            }
            return json.getDouble(name);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fetches one season of a show by id and returns its episodes in response order, skipping any
     * whose name is missing or empty. For example, tvId 42 with season 1 requests /tv/42/season/1
     * with the API key and language. It throws JSONException if episodes is missing and
     * ParseException on a malformed air_date.
     */
    public ArrayList<TvEpisode> fetchEpisodes(int tvId, String lang, int season) throws InterruptedException, ParseException, ExecutionException, TimeoutException, JSONException {
        String queryFormat = "/tv/%s/season/%d?api_key=%s&language=%s&format=json";
        String url = baseUrl + queryFormat;
        // The %s slot takes the id's decimal form and the %d slot takes the season number.
        String targetUrl = String.format(url, tvId, season, context.getString(R.string.theMovieDb_api_key), lang);

        JSONObject jsonContent = HttpService.getInstance(context).getJsonSync(context, targetUrl, false, new JSONObject());

        final ArrayList<TvEpisode> episodes = new ArrayList<TvEpisode>();
        JSONArray episodesList = jsonContent.getJSONArray("episodes");
        for (int i = 0; i < episodesList.length(); i++) {
            JSONObject item = episodesList.getJSONObject(i);

            String episodeName = optString(item, "name");
            if (episodeName.length() > 0) {
                TvEpisode tvEpisode = new TvEpisode();
                tvEpisode.name = episodeName;
                tvEpisode.episodeNumber = optInt(item, "episode_number");
                tvEpisode.externalId = optInt(item, "id");
                tvEpisode.overview = optString(item, "overview");
                tvEpisode.productionCode = optString(item, "production_code");
                tvEpisode.seasonNumber = optInt(item, "season_number");
                tvEpisode.stillPath = optString(item, "still_path");
                tvEpisode.voteAverage = optDouble(item, "vote_average");
                tvEpisode.voteCount = optInt(item, "vote_count");
                String date = optString(item, "air_date");
                if (date.length() > 0) {
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                    // Uses the same yyyy-MM-dd, default-time-zone parsing as search.
                    tvEpisode.airDate = df.parse(date).getTime();
                }

                episodes.add(tvEpisode);
            }
        }

        return episodes;
    }

    /**
     * Carries the result of fetchGenresAsync: either the genre id-to-name map or an error message.
     */
    public interface GenresCallback {
        void onGenres(final HashMap<Integer, String> genres);

        void onError(String message);
    }

    /**
     * Builds a genre id-to-name map from the movie or TV list, chosen by tvMode; when an id
     * repeats, the later name overwrites the earlier one.
     */
    public HashMap<Integer, String> fetchGenres(boolean tvMode, String lang) throws InterruptedException, ExecutionException, TimeoutException, JSONException {
        String queryFormat = "/genre/movie/list?api_key=%s&language=%s";
        if (tvMode)
            queryFormat = "/genre/tv/list?api_key=%s&language=%s";
        String url = baseUrl + queryFormat;
        String targetUrl = String.format(url, context.getString(R.string.theMovieDb_api_key), lang);

        JSONObject jsonContent = HttpService.getInstance(context).getJsonSync(context, targetUrl, false, new JSONObject());
        final HashMap<Integer, String> genres = new HashMap<Integer, String>();
        JSONArray list = jsonContent.getJSONArray("genres");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String name = optString(item, "name");
            Integer id = optInt(item, "id");
            genres.put(id.intValue(), name);
        }
        return genres;
    }

    /**
     * Makes the same request and mapping as fetchGenres without blocking. HTTP errors pass
     * straight to callback.onError, parsing failures send the exception message or "unknown", and
     * onGenres receives only a fully built map.
     */
    public void fetchGenresAsync(boolean tvMode, String lang, final GenresCallback callback) {
        String queryFormat = "/genre/movie/list?api_key=%s&language=%s";
        if (tvMode)
            queryFormat = "/genre/tv/list?api_key=%s&language=%s";
        String url = baseUrl + queryFormat;
        String targetUrl = String.format(url, context.getString(R.string.theMovieDb_api_key), lang);

        HttpService.getInstance(context).requestJson(this.context, targetUrl, false, new JSONObject(), new HttpService.Callback() {
            // Only JSON results are handled here, so a string result is ignored.
            @Override
            public void onStringResult(String content) {

            }

            @Override
            public void onJsonResult(JSONObject jsonContent) {
                final HashMap<Integer, String> genres = new HashMap<Integer, String>();
                try {
                    JSONArray list = jsonContent.getJSONArray("genres");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject item = list.getJSONObject(i);
                        String name = optString(item, "name");
                        Integer id = optInt(item, "id");
                        genres.put(id.intValue(), name);
                    }

                    callback.onGenres(genres);
                } catch (Exception ex) {
                    callback.onError((ex.getMessage() != null ? ex.getMessage() : "unknown"));
                }
            }

            @Override
            public void onError(String errorMessage) {
                callback.onError(errorMessage);
            }
        });
    }
}
