// Stand-in for the host: the host's project message-bus topics.
package com.intellij;

import com.intellij.util.messages.Topic;

public class ProjectTopics {
  public interface ModuleRootListener {
  }

  public interface ModuleListener {
  }

  public static final Topic<ModuleRootListener> PROJECT_ROOTS = Topic.create("project root changes", ModuleRootListener.class);
  public static final Topic<ModuleListener> MODULES = Topic.create("modules added or removed", ModuleListener.class);
}
