/*
 * Keeps one set of string variables per project, created on first request and dropped when that
 * project closes. getInstance and the close listener both lock on the class, guarding the shared
 * project map. Each context wraps a RestClientVariables store backed by a concurrent map.
 * getGlobal hands out that store for reading and writing, and the other accessors read from it.
 */
package com.intellij.ws.http.request.run;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.util.containers.ContainerUtil;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HttpRequestGlobalContext {
  private static final Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpRequestGlobalContext");

  /**
   * A plain HashMap, so every access to it goes through the class lock.
   */
  private static final Map<Project, HttpRequestGlobalContext> ourContexts = ContainerUtil.newHashMap();

  private RestClientVariables myGlobal = new RestClientVariables();

  @NotNull
  public synchronized static HttpRequestGlobalContext getInstance(@NotNull Project project) {
    // The close listener is subscribed only when an entry is created. If a project's entry is
    // removed and getInstance is called again, a fresh context and listener are made.
    if (!ourContexts.containsKey(project)) {
      ourContexts.put(project, new HttpRequestGlobalContext());
      project.getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
        @Override
        public void projectClosed(Project project) {
          // Takes the same lock as getInstance, because the listener runs outside that
          // synchronized method.
          synchronized (HttpRequestGlobalContext.class) {
            if (ourContexts.containsKey(project)) {
              LOG.info("Global request context for '" + project.getName() + "' was disposed.");
              ourContexts.remove(project);
            }
          }
        }
      });
      LOG.info("Global request context for '" + project.getName() + "' was created.");
    }
    return ourContexts.get(project);
  }

  public boolean isEmpty() {
    return myGlobal.isEmpty();
  }

  @Nullable
  public String getValue(@NotNull String key) {
    return myGlobal.get(key);
  }

  @NotNull
  public Collection<String> getAllVariables() {
    // Returns the key view of the concurrent map, so it reflects later additions and removals.
    return myGlobal.myVariables.keySet();
  }

  public static class RestClientVariables {
    /**
     * A concurrent map accepts no null keys or values, which matches the NotNull parameters of
     * set.
     */
    private final ConcurrentMap<String, String> myVariables;

    public RestClientVariables() {
      myVariables = ContainerUtil.newConcurrentMap();
    }

    public boolean isEmpty() {
      return myVariables.isEmpty();
    }

    public void set(@NotNull String key, @NotNull String value) {
      myVariables.put(key, value);
    }

    /**
     * Returns null when the key is not present.
     */
    public String get(@NotNull String key) {
      return myVariables.get(key);
    }

    public void clear(@NotNull String key) {
      myVariables.remove(key);
    }

    public void clearAll() {
      myVariables.clear();
    }


    @Override
    public String toString() {
      return ContainerUtil.toString(myVariables);
    }
  }

  @NotNull
  public RestClientVariables getGlobal() {
    return myGlobal;
  }
}
