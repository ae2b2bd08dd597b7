// Stand-in for the host: reads the plug-in descriptor (META-INF/plugin.xml) and creates what it registers.
package com.intellij.ide.plugins;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The host's view of the plug-in descriptor: extension points and their extensions, services, actions and listeners.
 */
public final class PluginDescriptorRegistry {
  public static final String DESCRIPTOR = "META-INF/plugin.xml";
  /** Attributes that name the class of an extension, in the order they are looked for. */
  private static final String[] CLASS_ATTRIBUTES =
    {"implementation", "implementationClass", "instance", "serviceImplementation", "className", "factoryClass", "builderClass", "class"};

  private static volatile PluginDescriptorRegistry ourInstance;

  /** One registered element of the descriptor: its tag (for extensions, the qualified extension point name) and attributes. */
  public static final class Registration {
    public final String kind;
    public final String name;
    public final Map<String, String> attributes;

    Registration(String kind, String name, Map<String, String> attributes) {
      this.kind = kind;
      this.name = name;
      this.attributes = attributes;
    }

    public @Nullable String getClassName() {
      for (String attribute : CLASS_ATTRIBUTES) {
        String value = attributes.get(attribute);
        if (value != null) return value;
      }
      return null;
    }

    @Override
    public String toString() {
      return kind + " " + name + " -> " + getClassName();
    }
  }

  private final Map<String, String> myExtensionPointInterfaces = new LinkedHashMap<>();
  private final Map<String, String> myExtensionPointBeans = new LinkedHashMap<>();
  private final Map<String, List<Registration>> myExtensions = new LinkedHashMap<>();
  private final List<Registration> myAll = new ArrayList<>();
  private final Map<Object, Object> myInstances = new ConcurrentHashMap<>();

  public static @NotNull PluginDescriptorRegistry getInstance() {
    PluginDescriptorRegistry instance = ourInstance;
    if (instance == null) {
      synchronized (PluginDescriptorRegistry.class) {
        if (ourInstance == null) ourInstance = load(PluginDescriptorRegistry.class.getClassLoader());
        instance = ourInstance;
      }
    }
    return instance;
  }

  public static @NotNull PluginDescriptorRegistry load(@NotNull ClassLoader loader) {
    PluginDescriptorRegistry registry = new PluginDescriptorRegistry();
    // the host's own extension points whose extensions are beans
    registry.myExtensionPointBeans.put("com.intellij.notificationGroup", "com.intellij.notification.impl.NotificationGroupEP");
    try (InputStream stream = loader.getResourceAsStream(DESCRIPTOR)) {
      if (stream == null) return registry;
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream).getDocumentElement();
      for (Element section : children(root)) {
        switch (section.getTagName()) {
          case "extensionPoints":
            for (Element point : children(section)) {
              String name = point.hasAttribute("qualifiedName") ? point.getAttribute("qualifiedName")
                                                                 : "com.intellij." + point.getAttribute("name");
              if (point.hasAttribute("interface")) registry.myExtensionPointInterfaces.put(name, point.getAttribute("interface"));
              if (point.hasAttribute("beanClass")) registry.myExtensionPointBeans.put(name, point.getAttribute("beanClass"));
            }
            break;
          case "extensions":
            String namespace = section.hasAttribute("defaultExtensionNs") ? section.getAttribute("defaultExtensionNs") : "com.intellij";
            for (Element extension : children(section)) {
              String tag = extension.getTagName();
              String name = tag.contains(".") ? tag : namespace + "." + tag;
              Map<String, String> attributes = attributes(extension);
              // an intention names its class in a <className> child tag
              for (Element child : children(extension)) {
                if (child.getTagName().equals("className")) attributes.putIfAbsent("className", child.getTextContent().trim());
              }
              Registration registration = new Registration("extension", name, attributes);
              registry.myExtensions.computeIfAbsent(name, k -> new ArrayList<>()).add(registration);
              // a dotted tag may also be a short name in the namespace (e.g. library.type): list it under that name too
              if (tag.contains(".")) registry.myExtensions.computeIfAbsent(namespace + "." + tag, k -> new ArrayList<>()).add(registration);
              registry.myAll.add(registration);
            }
            break;
          case "actions":
            for (Element action : descendants(section, "action")) {
              registry.myAll.add(new Registration("action", action.getAttribute("id"), attributes(action)));
            }
            break;
          case "application-components":
          case "project-components":
            String kind = section.getTagName().startsWith("project") ? "projectComponent" : "applicationComponent";
            for (Element component : descendants(section, "component")) {
              List<Element> implementation = descendants(component, "implementation-class");
              if (implementation.isEmpty()) continue;
              String className = implementation.get(0).getTextContent().trim();
              registry.myAll.add(new Registration(kind, className, Map.of("implementation", className)));
            }
            break;
          case "applicationListeners":
          case "projectListeners":
            for (Element listener : children(section)) {
              registry.myAll.add(new Registration(section.getTagName(), listener.getAttribute("topic"), attributes(listener)));
            }
            break;
          default:
            break;
        }
      }
    }
    catch (Exception e) {
      throw new IllegalStateException("Cannot read " + DESCRIPTOR, e);
    }
    return registry;
  }

  public @NotNull List<Registration> getRegistrations() {
    return myAll;
  }

  /** Run-time registration (an extension point's registerExtension): the instance joins the point's extensions. */
  public void registerExtensionInstance(@NotNull String extensionPointName, @NotNull Object instance) {
    Registration registration = new Registration("extension", extensionPointName, Map.of());
    myInstances.put(registration, instance);
    myExtensions.computeIfAbsent(extensionPointName, k -> new ArrayList<>()).add(registration);
  }

  public @NotNull List<Registration> getExtensions(@NotNull String extensionPointName) {
    return myExtensions.getOrDefault(extensionPointName, List.of());
  }

  public @Nullable String getExtensionPointInterface(@NotNull String extensionPointName) {
    return myExtensionPointInterfaces.get(extensionPointName);
  }

  /** The bean class the descriptor declares for an extension point whose extensions are beans, or null. */
  public @Nullable String getExtensionPointBean(@NotNull String extensionPointName) {
    return myExtensionPointBeans.get(extensionPointName);
  }

  /** The instance an extension registration stands for: its class created once, or a bean filled from its attributes. */
  public @NotNull Object getInstance(@NotNull Registration registration) {
    return createOnce(registration, k -> {
      String bean = myExtensionPointBeans.get(registration.name);
      if (bean != null) return createBean(bean, registration.attributes);
      String className = registration.getClassName();
      if (className == null) throw new IllegalStateException("No class named by " + registration);
      // Project settings pages are made for a project (here the default one); an extension keyed by DBMS, for its DBMS.
      String dbms = registration.attributes.get("dbms");
      Object owner = registration.name.equals("com.intellij.projectConfigurable")
                     ? com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject()
                     : dbms != null ? com.intellij.database.Dbms.fromString(dbms) : null;
      Object instance = instantiate(loadClass(className), owner);
      String fieldName = registration.attributes.get("fieldName");
      return fieldName == null ? instance : readStatic(loadClass(className), fieldName);
    });
  }

  /** Services: the implementation registered for the interface (or the class itself), created once per owner. */
  public @NotNull <T> T getService(@NotNull Object owner, @NotNull Class<T> serviceClass, @NotNull String level) {
    Object key = List.of(owner, serviceClass);
    return serviceClass.cast(createOnce(key, k -> {
      String implementation = serviceClass.getName();
      for (Registration registration : getExtensions("com.intellij." + level + "Service")) {
        String iface = registration.attributes.getOrDefault("serviceInterface", registration.getClassName());
        if (serviceClass.getName().equals(iface)) implementation = registration.getClassName();
      }
      return instantiate(loadClass(implementation), owner);
    }));
  }

  /** Created outside the map's lock: a constructor may ask for a service, and a nested computeIfAbsent fails ("Recursive update"). */
  private @NotNull Object createOnce(@NotNull Object key, @NotNull java.util.function.Function<Object, Object> maker) {
    Object existing = myInstances.get(key);
    if (existing != null) return existing;
    Object created = maker.apply(key);
    Object prior = myInstances.putIfAbsent(key, created);
    return prior != null ? prior : created;
  }

  /** Tests: an instance that stands for a service of the owner in place of the registered implementation. */
  public <T> void registerServiceInstance(@NotNull Object owner, @NotNull Class<T> serviceClass, @NotNull T instance) {
    myInstances.put(List.of(owner, serviceClass), instance);
  }

  public @Nullable Registration findAction(@NotNull String id) {
    for (Registration registration : myAll) {
      if (registration.kind.equals("action") && registration.name.equals(id)) return registration;
    }
    return null;
  }

  public static @NotNull Class<?> loadClass(@NotNull String name) {
    try {
      return Class.forName(name, true, PluginDescriptorRegistry.class.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Class not found: " + name, e);
    }
  }

  /** Creates a class the way the host does: a Kotlin object's INSTANCE, a constructor taking the owner, or the no-argument one. */
  public static @NotNull Object instantiate(@NotNull Class<?> aClass, @Nullable Object owner) {
    try {
      Field instance = findField(aClass, "INSTANCE");
      if (instance != null && Modifier.isStatic(instance.getModifiers()) && instance.getType() == aClass) {
        instance.setAccessible(true);
        return instance.get(null);
      }
      if (owner != null) {
        for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
          Class<?>[] types = constructor.getParameterTypes();
          if (types.length == 1 && types[0].isInstance(owner)) {
            constructor.setAccessible(true);
            return constructor.newInstance(owner);
          }
        }
      }
      Constructor<?> noArgs = null;
      for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
        if (constructor.getParameterCount() == 0) noArgs = constructor;
      }
      if (noArgs == null) {
        // The host injects services into constructors: each parameter is the application's service of that type;
        // a project-level extension gets the project (here the default one).
        for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
          Class<?>[] types = constructor.getParameterTypes();
          if (types.length == 1 && types[0] == com.intellij.openapi.project.Project.class) {
            constructor.setAccessible(true);
            return constructor.newInstance(com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject());
          }
          if (types.length == 1 && !types[0].isPrimitive() && !types[0].isInterface()) {
            constructor.setAccessible(true);
            return constructor.newInstance(com.intellij.openapi.application.ApplicationManager.getApplication().getService(types[0]));
          }
        }
        // Several parameters: the project for a Project one, a coroutine scope of its own for a CoroutineScope one,
        // the application's service for each other class.
        for (Constructor<?> constructor : aClass.getDeclaredConstructors()) {
          Class<?>[] types = constructor.getParameterTypes();
          if (types.length < 2) continue;
          Object[] args = new Object[types.length];
          for (int i = 0; i < types.length && args != null; i++) {
            if (types[i] == com.intellij.openapi.project.Project.class) {
              args[i] = owner instanceof com.intellij.openapi.project.Project
                        ? owner : com.intellij.openapi.project.ProjectManager.getInstance().getDefaultProject();
            }
            else if (types[i] == kotlinx.coroutines.CoroutineScope.class) {
              args[i] = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null));
            }
            else if (!types[i].isPrimitive() && !types[i].isInterface()) {
              args[i] = com.intellij.openapi.application.ApplicationManager.getApplication().getService(types[i]);
            }
            else {
              args = null;
            }
          }
          if (args != null) {
            constructor.setAccessible(true);
            return constructor.newInstance(args);
          }
        }
      }
      Constructor<?> constructor = aClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      // a constructor's own failure (such as a refused licence) is named, not the reflection's wrapper
      Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
      throw new IllegalStateException("Cannot create " + aClass.getName() + ": " + cause, cause);
    }
  }

  private static Object createBean(String beanClass, Map<String, String> attributes) {
    Object bean = instantiate(loadClass(beanClass), null);
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      Field field = findField(bean.getClass(), attribute.getKey());
      if (field == null || field.getType() != String.class) continue;
      try {
        field.setAccessible(true);
        field.set(bean, attribute.getValue());
      }
      catch (IllegalAccessException e) {
        throw new IllegalStateException(e);
      }
    }
    return bean;
  }

  private static Object readStatic(Class<?> aClass, String fieldName) {
    try {
      Field field = aClass.getDeclaredField(fieldName);
      field.setAccessible(true);
      return field.get(null);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static @Nullable Field findField(Class<?> aClass, String name) {
    for (Class<?> c = aClass; c != null; c = c.getSuperclass()) {
      try {
        return c.getDeclaredField(name);
      }
      catch (NoSuchFieldException ignored) {
      }
    }
    return null;
  }

  private static Map<String, String> attributes(Element element) {
    Map<String, String> result = new LinkedHashMap<>();
    NamedNodeMap map = element.getAttributes();
    for (int i = 0; i < map.getLength(); i++) {
      result.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
    }
    return result;
  }

  private static List<Element> children(Element element) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node instanceof Element) result.add((Element)node);
    }
    return result;
  }

  private static List<Element> descendants(Element element, String tag) {
    List<Element> result = new ArrayList<>();
    NodeList nodes = element.getElementsByTagName(tag);
    for (int i = 0; i < nodes.getLength(); i++) result.add((Element)nodes.item(i));
    return result;
  }
}
