// Stand-in for the host: the editable project model an external build system import writes to.
package com.intellij.openapi.externalSystem.service.project;

import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.externalSystem.model.project.ModuleData;
import com.intellij.openapi.externalSystem.model.project.ProjectData;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.packaging.elements.PackagingElementResolvingContext;

public interface IdeModifiableModelsProvider extends UserDataHolder {
  Module[] getModules();

  Module[] getModules(ProjectData projectData);

  VirtualFile[] getContentRoots(Module module);

  Module findIdeModule(ModuleData moduleData);

  ModifiableFacetModel getModifiableFacetModel(Module module);

  ModifiableRootModel getModifiableRootModel(Module module);

  OrderEntry[] getOrderEntries(Module module);

  PackagingElementResolvingContext getPackagingElementResolvingContext();
}
