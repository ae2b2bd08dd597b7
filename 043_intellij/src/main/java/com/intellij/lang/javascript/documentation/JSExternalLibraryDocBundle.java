/*
 * Looks up documentation settings for external JavaScript libraries in a resource bundle whose
 * keys have the form baseKey.suffix, for example lib.rules or lib.offlineDocUrl. Reverse lookups
 * (getBaseURLKey, getBaseKey, getOfflineDocExt, findMatchingDocKey, getBasePatternKeys) scan every
 * bundle key for a suffix, compare its value, and strip ".suffix" to recover the base key. The
 * forward getters then join that base key with a suffix through getProperty. All access goes
 * through getBundle, which shares one softly referenced bundle and reloads it when needed.
 */
package com.intellij.lang.javascript.documentation;

import com.intellij.lang.javascript.library.JSLibraryUtil;
import com.intellij.util.containers.HashSet;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSExternalLibraryDocBundle {

  private JSExternalLibraryDocBundle() {
  }

  /**
   * Held softly so the loaded bundle can be reclaimed under memory pressure; getBundle reloads it
   * when this is null or has been cleared.
   */
  private static Reference<ResourceBundle> ourBundle;
  @NonNls
  public static final String BUNDLE = "com.intellij.lang.javascript.documentation.JSExternalLibraryDoc";
  @NonNls
  private static final String BASE_URL = "baseUrl";
  /**
   * Each suffix below follows a base key and a dot, so for base key lib the rules are read from
   * lib.rules.
   */
  @NonNls
  private static final String RULES = "rules";
  @NonNls
  private static final String PREFIX = "prefix";
  @NonNls
  private static final String ELEMENT = "element";
  @NonNls
  private static final String PATTERNS = "patterns";
  @NonNls
  private static final String LOWER_CASE = "lowerCase";
  @NonNls
  private static final String OFFLINE_DOC_URL = "offlineDocUrl";
  @NonNls
  private static final String OFFLINE_DOC_EXT = "offlineDocExt";
  @NonNls
  private static final String OFFLINE_DOC_PROVIDER = "offlineDocProvider";
  @NonNls
  private static final String LIBRARY_NAME = "name";
  @NonNls
  private static final String VERSION_MATCHER = "versionMatcher";

  @Nullable
  public static String getBaseURLKey(String baseURL) {
    // Returns the base key of the first key ending in baseUrl whose value is a prefix of baseURL;
    // if several match, the bundle's key iteration order decides which one wins.
    for (String key : getBundle().keySet()) {
      if (key.endsWith(BASE_URL)) {
        String value = getBundle().getString(key);
        if (baseURL.startsWith(value)) {
          return key.replace("." + BASE_URL, "");
        }
      }
    }
    return null;
  }

  @Nullable
  public static String getBaseKey(String libraryName, String libraryVersion) {
    for (String key : getBundle().keySet()) {
      if (key.endsWith(LIBRARY_NAME)) {
        String value = getBundle().getString(key);
        // The library name must match exactly; with no version given, the first key with that name
        // is returned.
        if ((value != null) && (value.equals(libraryName))) {
          String baseKey = key.replace("." + LIBRARY_NAME, "");
          if (libraryVersion == null) {
            return baseKey;
          } else {
            String versionMatcher = getVersionMatcher(baseKey);
            // A version only matches when the entry defines a versionMatcher and the whole version
            // string matches that regex, e.g. "1.9.1" against "1\\.9\\..*".
            if (versionMatcher != null && libraryVersion.matches(versionMatcher)) {
              return baseKey;
            }
          }
        }
      }
    }
    return null;
  }

  @NotNull
  public static String getRules(@NotNull String baseKey) {
    // ignoreNull is true, so a missing rules entry yields "" rather than null and the assert
    // holds.
    String rules = getProperty(baseKey, RULES, true);
    assert rules != null;
    return rules;
  }

  @NotNull
  public static String getPrefix(@NotNull String baseKey) {
    String value = getProperty(baseKey, PREFIX, true);
    assert value != null;
    return value;
  }

  @Nullable
  public static String getBaseUrl(@NotNull String baseKey) {
    return getProperty(baseKey, BASE_URL, false);
  }

  @Nullable
  public static String getPatterns(@NotNull String baseKey) {
    return getProperty(baseKey, PATTERNS, false);
  }

  @Nullable
  public static String getOfflineDocProvider(@NotNull String baseKey) {
    return getProperty(baseKey, OFFLINE_DOC_PROVIDER, false);
  }

  @Nullable
  public static String getLibraryName(@NotNull String baseKey) {
    return getProperty(baseKey, LIBRARY_NAME, false);
  }

  @Nullable
  public static String getVersionMatcher(@NotNull String baseKey) {
    return getProperty(baseKey, VERSION_MATCHER, false);
  }

  public static boolean isLowerCase(@NotNull String baseKey) {
    final String s = getProperty(baseKey, LOWER_CASE, false);
    if (s == null) return false;
    // Boolean.parseBoolean accepts "true" in any case; every other value counts as false.
    return Boolean.parseBoolean(s);
  }

  @Nullable
  private static String getProperty(@NotNull String baseKey, String valueKey, boolean ignoreNull) {
    String key = baseKey + "." + valueKey;
    ResourceBundle bundle = getBundle();
    // A missing key gives "" when ignoreNull is set and null otherwise, which is what lets the
    // required getters promise a non-null result.
    return bundle.containsKey(key) ? bundle.getString(key) :
        (ignoreNull ? "" : null);
  }


  @Nullable
  public static String getElementUrl(@NotNull String baseKey, @NotNull String elementFullName) {
    // Element entries nest the full element name under the element suffix, e.g.
    // lib.element.Foo.bar.
    String key = baseKey + "." + ELEMENT + "." + elementFullName;
    if (!getBundle().containsKey(key)) {
      return null;
    }
    return getBundle().getString(key);
  }


  @Nullable
  public static String getOfflineDocUrl(@NotNull String baseKey) {
    return getProperty(baseKey, OFFLINE_DOC_URL, false);
  }

  @NotNull
  public static String getOfflineDocExt(@NotNull String offlineDocUrl) {
    String baseKey = null;
    String ext = null;
    for (String key : getBundle().keySet()) {
      if (key.endsWith(OFFLINE_DOC_URL)) {
        String value = getBundle().getString(key);
        // Only an exact URL match counts, and the first such key ends the scan.
        if (offlineDocUrl.equals(value)) {
          baseKey = key.replace("." + OFFLINE_DOC_URL, "");
          break;
        }
      }
    }

    if (baseKey != null) {
      // ignoreNull is true, so a matched entry without an offlineDocExt still yields "".
      ext = getProperty(baseKey, OFFLINE_DOC_EXT, true);
    }

    // Also covers the case where no key had this URL, so the method never returns null.
    if (ext == null) {
      ext = "";

    }
    String result = ext;
    return result;
  }

  @Nullable
  public static String findMatchingDocKey(@NotNull String filePath) {
    for (String key : getBundle().keySet()) {
      if (key.endsWith(OFFLINE_DOC_URL)) {
        String value = getBundle().getString(key);
        // Each offline doc URL is turned into a file name by JSLibraryUtil.makeUniqueFileName, and
        // the first base key whose name occurs anywhere in filePath is returned.
        String targetName = JSLibraryUtil.makeUniqueFileName(value, false);
        if (filePath.contains(targetName)) {
          return key.replace("." + OFFLINE_DOC_URL, "");
        }
      }
    }
    return null;
  }

  public static Set<String> getBasePatternKeys() {
    final ResourceBundle bundle = getBundle();
    // A new set is built on every call, so callers may change it without affecting later results.
    Set<String> keys = new HashSet<String>();
    for (String key : bundle.keySet()) {
      if (key.endsWith(PATTERNS)) {
        keys.add(key.replace(("." + PATTERNS), ""));
      }
    }
    return keys;
  }

  private static ResourceBundle getBundle() {
    ResourceBundle bundle = null;
    if (ourBundle != null) {
      bundle = ourBundle.get();
    }
    // Runs on the first call and again whenever the garbage collector has cleared the soft
    // reference.
    if (bundle == null) {
      bundle = ResourceBundle.getBundle(BUNDLE);
      ourBundle = new SoftReference<ResourceBundle>(bundle);
    }
    return bundle;
  }

}
