package cn.jiguang.commons.appinfo;

import android.content.Context;

/**
 * Holds the application Context that the embedding app hands in once at start-up.
 */
public abstract class ContextHolder {
    private static volatile Context context;

    public static void setContext(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }
}
