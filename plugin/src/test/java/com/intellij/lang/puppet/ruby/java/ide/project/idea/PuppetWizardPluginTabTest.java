/*
 * Checks that the Puppet project tab, on updateDataModel, keeps the wizard's project name and
 * moves the project directory into a subfolder named after the project under the chosen location.
 */
package com.intellij.lang.puppet.ruby.java.ide.project.idea;

import com.intellij.ide.util.projectWizard.WizardContext;
import com.intellij.lang.puppet.rubyShared.PuppetWizardSettings;
import com.intellij.openapi.Disposable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The Puppet new-project tab: the name and location it shows become the wizard's project directory. */
class PuppetWizardPluginTabTest {
  /**
   * A Disposable that does nothing when disposed, passed to the tab as its parent.
   */
  private static final Disposable NO_PARENT = () -> { };

  @Test
  void projectGoesIntoFolderNamedAfterProject(@TempDir Path dir) {
    WizardContext context = new WizardContext();
    context.setProjectName("demo");
    context.setProjectFileDirectory(dir.toString());
    new PuppetWizardPluginTab(context, new PuppetWizardSettings(), NO_PARENT).updateDataModel();
    assertEquals("demo", context.getProjectName());
    // Separators are normalised before comparing because Path.toString uses the platform
    // separator; e.g. name demo under the temp dir expects the temp dir plus demo as one more path
    // element.
    assertEquals(dir.resolve("demo").toString(), context.getProjectFileDirectory().replace('/', File.separatorChar));
  }
}
