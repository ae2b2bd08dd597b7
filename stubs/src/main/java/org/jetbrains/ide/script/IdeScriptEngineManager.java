// Stand-in for the host: finds the script engines the IDE can run scripts with: the JSR-223 engines on the class path.
package org.jetbrains.ide.script;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import java.io.Writer;

public class IdeScriptEngineManager {
  private static final IdeScriptEngineManager ourInstance = new IdeScriptEngineManager();

  /**
   * The platform gets this manager as an application service; this stub instead hands out one
   * static instance.
   */
  public static @NotNull IdeScriptEngineManager getInstance() {
    return ourInstance;
  }

  public @Nullable IdeScriptEngine getEngineForFileExtension(@NotNull String extension, @Nullable ClassLoader loader) {
    ScriptEngineManager manager = new ScriptEngineManager(loader != null ? loader : IdeScriptEngineManager.class.getClassLoader());
    ScriptEngine engine = manager.getEngineByExtension(extension);
    return engine == null ? null : new Jsr223Engine(engine);
  }

  private static final class Jsr223Engine implements IdeScriptEngine {
    private final ScriptEngine myEngine;

    Jsr223Engine(ScriptEngine engine) {
      myEngine = engine;
    }

    @Override
    public void setBinding(@NotNull String name, @Nullable Object value) {
      myEngine.put(name, value);
    }

    @Override
    public void setStdOut(@NotNull Writer writer) {
      myEngine.getContext().setWriter(writer);
    }

    @Override
    public void setStdErr(@NotNull Writer writer) {
      myEngine.getContext().setErrorWriter(writer);
    }

    @Override
    public @NotNull Writer getStdErr() {
      return myEngine.getContext().getErrorWriter();
    }

    @Override
    public @Nullable Object eval(@NotNull String script) throws IdeScriptException {
      try {
        return myEngine.eval(script, myEngine.getContext());
      }
      catch (ScriptException e) {
        throw new IdeScriptException(e.getMessage(), e);
      }
    }
  }
}
