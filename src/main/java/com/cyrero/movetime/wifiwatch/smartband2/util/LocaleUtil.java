/*
 * Chooses the app's display language, stores it as a short tag in WatchSettings and applies it to
 * Android resources. getCurrentLanguageTag returns the stored tag when the user picked one;
 * otherwise it compares the tag with the device locale through isSameLanguage and, on a mismatch,
 * derives and saves a new one through getLanguageOptions and persistLanguage. toLocale turns a tag
 * into a Locale, which setAppLanguage pushes into resource configurations and wrapContextLocale
 * places in a new context. The static languageCode field holds the last applied tag for the
 * isArabic, isRussian and isChinese queries.
 */
package com.cyrero.movetime.wifiwatch.smartband2.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.cyrero.movetime.wifiwatch.R;
import com.cyrero.movetime.wifiwatch.smartband2.preference.WatchSettings;

import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class LocaleUtil {
    /**
     * Set by setAppLanguage and getCurrentLocale and null until one of them runs, which is why the
     * language queries below catch NullPointerException and answer false.
     */
    private static String languageCode;
    /**
     * Each row holds a name in that language, an English name, the string getDialCode returns for
     * the row, and the tag stored in settings; getLanguageNames keeps this row order, and
     * getLanguageOptions searches the last column.
     */
    public static final String[][] LANGUAGES = new String[][]{{"العربية", "Arabic", "*#0966#", "ar"},//0
            {"עברית", "Hebrew", "*#0033#", "he"},//1
            {"Български", "Bulgarian", "*#0359#", "bg"},//2
            {"Brazilian", "Brazilian", "*#0380#", "pt_br"},//3
            {"Čeština", "Czech", "*#0420#", "cs"},//4
            {"Dansk", "Danish", "*#0045#", "da"},//5
            {"Deutsch", "German", "*#0049#", "de"},//6
            {"Español", "Spanish", "*#0034#", "es"},//7
            {"LATAM Español", "LATAM Spanish", "*#0389#", "es-419"},//8
            {"Eesti", "Estonian", "*#0045#", "et"},//9
            {"Ελληνικά", "Greek", "*#0030#", "el"},//10
            {"English(U.S)", "English", "*#0380#", "en-US"},//11
            {"English(U.K)", "English", "*#0044#", "en"},//12
            {"Français", "French", "*#0033#", "fr"},//13
            {"Hrvatski", "Croatian", "*#0033#", "hr"},//14
            {"Italiano", "Italian", "*#0039#", "it"},//15
            {"Latviešu", "Latvian", "*#0039#", "lv"},//16
            {"Lietuvių", "Lithuanian", "*#0039#", "lt"},//17
            {"Magyar", "Hungarian", "*#0036#", "hu"},//18
            {"Македонски", "Macedonian", "*#0389#", "mk"},//19
            {"Nederlands", "Dutch", "*#0031#", "nl"},//20
            {"Norsk", "Norwegian", "*#0047#", "nn-NO"},//21
            {"Polski", "Polish", "*#0048#", "pl"},//22
            {"Português", "Portuguese", "*#0351#", "pt"},//23
            {"Русский", "Russian", "*#0007#", "ru"},//24
            {"Română", "Romanian", "*#0040#", "ro"},//25
            {"Slovenščina", "Slovenian", "*#0381#", "sl"},//26
            {"Slovenčina", "Slovak", "*#0421#", "sk"},//27
            {"Srpski", "Serbian", "*#0381#", "sr"},//28
            {"Suomi", "Finnish", "*#0358#", "fi"},//29
            {"Svenska", "Swedish", "*#0386#", "sv"},//30
            {"Turkish", "Turkish", "*#0387#", "tr"},//31
            {"Українська", "Ukrainian", "*#0380#", "uk"},//32
            {"中文繁体(香港)", "中文繁体(香港) ", "*#0852#", "zh-HK"}//33
    };

    public static boolean isArabic() {
        try {
            // Exact comparison, so only the plain tag "ar" of row 0 counts.
            return languageCode.equals("ar");
        }catch (NullPointerException e){
            return false;
        }
    }

    public static boolean isRussian() {
        try {
            return languageCode.equals("ru");
        }catch (NullPointerException e){
            return false;
        }
    }

    public static boolean isChinese() {
        try {
            // Prefix test, so both "zh-HK" and a bare "zh" answer true.
            return languageCode.startsWith("zh");
        }catch (NullPointerException e){
            return false;
        }
    }

    public static String getKhmerName() {
        String khmer = "Khmer (Cambodia)";
        // The result depends on the runtime's locale data: any locale with language "km" switches
        // it to the Khmer-script name, otherwise the English name stays.
        Locale[] locales = Locale.getAvailableLocales();
        for (int i = 0; i < locales.length; ++i) {
            if (locales[i].getLanguage().equals("km")) {
                khmer = "ខ្មែរ (កម្ពុជា)";
                break;
            }
        }
        return khmer;
    }

    /**
     * Matches the first column, the name getLanguageNames returns, not the tag; with no match the
     * default set before the loop is returned, and a null argument throws NullPointerException.
     */
    public static String getDialCode(String language) {
        String dialCode = "*#0044#";
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (language.equals(LANGUAGES[i][0])) {
                dialCode = LANGUAGES[i][2];
                break;
            }

        }
        return dialCode;
    }

    /**
     * Index i of the result is row i of LANGUAGES, so a selected position maps straight back to
     * the table.
     */
    public static String[] getLanguageNames() {
        String[] languages = new String[LANGUAGES.length];
        for (int i = 0; i < LANGUAGES.length; i++) {
            languages[i] = LANGUAGES[i][0];
        }
        return languages;
    }

    public static String getCurrentLanguageTag(Context context) {
        WatchSettings settings = WatchSettings.getInstance(context);
        String languagePref = settings.getAbbPhoneLanguage();
        if(settings.isLanguageSet()){
            return languagePref;
        }else{
            String phoneLanguage = LocaleUtil.getDefaultLocale().getLanguage();
            String country = LocaleUtil.getDefaultLocale().getCountry();
            // Example: a device set to Spanish in Argentina with stored tag "es" reaches the es/es
            // case, isValidRegion("AR") is true, so it mismatches and persistLanguage saves and
            // returns "es-419"; the same device with "es-419" stored keeps it.
            if(!LocaleUtil.isSameLanguage(phoneLanguage, country, languagePref)){
                languagePref = LocaleUtil.persistLanguage(context, phoneLanguage, country);
            }
            return languagePref;
        }
    }

    /**
     * The tag is recorded first, then the locale is applied to the given context and, for an
     * Activity, to its application context as well. createLocale inside toLocale and applyLocale
     * both set the JVM default.
     */
    public static void setAppLanguage(Context context, String language) {
        languageCode = language;
        Locale targetLocale = toLocale(language);
        applyLocale(context, targetLocale);
        if (context instanceof Activity) {
            applyLocale(context.getApplicationContext(), targetLocale);
        }
    }
    /**
     * On Android N and later the tag is resolved through getCurrentLanguageTag, which may persist
     * a new one, and a new context carrying only that locale is returned; below N nothing is read
     * or stored.
     */
    public static Context wrapContextLocale(Context baseContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Locale locale = getCurrentLocale(baseContext);
            return createLocaleContext(baseContext, locale);
        }
        return baseContext;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Context createLocaleContext(Context context, Locale locale) {
        Configuration configuration = context.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLocales(new LocaleList(locale));
        return context.createConfigurationContext(configuration);
    }

    /**
     * Storing the tag in languageCode here means wrapping a context also refreshes the isArabic,
     * isRussian and isChinese answers.
     */
    private static Locale getCurrentLocale(Context context) {
        String abbPhoneLanguage = getCurrentLanguageTag(context);
        languageCode = abbPhoneLanguage;
        return toLocale(abbPhoneLanguage);
    }

    /**
     * The "zh-HK" test must come before the plain "zh" test, which contains() would also match;
     * any other tag containing "zh" becomes English (UK). Tags without a special case give a
     * language-only Locale, e.g. "de" gives Locale("de").
     */
    private static Locale toLocale(String abbPhoneLanguage){
        Locale targetLocale = null;
        if(abbPhoneLanguage.contains("zh-HK")){
            targetLocale = createLocale("zh", "HK");
        }else if(abbPhoneLanguage.contains("zh")){
            targetLocale = createLocale("en", "GB");
        }else if(abbPhoneLanguage.equals("en-US")){
            targetLocale = createLocale("en", "US");
        }else if(abbPhoneLanguage.equals("es-419")){
            targetLocale = createLocale("es", "MX");
        }else if(abbPhoneLanguage.equals("nn-NO")){
            targetLocale = createLocale("no", null);
        }else if(abbPhoneLanguage.equals("he")){
            targetLocale = createLocale("iw", "IL");
        }else if(abbPhoneLanguage.equals("en")){
            targetLocale = createLocale("en", "GB");
        }else if(abbPhoneLanguage.equals("pt_br")){
            targetLocale = createLocale("pt", "BR");
        }else{
            targetLocale = createLocale(abbPhoneLanguage, null);
        }
        return targetLocale;
    }
    /**
     * API levels below 17 have no Configuration.setLocale, so the public field is assigned there;
     * the configuration is then written back with updateConfiguration.
     */
    private static void applyLocale(Context context, Locale targetLocale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(targetLocale);
        } else {
            configuration.locale = targetLocale;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        Locale.setDefault(targetLocale);
    }

    /**
     * Case order matters: Chinese other than Hong Kong always mismatches, and a stored "es"
     * mismatches when the country passes isValidRegion, so getCurrentLanguageTag re-persists those
     * devices. Remaining pairs match only when the language equals the tag, e.g. "fr" with "fr".
     */
    public static boolean isSameLanguage(String phoneLanguage, String country, String languageTag){
        //<<<<need adjust compare code when add new Language and languages in language pref>>>>
        if(phoneLanguage.equals("zh") && country.equals("HK") &&
                languageTag.equals("zh-HK")){
            return true;
        }else if(phoneLanguage.equals("iw") && languageTag.equals("he")){
            return true;
        }else if(phoneLanguage.equals("no") && languageTag.equals("nn-NO") ){
            return true;
        }else if(phoneLanguage.equals("es") && languageTag.equals("es-419") && isValidRegion(country)){
            return true;
        }else if(phoneLanguage.equals("es") && languageTag.equals("es") && isValidRegion(country)){
            return false;
        }else if(phoneLanguage.equals("pt") && languageTag.equals("pt_br") && country.equals("BR")){
            return true;
        }else if(phoneLanguage.equals("zh")){
            return false;
        }else if(phoneLanguage.equals(languageTag)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * A null or empty country gives a language-only Locale, and every locale built here becomes
     * the JVM default at once.
     */
    private static Locale createLocale(String language, String country) {
        Locale locale;
        if (TextUtils.isEmpty(country)) {
            locale = new Locale(language);
        } else {
            locale = new Locale(language, country);
        }
        Locale.setDefault(locale);
        return locale;
    }

    /**
     * True only for a non-empty country outside ES, IC, EA, PH and GQ; this list mirrors the "es"
     * branch of getLanguageOptions, so both must change together.
     */
    private static boolean isValidRegion(String country) {
        boolean invalid = TextUtils.isEmpty(country) || "ES".equals(country)
                || "IC".equals(country) || "EA".equals(country) || "PH".equals(country)
                || "GQ".equals(country);
        return !invalid;
    }

    /**
     * Each branch puts exactly one entry: the tag to store mapped to a String name or an Integer
     * string resource id. English outside the US and UK reaches the table scan and gets row 12's
     * "en"; a language absent from the table, such as "ja", also ends with "en".
     */
    public static Map<String, Object> getLanguageOptions(String phoneLanguage, String country){
        Map<String, Object> languageOptions = new HashMap<String, Object>();
        //<<<<need adjust compare code when add new Language and languages in language pref>>>>
        if("zh".equals(phoneLanguage) && "HK".equals(country)){
            languageOptions.put("zh-HK", "中文繁体(香港)");
        }else if("zh".equals(phoneLanguage)){
            languageOptions.put("en", R.string.language_type_en_gb);
        }else if("en".equals(phoneLanguage) && (country != null && ("US".equals(country) || "GB".equals(country)))){
            if("US".equals(country)){
                languageOptions.put("en-US", R.string.language_type_en_us);
            }else if("GB".equals(country)){
                languageOptions.put("en", R.string.language_type_en_gb);
            }
        }else if("nb".equals(phoneLanguage) || "no".equals(phoneLanguage)){
            languageOptions.put("nn-NO", R.string.language_type_nn_no);
        }else if("iw".equals(phoneLanguage)){
            languageOptions.put("he", R.string.language_type_he);
        }else if("es".equals(phoneLanguage)){
            if(TextUtils.isEmpty(country) || "ES".equals(country) || "IC".equals(country) || "EA".equals(country) || "PH".equals(country) || "GQ".equals(country)){
                languageOptions.put("es", R.string.language_type_es);
            }else{
                languageOptions.put("es-419", R.string.language_type_es_419);
            }
        }else if("pt".equals(phoneLanguage)){
            if(TextUtils.isEmpty(country) || !"BR".equals(country)){
                languageOptions.put("pt", R.string.language_type_pt);
            }else{
                languageOptions.put("pt_br", R.string.language_type_pt_br);
            }
        }else{
            boolean hasLanguage = false;
            for (int i = 0; i < LANGUAGES.length; i++) {
                if(LANGUAGES[i][3].equals(phoneLanguage)){
                    languageOptions.put(LANGUAGES[i][3], LANGUAGES[i][0]);
                    hasLanguage = true;
                    break;
                }
            }
            if(!hasLanguage){
                languageOptions.put("en", R.string.language_type_en_gb);
            }
        }
        return languageOptions;
    }

    /**
     * An Integer value is resolved through the context's resources before it is saved as the
     * readable name, a String is saved as is; with one entry the loop runs once and its key
     * becomes the stored and returned tag.
     */
    public static String persistLanguage(Context context, String phoneLanguage, String country){
        String keyOfLanguage = null;
        WatchSettings settings = WatchSettings.getInstance(context);
        Map<String, Object> languageOptions = getLanguageOptions(phoneLanguage, country);
        if(languageOptions.size() >0){
            Set<Entry<String, Object>> entrySet = languageOptions.entrySet();
            Iterator<Entry<String, Object>> iterator = entrySet.iterator();
            while(iterator.hasNext()){
                Entry<String, Object> entry = iterator.next();
                keyOfLanguage = entry.getKey();
                Object obj = entry.getValue();
                if(obj instanceof Integer){
                    Integer resId = (Integer)obj;
                    settings.setPhoneLanguage(context.getResources().getString(resId));
                }else{
                    String value = (String)obj;
                    settings.setPhoneLanguage(value);
                }
            }
        }else{
            keyOfLanguage = phoneLanguage;
        }
        settings.setAbbPhoneLanguage(keyOfLanguage);
        return keyOfLanguage;
    }

    /**
     * Only five tags are rewritten, e.g. "pt_br" to "pt-br" and "nn-NO" to "nb"; others pass
     * through unchanged, and no stored tag yields "en".
     */
    public static String getWebLanguageTag(Context context){
        WatchSettings settings = WatchSettings.getInstance(context);
        String languageTag = settings.getAbbPhoneLanguage();
        if(languageTag != null){
            if(languageTag.equals("pt_br")){
                languageTag = "pt-br";
            }else if(languageTag.equals("es-419")){
                languageTag = "es-mx";
            }else if(languageTag.equals("en-US")){
                languageTag = "en-us";
            }else if(languageTag.equals("nn-NO")){
                languageTag = "nb";
            }else if(languageTag.equals("zh-HK")){
                languageTag = "zh-hk";
            }
        }else{
            languageTag = "en";
        }
        return languageTag;
    }

    /**
     * On Android N and later the first LocaleList entry is the user's top preferred locale;
     * earlier versions have a single default Locale.
     */
    public static Locale getDefaultLocale(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0);
        }
        return Locale.getDefault();
    }

    public static String getDefaultLanguage(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getLanguage();
        }
        return Locale.getDefault().getLanguage();
    }

    /**
     * True when the default locale writes numbers with digits of its own (e.g. Arabic), so numbers
     * are formatted with that locale's format.
     */
    public static boolean useLocaleFormat() {
        return new DecimalFormatSymbols(getDefaultLocale()).getZeroDigit() != '0';
    }

}
