/*
 * Defines a downloadable library type for the Java EE concurrency utilities API. Its constructor
 * supplies fixed names, an icon and a bundled version descriptor, and one marker class identifies
 * the library.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class ConcurrencyUtilsForJavaeeLibraryType extends DownloadableLibraryType {
  public ConcurrencyUtilsForJavaeeLibraryType() {
    // The single descriptor URL is looked up on the classpath relative to this class.
    super("ConcurrencyUtilsForJavaee", "ConcurrencyUtilsForJavaee", "concurrencyUtils", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{ConcurrencyUtilsForJavaeeLibraryType.class.getResource("/resources/versions/concurrency_utils.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // A new one-element array is built on each call.
    return new String[]{"javax.enterprise.concurrent.ManagedTask"};
  }
}
