package com.intellij.lang.javascript.flow.lsp;

import com.intellij.lang.javascript.JavaScriptFileType;
import com.intellij.lang.javascript.service.JSLanguageServiceProvider;
import com.intellij.openapi.fileTypes.PlainTextFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.testFramework.LightVirtualFile;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class NodeFlowJSLanguageServiceProviderTest {
  @Test
  void joinedProviderTakesJavaScriptFilesAndServesNoneWithoutAFlowServer() {
    Project project = ProjectManager.getInstance().getDefaultProject();
    JSLanguageServiceProvider provider = JSLanguageServiceProvider.getProviders(project).stream()
      .filter(p -> p instanceof FlowJSLanguageServiceProvider).findFirst().orElseThrow();
    LightVirtualFile js = new LightVirtualFile("a.js", JavaScriptFileType.INSTANCE, "// @flow\n");

    assertTrue(provider.isCandidate(js));
    assertFalse(provider.isCandidate(new LightVirtualFile("a.txt", PlainTextFileType.INSTANCE, "text")));
    // No Flow server is started for a file without a tree, and none exists before one is asked for.
    assertNull(provider.getService(js));
    assertTrue(provider.getAllServices().isEmpty());
  }
}
