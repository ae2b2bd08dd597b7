/*
 * Finds GlassFish deployment-descriptor root elements for a facet and classifies server version
 * strings. Each public root getter asks the GlassFish integration's descriptors manager for a root
 * class. For app, EJB and web roots, the Oracle-style descriptor is tried first and the Sun-style
 * one is used only when the Oracle one is absent. The version checks build a Version from the
 * string and test its major number or compare it against 3.1.0.
 */
package com.intellij.javaee.oss.glassfish;

import com.intellij.javaee.facet.JavaeeFacet;
import com.intellij.javaee.model.xml.JavaeeDomModelElement;
import com.intellij.javaee.oss.glassfish.model.GlassfishAppRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishCmpRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishEjbRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishOracleAppRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishOracleEjbRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishOracleWebRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishSunAppRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishSunEjbRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishSunWebRoot;
import com.intellij.javaee.oss.glassfish.model.GlassfishWebRoot;
import com.intellij.javaee.oss.glassfish.server.GlassfishIntegration;
import com.intellij.javaee.oss.util.Version;

import org.jetbrains.annotations.Nullable;

public class GlassfishUtil {
  private GlassfishUtil() {}

  /**
   * Shared lookup for every getter below. The result is cast unchecked to T, so callers rely on
   * the manager returning an instance of the requested class or null.
   */
  @Nullable
  private static <T extends JavaeeDomModelElement> T getRootElement(final Class<T> rootClass, @Nullable final JavaeeFacet facet) {
    return (T)GlassfishIntegration.getInstance().getDescriptorsManager().getRootElement(rootClass, facet);
  }

  /**
   * Returns the first class's root when one exists, else the second class's root. It returns null
   * only when the facet has neither descriptor.
   */
  @Nullable
  private static <T extends JavaeeDomModelElement> T getMainRootElement(
    final Class<? extends T> oracleAppRootClass,
    final Class<? extends T> sunAppRootClass,
    @Nullable final JavaeeFacet facet
  ) {
    final T result = getRootElement(oracleAppRootClass, facet);
    return result == null ? getRootElement(sunAppRootClass, facet) : result;
  }

  @Nullable
  public static GlassfishAppRoot getAppRoot(@Nullable final JavaeeFacet facet) {
    return getMainRootElement(GlassfishOracleAppRoot.class, GlassfishSunAppRoot.class, facet);
  }

  @Nullable
  public static GlassfishEjbRoot getEjbRoot(@Nullable final JavaeeFacet facet) {
    return getMainRootElement(GlassfishOracleEjbRoot.class, GlassfishSunEjbRoot.class, facet);
  }

  /**
   * CMP has a single descriptor class, so there is no fallback and the manager's lookup is used
   * directly.
   */
  @Nullable
  public static GlassfishCmpRoot getCmpRoot(@Nullable final JavaeeFacet facet) {
    return getRootElement(GlassfishCmpRoot.class, facet);
  }

  @Nullable
  public static GlassfishWebRoot getWebRoot(@Nullable final JavaeeFacet facet) {
    return getMainRootElement(GlassfishOracleWebRoot.class, GlassfishSunWebRoot.class, facet);
  }

  /**
   * This is an exact match on major 4, unlike isGlassfish4Plus, which also accepts 5 and above.
   */
  public static boolean isGlassfish4(String version) {
    return new Version(version).getMajor() == 4;
  }

  public static boolean isGlassfish5(String version) {
    return new Version(version).getMajor() == 5;
  }

  public static boolean isGlassfish4Plus(String version) {
    return new Version(version).getMajor() >= 4;
  }

  public static boolean isGlassfish3Plus(String version) {
    return new Version(version).getMajor() >= 3;
  }

  /**
   * Compares all three components against 3.1.0 rather than the major number alone, so a 3.0
   * version fails while any version ordered at or above 3.1.0 passes.
   */
  public static boolean isGlassfish31Plus(String versionName) {
    return new Version(versionName).compare(3, 1, 0) >= 0;
  }
}
