// Stand-in for the PLM server's own class (stubs/: the server is a host program and is not rebuilt).
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;

/** Reads the server's string resources: the .properties files in stubs/src/main/resources. */
public class EnoviaResourceBundle
{
    public static String getProperty(Context context, String bundle, Locale locale, String key)
    {
        return ResourceBundle.getBundle(bundle, locale).getString(key);
    }
}
