package com.callavex.game.tribalhero;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
