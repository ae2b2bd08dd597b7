package com.intellij.diagram.rails.associations;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.openapi.module.Module;
import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The associations model is a module service, as the descriptor registers it. */
class AssociationManagerServiceTest {
  private static final Module MODULE = new Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "module");
    }
  };

  @Test
  void theModuleHandsOutOneModelOfItsRailsApp() {
    AssociationManager manager = MODULE.getService(AssociationManager.class);
    assertInstanceOf(AssociationManagerImpl.class, manager);
    assertSame(manager, MODULE.getService(AssociationManager.class));
    // The app here has no models folder: no model classes, before and after a refresh.
    assertTrue(manager.getModelClasses().isEmpty());
    manager.refresh();
    assertTrue(manager.getModelClasses().isEmpty());
  }
}
