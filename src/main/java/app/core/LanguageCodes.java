/*
 * Turns loosely written audio track tags and labels into short language codes, and codes into
 * display names. A three-letter code table, read as flat pairs, and an alias table of name
 * patterns are built once at class load. detectLanguageCode tries, in order: a locale-style tag in
 * the first input, then name patterns in either input, then a three-letter prefix in the second
 * input. It returns an empty string when nothing matches.
 */
package app.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.updater.ViewFactory;

public abstract class LanguageCodes {
    /**
     * Each row pairs a regex alternation of names, including native scripts, with its code; row
     * order decides which code wins when several match.
     */
    public static final Object[][] languageAliases = {
            {"hindi|हिन्दी|हिंदी", "hi"},
            {"english", "en"},
            {"tamil|தமிழ்", "ta"},
            {"telugu|తెలుగు", "te"},
            {"malayalam|മലയാളം", "ml"},
            {"kannada|ಕನ್ನಡ", "kn"},
            {"bengali|bangla|বাংলা", "bn"},
            {"marathi|मराठी", "mr"},
            {"punjabi", "pa"},
            {"gujarati", "gu"},
            {"urdu", "ur"},
            {"japanese|日本語", "ja"},
            {"korean|한국어", "ko"},
            {"chinese|mandarin|中文", "zh"},
            {"spanish|español", "es"},
            {"portuguese|português", "pt"},
            {"french|français", "fr"},
            {"german|deutsch", "de"},
            {"italian", "it"},
            {"russian|русский", "ru"},
            {"ukrainian", "uk"},
            {"arabic|العربية", "ar"},
            {"indonesian", "id"},
            {"turkish", "tr"},
            {"polish", "pl"},
            {"filipino|tagalog", "fil"},
    };

    /**
     * Kept index-aligned with languageAliases and filled by the static block, which runs after
     * these field initializers.
     */
    public static final Pattern[] languagePatterns = new Pattern[(LanguageCodes.languageAliases).length];
    public static final HashMap isoCodeMap = new HashMap();
    public static final Pattern localeTagPattern = Pattern.compile("^([a-z]{2,3})(?:[-_][a-z0-9]{2,4})?$");
    /**
     * Three letters at the start, an optional separator and digits, then a non-letter or the end,
     * so eng_2 matches while english does not.
     */
    public static final Pattern isoTagPattern = Pattern.compile("^([a-z]{3})[ _-]?\\d*(?:[^a-z]|$)");

    static {
        // Flat key/value pairs at even/odd indexes, so the length must stay even; several codes
        // have two three-letter forms that map to the same code.
        String[] isoCodes = {
                "hin",
                "hi",
                "eng",
                "en",
                "tam",
                "ta",
                "tel",
                "te",
                "mal",
                "ml",
                "kan",
                "kn",
                "ben",
                "bn",
                "mar",
                "mr",
                "pan",
                "pa",
                "guj",
                "gu",
                "urd",
                "ur",
                "ori",
                "or",
                "asm",
                "as",
                "bho",
                "bho",
                "jpn",
                "ja",
                "kor",
                "ko",
                "zho",
                "zh",
                "chi",
                "zh",
                "spa",
                "es",
                "por",
                "pt",
                "fra",
                "fr",
                "fre",
                "fr",
                "deu",
                "de",
                "ger",
                "de",
                "ita",
                "it",
                "rus",
                "ru",
                "ukr",
                "uk",
                "ara",
                "ar",
                "tha",
                "th",
                "ind",
                "id",
                "tur",
                "tr",
                "vie",
                "vi",
                "pol",
                "pl",
                "fil",
                "fil",
                "msa",
                "ms",
                "may",
                "ms"
        };

        for (int isoCodeIndex = 0; isoCodeIndex < isoCodes.length; isoCodeIndex += 2) {
            LanguageCodes.isoCodeMap.put(isoCodes[isoCodeIndex], isoCodes[isoCodeIndex + 1]);
        }

        for (int patternIndex = 0; patternIndex < LanguageCodes.languageAliases.length; ++patternIndex) {
            LanguageCodes.languagePatterns[patternIndex] = Pattern.compile(((String) LanguageCodes.languageAliases[patternIndex][0]));
        }
    }

    public static String detectLanguageCode(String primaryInput, String secondaryInput) {
        String lowerLanguageTag = primaryInput == null ? "" : primaryInput.toLowerCase(Locale.ROOT);
        String lowerAlternateInput = secondaryInput == null ? "" : secondaryInput.toLowerCase(Locale.ROOT);
        // The whole first input must be a 2–3 letter tag with an optional region suffix, for
        // example pt-br gives pt and hin gives hin.
        Matcher localeTagMatcher = LanguageCodes.localeTagPattern.matcher(lowerLanguageTag);
        String isoTag = localeTagMatcher.find() ? localeTagMatcher.group(1) : "";

        // Known three-letter keys map first, for example hin gives hi.
        if (LanguageCodes.isoCodeMap.containsKey(isoTag)) {
            return (String) LanguageCodes.isoCodeMap.get(isoTag);
        }

        // Any other two-letter tag is returned unchanged, except un; three-letter tags not in the
        // map fall through.
        if (isoTag.length() == 2 && !isoTag.equals("un")) {
            return isoTag;
        }

        String[] inputsToCheck = {lowerLanguageTag, lowerAlternateInput};

        // The first input is tried before the second; find() matches substrings, so Hindi (Dub)
        // gives hi.
        for (int inputIndex = 0; inputIndex < inputsToCheck.length; ++inputIndex) {
            String currentInput = inputsToCheck[inputIndex];

            for (int patternIndex = 0; patternIndex < LanguageCodes.languagePatterns.length; ++patternIndex) {
                if (LanguageCodes.languagePatterns[patternIndex].matcher(currentInput).find()) {
                    return (String) LanguageCodes.languageAliases[patternIndex][1];
                }
            }
        }

        // Last resort on the second input only, for example spa-1 audio gives es.
        Matcher isoTagMatcher = LanguageCodes.isoTagPattern.matcher(lowerAlternateInput);
        if (isoTagMatcher.find() && LanguageCodes.isoCodeMap.containsKey(isoTagMatcher.group(1))) {
            return (String) LanguageCodes.isoCodeMap.get(isoTagMatcher.group(1));
        }

        return "";
    }

    public static String displayName(String languageCode) {
        // Null, empty and orig all display as Original.
        return languageCode == null || languageCode.isEmpty() || languageCode.equals("orig") ? "Original" : ViewFactory.formatLanguage(languageCode);
    }
}
