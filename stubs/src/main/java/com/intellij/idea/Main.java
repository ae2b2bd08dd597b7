// Stand-in for the host: a short host example that starts the program from its plug-in descriptor.
package com.intellij.idea;

import com.intellij.ide.plugins.PluginDescriptorRegistry;
import com.intellij.ide.plugins.PluginDescriptorRegistry.Registration;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the descriptor, opens a project over the directory named as the first argument (else the working directory),
 * creates every registered class the way the host would, and says what loaded and what failed.
 */
public final class Main {
  public static void main(String[] args) {
    java.nio.file.Path directory = java.nio.file.Path.of(args.length > 0 ? args[0] : System.getProperty("user.dir"));
    List<String> failed = start(PluginDescriptorRegistry.getInstance(), System.out,
                                com.intellij.openapi.project.ProjectManager.getInstance().openProject(directory));
    System.exit(failed.isEmpty() ? 0 : 1);
  }

  /** As {@link #start(PluginDescriptorRegistry, PrintStream, com.intellij.openapi.project.Project)} with a project over the working directory. */
  public static @NotNull List<String> start(@NotNull PluginDescriptorRegistry registry, @NotNull PrintStream out) {
    return start(registry, out, com.intellij.openapi.project.ProjectManager.getInstance()
      .openProject(java.nio.file.Path.of(System.getProperty("user.dir"))));
  }

  /** Returns the registrations that failed to load; project services and components are the project's. */
  public static @NotNull List<String> start(@NotNull PluginDescriptorRegistry registry, @NotNull PrintStream out,
                                            @NotNull com.intellij.openapi.project.Project project) {
    out.println("project " + project.getName() + " at " + project.getBasePath());
    List<String> failed = new ArrayList<>();
    int loaded = 0;
    for (Registration registration : registry.getRegistrations()) {
      try {
        Object instance = load(registry, registration, project);
        out.println("loaded " + registration.kind + " " + registration.name + ": " + instance.getClass().getName());
        loaded++;
      }
      catch (Throwable e) {
        out.println("FAILED " + registration + ": " + e);
        failed.add(registration + ": " + e);
      }
    }
    out.println(loaded + " loaded, " + failed.size() + " failed");
    return failed;
  }

  /** A module of the default project, owner of module-level services. */
  private static final com.intellij.openapi.module.Module MODULE = new com.intellij.openapi.module.Module() {
    @Override
    public <T> T getService(@NotNull Class<T> serviceClass) {
      return PluginDescriptorRegistry.getInstance().getService(this, serviceClass, "module");
    }
  };

  private static Object load(PluginDescriptorRegistry registry, Registration registration, com.intellij.openapi.project.Project project)
    throws ClassNotFoundException {
    String name = registration.name;
    if (registration.kind.equals("extension") && name.endsWith("Service") &&
        (name.equals("com.intellij.applicationService") || name.equals("com.intellij.projectService"))) {
      String iface = registration.attributes.getOrDefault("serviceInterface", registration.getClassName());
      Class<?> serviceClass = PluginDescriptorRegistry.loadClass(iface);
      return name.equals("com.intellij.applicationService")
             ? ApplicationManager.getApplication().getService(serviceClass)
             : project.getService(serviceClass);
    }
    if (registration.kind.equals("extension") && name.equals("com.intellij.moduleService")) {
      String iface = registration.attributes.getOrDefault("serviceInterface", registration.getClassName());
      return MODULE.getService(PluginDescriptorRegistry.loadClass(iface));
    }
    if (registration.kind.equals("extension")) return registry.getInstance(registration, project);
    String className = registration.getClassName();
    if (className == null) throw new IllegalStateException("no class named");
    if (registration.kind.equals("action")) return com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(name);
    if (registration.kind.equals("projectComponent")) {
      // Project components are created for the project and told that it opened, as the host does.
      Object component = project.getService(PluginDescriptorRegistry.loadClass(className));
      if (component instanceof com.intellij.openapi.components.AbstractProjectComponent) {
        ((com.intellij.openapi.components.AbstractProjectComponent)component).initComponent();
        ((com.intellij.openapi.components.AbstractProjectComponent)component).projectOpened();
      }
      else if (component instanceof com.intellij.openapi.components.ProjectComponent) {
        ((com.intellij.openapi.components.ProjectComponent)component).initComponent();
        ((com.intellij.openapi.components.ProjectComponent)component).projectOpened();
      }
      return component;
    }
    Object instance = PluginDescriptorRegistry.instantiate(PluginDescriptorRegistry.loadClass(className), null);
    // Application components are started as the host starts them.
    if (registration.kind.equals("applicationComponent") && instance instanceof com.intellij.openapi.components.BaseComponent) {
      ((com.intellij.openapi.components.BaseComponent)instance).initComponent();
    }
    return instance;
  }
}
