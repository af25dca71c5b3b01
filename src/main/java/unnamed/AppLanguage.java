package unnamed;

import android.content.Context;

/** The language the app shows, which the bridge script hands to the page as window.appLanguage. */
public final class AppLanguage {

    private AppLanguage() {
    }

    /**
     * The language code of the app's current locale, the one its resources are taken in, so the
     * page and the app's own texts agree.
     */
    public static String getLanguage(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }
}
