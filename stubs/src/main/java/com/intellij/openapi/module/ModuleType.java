// Stand-in for the host: the type of a module.
package com.intellij.openapi.module;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ModuleType<T> {
  private final String myId;

  protected ModuleType(@NotNull String id) {
    myId = id;
  }

  public @NotNull String getId() {
    return myId;
  }

  /**
   * The module's type: the one its module file ({@code <module name>.iml} in the project directory or in its
   * {@code .idea} folder) names; Java without one.
   */
  public static @Nullable ModuleType<?> get(@NotNull Module module) {
    String basePath = module.getProject().getBasePath();
    if (basePath != null) {
      String fileName = module.getName() + ".iml";
      for (java.nio.file.Path file : java.util.List.of(java.nio.file.Path.of(basePath, fileName), java.nio.file.Path.of(basePath, ".idea", fileName))) {
        if (!java.nio.file.Files.isRegularFile(file)) continue;
        String type;
        try {
          type = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement().getAttribute("type");
        }
        catch (Exception e) {
          continue;
        }
        ModuleType<?> java = JavaModuleType.getModuleType();
        return type.isEmpty() || type.equals(java.getId()) ? java : new ModuleType<Object>(type) { };
      }
    }
    return JavaModuleType.getModuleType();
  }
}
