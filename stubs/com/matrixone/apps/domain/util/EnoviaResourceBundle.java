/*
 * Stand-in for the PLM platform's string resources; the platform is not rebuilt here.
 * A suite's texts are in <suite>StringResource[_<language>].properties on the classpath.
 */
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

public class EnoviaResourceBundle
{
    /** The key's text for that language, falling back to the suite's default file. */
    public static String getProperty(Context context, String suite, String key, String language)
    {
        return ResourceBundle.getBundle(suite + "StringResource", new Locale(language)).getString(key);
    }
}
