// Stand-in for the host: provides a "group by file structure" rule (extension point fileStructureGroupRuleProvider).
package com.intellij.usages.impl;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.usages.rules.UsageGroupingRule;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FileStructureGroupRuleProvider {
  ExtensionPointName<FileStructureGroupRuleProvider> EP_NAME = ExtensionPointName.create("com.intellij.fileStructureGroupRuleProvider");

  @Nullable UsageGroupingRule getUsageGroupingRule(@NotNull Project project);
}
