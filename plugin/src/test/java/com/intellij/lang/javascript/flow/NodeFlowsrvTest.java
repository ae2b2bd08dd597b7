package com.intellij.lang.javascript.flow;

import com.intellij.lang.javascript.FlowJSFileType;
import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The files a Flow server processes: JavaScript and Flow declaration files, not TypeScript ones. */
class NodeFlowsrvTest {
  @Test
  void aFlowServerProcessesJavaScriptAndFlowFilesOnly() {
    assertTrue(FlowJSServerService.FILES_TO_PROCESS.value(new LightVirtualFile("index.js", JavaScriptFileType.INSTANCE, "")));
    assertTrue(FlowJSServerService.FILES_TO_PROCESS.value(new LightVirtualFile("lib.js.flow", FlowJSFileType.INSTANCE, "")));
    assertFalse(FlowJSServerService.FILES_TO_PROCESS.value(new LightVirtualFile("index.ts", TypeScriptFileType.INSTANCE, "")));
  }
}
