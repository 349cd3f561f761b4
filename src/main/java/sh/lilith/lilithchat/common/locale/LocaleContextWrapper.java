/*
 * Returns a context whose resources follow the host-set language, or the base context unchanged
 * when none is set. The language is read as a language tag such as "fr" or "pt-BR". The base
 * configuration is copied first, so the base context itself is left unchanged.
 */
package sh.lilith.lilithchat.common.locale;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

import sh.lilith.lilithchat.sdk.SdkState;

/** Gives the chat UI the language that the host set, if any. */
public class LocaleContextWrapper {
    public static Context wrap(Context base) {
        String language = SdkState.getInstance().getLanguage();
        if (language == null) {
            return base;
        }
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(Locale.forLanguageTag(language));
        return base.createConfigurationContext(configuration);
    }
}
