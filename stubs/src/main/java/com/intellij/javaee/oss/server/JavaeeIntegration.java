// Stand-in for the host: a Java EE server integration.
package com.intellij.javaee.oss.server;

import com.intellij.javaee.oss.descriptor.JavaeeDescriptorsManager;
import com.intellij.util.Function;

import javax.swing.Icon;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;

public abstract class JavaeeIntegration extends com.intellij.javaee.appServerIntegrations.AppServerIntegration {
  private JavaeeDescriptorsManager myDescriptorsManager;

  public abstract String getName();

  public abstract Icon getIcon();

  public synchronized JavaeeDescriptorsManager getDescriptorsManager() {
    if (myDescriptorsManager == null) {
      myDescriptorsManager = new JavaeeDescriptorsManager();
      collectDescriptors(myDescriptorsManager);
    }
    return myDescriptorsManager;
  }

  protected void collectDescriptors(JavaeeDescriptorsManager descriptorsManager) {
  }

  /** Fails when the server home is no folder; integrations check their own files. */
  public void checkValidServerHome(String serverRootFolder, String version) throws Exception {
    if (!new File(serverRootFolder).isDirectory()) throw new FileNotFoundException(serverRootFolder);
  }

  /** Fails when the server home lacks the given file. */
  protected static void checkFile(String serverRootFolder, String relativePath) throws Exception {
    File file = new File(serverRootFolder, relativePath);
    if (!file.isFile()) throw new FileNotFoundException(file.getPath());
  }

  /** No library locations are searched here. */
  protected boolean allLibrariesExceptEjbFound(Collection<String> classes, Function<String, String> classToLocationPathMap) {
    return false;
  }
}
