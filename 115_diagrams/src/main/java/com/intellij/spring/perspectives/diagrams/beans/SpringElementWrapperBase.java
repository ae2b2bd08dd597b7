/*
 * Base class for the diagram wrappers, holding the ";" delimiter and static helpers that parse
 * key=value strings and find XML files by path. split cuts a string at each delimiter and keeps
 * only the pieces getPair accepts, so malformed entries are dropped silently. findFile maps a
 * stored path back to an XmlFile through the virtual file system, switching to the temporary file
 * system in unit test mode.
 */
package com.intellij.spring.perspectives.diagrams.beans;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.util.containers.hash.HashMap;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SpringElementWrapperBase<T> extends SpringElementWrapper<T> {
  protected static final String DELIMITER = ";";

  protected SpringElementWrapperBase(@NotNull T t) {
    super(t);
  }

  public static Map<String, String> split(String s) {
    final List<String> list = StringUtil.split(s, DELIMITER);
    Map<String, String> map = new HashMap<>();
    for (String item : list) {
      final Pair<String, String> pair = getPair(item);
      if (pair != null) {
        // When a key repeats, the later value overwrites the earlier one.
        map.put(pair.first, pair.second);
      }
    }
    return map;
  }

  @Nullable
  public static Pair<String, String> getPair(String s) {
    final int index = s.indexOf("=");
    // A negative index means there is no "=", zero means an empty key, and length-1 means an empty
    // value; "a=b" gives 1, which passes, while for "a=" the index equals length-1, so it is
    // rejected.
    if (index <= 0 || index >= s.length() - 1) {
      return null;
    }

    final String key = s.substring(0, index).trim();
    // Only the first "=" splits, so "k=a=b" gives the value "a=b".
    final String val = s.substring(index + 1).trim();
    // Keys or values made only of spaces, such as " = x", become empty after trimming and are
    // rejected.
    if (StringUtil.isEmptyOrSpaces(key) || StringUtil.isEmptyOrSpaces(val)) {
      return null;
    }
    return Pair.create(key, val);
  }

  @Nullable
  protected static XmlFile findFile(@NotNull Project project, @Nullable String path) {
    if (StringUtil.isEmptyOrSpaces(path)) {
      return null;
    }

    // In unit test mode the path is looked up in TempFileSystem; otherwise VfsUtilCore resolves it
    // with no base file.
    final VirtualFile file = ApplicationManager.getApplication().isUnitTestMode() ?
                             TempFileSystem.getInstance().findFileByPath(path) :
                             VfsUtilCore.findRelativeFile(path, null);
    if (file != null) {
      final PsiFile psiFile = PsiManager.getInstance(project).findFile(file);
      // A file that exists but is not XML also yields null.
      if (psiFile instanceof XmlFile) {
        return (XmlFile)psiFile;
      }
    }
    return null;
  }
}
