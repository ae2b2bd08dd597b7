package com.intellij.lang.typescript.compiler.ui;

import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsFileInfo;
import com.intellij.lang.typescript.compiler.languageService.protocol.commands.response.TypeScriptIDEGetProjectsInfoResponse.IDEGetProjectsInfo;
import com.intellij.ui.treeStructure.SimpleNode;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The "Structure" tab of the TypeScript tool window: the service's projects and their files as a tree. */
class TypeScriptServiceStructureTest {
  private static IDEGetProjectsFileInfo file(String name, boolean open, boolean external) {
    IDEGetProjectsFileInfo info = new IDEGetProjectsFileInfo();
    info.fileName = name;
    info.isOpen = open;
    info.isExternal = external;
    return info;
  }

  private static IDEGetProjectsInfo project(IDEGetProjectsFileInfo... files) {
    IDEGetProjectsInfo info = new IDEGetProjectsInfo();
    info.fileInfos = files;
    return info;
  }

  private static List<String> names(SimpleNode[] nodes) {
    return Arrays.stream(nodes).map(SimpleNode::getName).toList();
  }

  @Test
  void projectFilesAreGroupedInAFixedOrder() {
    Map<String, IDEGetProjectsInfo> structures = new LinkedHashMap<>();
    structures.put("/p/tsconfig.json", project(
      file("/p/node_modules/x/index.d.ts", true, false),   // open wins over node_modules
      file("/p/src/a.ts", false, false),
      file("/p/src/b.ts", false, false),
      file("/other/c.ts", false, true),
      file("/p/node_modules/y/index.d.ts", false, false),
      file("/lib/lib.es5.d.ts", false, false)));
    structures.put("/q/tsconfig.json", project(file("/q/lib.d.ts", false, false)));
    TypeScriptServiceStructure structure = new TypeScriptServiceStructure(structures);

    SimpleNode[] projects = ((SimpleNode)structure.getRootElement()).getChildren();
    assertEquals(List.of("/p/tsconfig.json [files: 6]", "/q/tsconfig.json [files: 1]"), names(projects));

    SimpleNode[] groups = projects[0].getChildren();
    assertEquals(List.of("Open files [files: 1]", "Project files [files: 2]", "External files [files: 1]",
                         "Node modules [files: 1]", "Libs [files: 1]"), names(groups));
    assertEquals(List.of("/p/src/a.ts", "/p/src/b.ts"), names(groups[1].getChildren()));
    // Only the file name decides a lib, so "lib.d.ts" of the second project is one; empty groups are left out.
    assertEquals(List.of("Libs [files: 1]"), names(projects[1].getChildren()));

    // A project that has left the map shows no children and an unknown size.
    structure.setStructures(Map.of());
    assertEquals(0, projects[0].getChildren().length);
    assertEquals("/p/tsconfig.json [files: null]", projects[0].getName());
    assertEquals(0, ((SimpleNode)structure.getRootElement()).getChildren().length);
  }
}
