/*
 * Base class for JavaScript inspection tests. doTest wraps a LocalInspectionTool if needed and has
 * the fixture run it on the named folder under the inspections test-data path given by
 * getBasePath.
 */
package com.ixretro.inspectjs;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.InspectionToolWrapper;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.testFramework.fixtures.BasePlatformTestCase;

import org.jetbrains.annotations.NotNull;

public abstract class InspectionJSTestCase extends BasePlatformTestCase {

  @Override
  protected String getBasePath() {
    return "/plugins/JavaScriptLanguage/tests/unitTests/testData/inspections";
  }

  protected void doTest(@NotNull String folderName, LocalInspectionTool tool) {
    doTest(folderName, new LocalInspectionToolWrapper(tool));
  }

  protected void doTest(@NotNull String folderName, @NotNull InspectionToolWrapper toolWrapper) {
    myFixture.testInspection(folderName, toolWrapper);
  }
}
