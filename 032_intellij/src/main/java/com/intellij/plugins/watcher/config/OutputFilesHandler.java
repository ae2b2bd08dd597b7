package com.intellij.plugins.watcher.config;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.plugins.watcher.model.TaskOptions;

import java.util.List;

/** Told of the output files a watcher task made from a file, once they are refreshed. */
public interface OutputFilesHandler {
  ExtensionPointName<OutputFilesHandler> EP_NAME = ExtensionPointName.create("com.intellij.plugins.watcher.outputFilesHandler");

  void handleRefresh(DataContext dataContext, VirtualFile file, TaskOptions options, List<VirtualFile> outputFiles);
}
