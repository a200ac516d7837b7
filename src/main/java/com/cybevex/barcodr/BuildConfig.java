package com.cybevex.barcodr;

public final class BuildConfig {

    /**
     * This project builds the lite app: only QR codes are read, and the full version is offered.
     */
    public static final boolean IS_LITE = true;
}
