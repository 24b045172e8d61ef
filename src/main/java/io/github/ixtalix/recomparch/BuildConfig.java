package io.github.ixtalix.recomparch;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.github.ixtalix.recomparch";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1033;
    public static final String VERSION_NAME = "0.1.33";
    public static final String RECOMP_COMMIT = "e9c2e2e8ec7536b341ce9572b9def39f7b967484";
}
