// Stand-in for the host: the Ruby plug-in's page of SDKs and their gems.
package org.jetbrains.plugins.ruby.gem.ui;

import com.intellij.openapi.projectRoots.Sdk;
import org.jetbrains.annotations.Nullable;

import javax.swing.tree.TreePath;

public abstract class RubySdkGemsConfigurableBase {
  public static @Nullable Sdk getSdkByPath(@Nullable TreePath path) {
    return null;
  }
}
