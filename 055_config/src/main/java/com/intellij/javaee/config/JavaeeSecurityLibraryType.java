/*
 * Registers the Java EE security API as a downloadable library type. It reads its version list
 * from a bundled XML resource and is recognised by the identity store interface.
 */
package com.intellij.javaee.config;

import com.intellij.framework.library.DownloadableLibraryType;
import com.intellij.util.JavaeeIcons;

import java.net.URL;

public class JavaeeSecurityLibraryType extends DownloadableLibraryType {
  public JavaeeSecurityLibraryType() {
    // Unlike most siblings, all three strings passed here are identical.
    super("JavaeeSecurity", "JavaeeSecurity", "JavaeeSecurity", JavaeeIcons.EJB_MODULE_SMALL,
          new URL[]{JavaeeSecurityLibraryType.class.getResource("/resources/versions/javaee_security.xml")});
  }

  @Override
  public String[] getDetectionClassNames() {
    // Returns a fresh single-entry array on each call.
    return new String[]{"javax.security.enterprise.identitystore.IdentityStore"};
  }
}
