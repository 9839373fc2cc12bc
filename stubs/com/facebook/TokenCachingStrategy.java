/*
 * Stand-in for the Facebook SDK 3.x TokenCachingStrategy, which can't be had here: the stand-in
 * Session keeps its token in memory, so no saved state holds token information.
 */
package com.facebook;

import android.os.Bundle;

public abstract class TokenCachingStrategy {
    public static final String TOKEN_KEY = "com.facebook.TokenCachingStrategy.Token";

    public static boolean hasTokenInformation(Bundle bundle) {
        return bundle != null && bundle.getString(TOKEN_KEY) != null;
    }
}
