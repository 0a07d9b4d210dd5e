/*
 * Static table of supported app languages, with lookups between server codes, display names and
 * Android locale strings. Each Language pairs a server code such as "en-ca" with the display name
 * shown in LanguageSettings and the Android locale strings that map to it. Every lookup scans
 * supportedLanguages in order and stops at the first match.
 */
package com.daldaren.android;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LanguageSupport {

    public static class Language {
        public String code;
        public String lang;
        /**
         * Entries are compared either with Locale.toString() output in language_COUNTRY form, such
         * as "en_AU", or with a bare language such as "en".
         */
        public List<String> android_codes;

        public Language(String code, String lang, List<String> android_codes){
            this.code = code;
            this.lang = lang;
            this.android_codes = android_codes;
        }
    }

    /**
     * Order matters only where the same locale string could appear in more than one entry, because
     * languageToSend takes the first entry that contains it.
     */
    public static List<Language> supportedLanguages = Arrays.asList(
            new Language("en", "English (US)", Arrays.asList("en")),
            new Language("en-au", "English (Australia)", Arrays.asList("en_AU", "en_NZ", "en_PH", "en_SG")),
            new Language("en-ca", "English (Canada)", Arrays.asList("en_CA")),
            new Language("en-gb", "English (England)", Arrays.asList("en_GB", "en_150", "en_BE", "en_BM", "en_BS" ,"en_BW" ,"en_BZ" ,"en_CM" ,"en_DM" ,"en_FJ" ,"en_GH" ,"en_HK" ,"en_IE" ,"en_JM", "en_KE", "en_LR", "en_MG", "en_NG", "en_PG", "en_PK", "en_PR", "en_TZ", "en_SL", "en_SZ", "en_UG", "en_ZA", "en_ZW")),
            new Language("es", "Español", Arrays.asList("es")),
            new Language("fr", "Français", Arrays.asList("fr")),
            new Language("fr-ca", "Français (Canada)", Arrays.asList("fr_CA"))
    );

    public static boolean isLanguageSupported(String code){

        boolean supported = false;

        for (int i = 0; i < supportedLanguages.size(); i++) {

            Language language = supportedLanguages.get(i);

            // An exact, case-sensitive comparison, so "EN" is not reported as supported.
            if (language.code.equals(code)){

                supported = true;

                break;

            }

        }

        return supported;
    }

    public static String getLanguageFromCode(String code){

        // A null or unknown code yields "English (US)", never null.
        String lang = "English (US)";

        for (int i = 0; i < supportedLanguages.size(); i++) {

            Language language = supportedLanguages.get(i);

            if (language.code.equals(code)){

                lang = language.lang;

                break;

            }

        }

        return lang;
    }

    public static String getCodeFromLanguage(String lang){

        // An unknown name yields "en", so callers always get a code.
        String code = "en";

        for (int i = 0; i < supportedLanguages.size(); i++) {

            Language language = supportedLanguages.get(i);

            if (language.lang.equals(lang)){

                code = language.code;

                break;

            }

        }

        return code;
    }


    /**
     * Returns the server code for a device locale, or null when neither pass matches. The first
     * pass matches the full locale string, so en_NZ gives "en-au". The second pass matches only
     * the language: es_MX fails the first pass and then matches "es", while de_DE matches nothing
     * and returns null.
     */
    public static String languageToSend(Locale locale){

        String language = locale.getLanguage();

        // Find locale in our supported list

        String languageCode = null;

        String languageFromLocale = locale.toString();

        for (int i = 0; i < supportedLanguages.size(); i++) {

            Language l = supportedLanguages.get(i);

            if (l.android_codes.contains(languageFromLocale)){

                languageCode = l.code;
                break;

            }

        }

        // If no locale, match on language string, Ex. en, fr, es
        if (languageCode == null){

            for (int i = 0; i < supportedLanguages.size(); i++) {

                Language l = supportedLanguages.get(i);

                // Only entries that list a bare language ("en", "es" or "fr") can match here. For
                // example, fr_BE falls through to "fr" and en_IN falls through to "en".
                if (l.android_codes.contains(language)){

                    languageCode = l.code;
                    break;

                }

            }

        }

        return languageCode;

    }


}
