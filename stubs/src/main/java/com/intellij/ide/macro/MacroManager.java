// Stand-in for the host: expands the $Name$ macros of tool and watcher settings from a data context.
package com.intellij.ide.macro;

import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

public class MacroManager {
  private static final MacroManager INSTANCE = new MacroManager();

  public static @NotNull MacroManager getInstance() {
    return INSTANCE;
  }

  /**
   * The string with the file and project macros the context gives a value replaced ($FilePath$, $FileName$,
   * $FileNameWithoutExtension$, $FileExt$, $FileDir$, $FileParentDir$, $ProjectFileDir$, $ProjectName$); other
   * text is kept; null for null. Both passes (firstQueueExpand or not) expand the same macros.
   */
  public @Nullable String expandMacrosInString(@Nullable String str, boolean firstQueueExpand, @NotNull DataContext dataContext)
    throws Macro.ExecutionCancelledException {
    if (str == null) return null;
    Map<String, String> values = new LinkedHashMap<>();
    VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext);
    if (file != null) {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      VirtualFile dir = file.getParent();
      values.put("$FilePath$", file.getPath());
      values.put("$FileName$", name);
      values.put("$FileNameWithoutExtension$", dot > 0 ? name.substring(0, dot) : name);
      values.put("$FileExt$", dot > 0 ? name.substring(dot + 1) : "");
      if (dir != null) {
        values.put("$FileDir$", dir.getPath());
        values.put("$FileParentDir$", dir.getParent() != null ? dir.getParent().getPath() : "");
      }
    }
    Project project = CommonDataKeys.PROJECT.getData(dataContext);
    if (project != null) {
      if (project.getBasePath() != null) values.put("$ProjectFileDir$", project.getBasePath());
      values.put("$ProjectName$", project.getName());
    }
    String result = str;
    for (Map.Entry<String, String> entry : values.entrySet()) {
      result = result.replace(entry.getKey(), entry.getValue());
    }
    return result;
  }
}
