// Stand-in for the ETL host's message lookup: bundle {@code <package of class>/messages/messages} (locale
// variants by the JDK rules, then en_US); "System.*" keys fall back to the host-wide bundle {@code
// org/pentaho/di/i18n/messages/messages}. A missing key gives {@code !key!}, never an exception.
package org.pentaho.di.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the ETL host's message lookup: bundle {@code <package of class>/messages/messages}
 * (locale variants by the JDK rules, then en_US); "System.*" keys fall back to the host-wide bundle
 * {@code org/pentaho/di/i18n/messages/messages}. A missing key gives {@code !key!}, never an exception.
 */
public class BaseMessages {
  private static final String HOST_PACKAGE = "org.pentaho.di.i18n";

  private static String find(String packageName, String key, ClassLoader loader) {
    String bundleName = packageName + ".messages.messages";
    for (Locale locale : new Locale[] { Locale.getDefault(), Locale.US }) {
      try {
        ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, loader);
        if (bundle.containsKey(key)) {
          return bundle.getString(key);
        }
      } catch (MissingResourceException e) {
        // try the next one
      }
    }
    return null;
  }

  public static String getString(Class<?> packageClass, String key, Object... parameters) {
    String packageName = packageClass == null ? HOST_PACKAGE : packageClass.getPackage().getName();
    ClassLoader loader = packageClass == null ? BaseMessages.class.getClassLoader() : packageClass.getClassLoader();
    return getString(packageName, key, loader, parameters);
  }

  private static String getString(String packageName, String key, ClassLoader loader, Object... parameters) {
    String text = find(packageName, key, loader);
    if (text == null) {
      text = find(HOST_PACKAGE, key, BaseMessages.class.getClassLoader());
    }
    if (text == null) {
      return "!" + key + "!";
    }
    if (parameters == null || parameters.length == 0) {
      return text;
    }
    return MessageFormat.format(text, parameters);
  }
}
