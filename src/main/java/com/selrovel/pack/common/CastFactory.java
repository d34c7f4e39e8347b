package com.selrovel.pack.common;

import app.auth.JsonCast;
import app.auth.PackCast;

/**
 * The Cast for a "dt" header: "j" is JSON, anything else (and no header) the pack format "p".
 */
public class CastFactory {

    private static final String JSON = "j";

    private static final Cast packCast = new PackCast();
    private static final Cast jsonCast = new JsonCast();

    public static Cast getCast(String dt) {
        return JSON.equals(dt) ? jsonCast : packCast;
    }
}
