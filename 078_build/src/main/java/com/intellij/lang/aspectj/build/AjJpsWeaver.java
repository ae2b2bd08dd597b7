/*
 * Weaves the class files that an earlier JPS build step produced for one module build target,
 * using AspectJ. build() sets up a message handler that reports weaver output to the compile
 * context. It then gathers two path lists from AjBuilderBase, adds the target output directory to
 * the second, and passes both to a WeavingAdaptor subclass. That subclass replaces each compiled
 * class's bytes when weaving changes them and collects any classes the weaver generates along the
 * way. Once every compiled class is woven, it writes those generated classes out and registers
 * them with the output consumer.
 */
package com.intellij.lang.aspectj.build;

import com.intellij.lang.aspectj.build.config.AjCompilerSettings;
import com.intellij.lang.aspectj.build.config.AjJpsModuleSettings;
import com.intellij.lang.aspectj.build.config.AjModuleSettings;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.execution.ParametersListUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.aspectj.bridge.IMessage;
import org.aspectj.weaver.IUnwovenClassFile;
import org.aspectj.weaver.tools.GeneratedClassHandler;
import org.aspectj.weaver.tools.WeavingAdaptor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.jps.ModuleChunk;
import org.jetbrains.jps.incremental.BinaryContent;
import org.jetbrains.jps.incremental.CompileContext;
import org.jetbrains.jps.incremental.CompiledClass;
import org.jetbrains.jps.incremental.ModuleBuildTarget;
import org.jetbrains.jps.incremental.ModuleLevelBuilder;
import org.jetbrains.jps.incremental.ProjectBuildException;
import org.jetbrains.jps.incremental.messages.ProgressMessage;

public class AjJpsWeaver {

    private final static Logger LOG = Logger.getInstance(AjJpsWeaver.class);

    private final CompileContext myContext;
    private final ModuleChunk myChunk;
    private final ModuleLevelBuilder.OutputConsumer myConsumer;
    private final ModuleBuildTarget myTarget;
    private final AjCompilerSettings myCompilerSettings;
    /**
     * Looked up once from the target's module; the builders treat a null result as "no AspectJ
     * settings", and it is handed to AjBuilderBase.getPaths unchanged.
     */
    private final AjModuleSettings myModuleSettings;

    public AjJpsWeaver(@NotNull CompileContext context,
                       @NotNull ModuleChunk chunk,
                       @NotNull ModuleLevelBuilder.OutputConsumer consumer,
                       @NotNull ModuleBuildTarget target,
                       @NotNull AjCompilerSettings settings) {
        myContext = context;
        myChunk = chunk;
        myConsumer = consumer;
        myTarget = target;
        myCompilerSettings = settings;
        myModuleSettings = AjJpsModuleSettings.getSettings(target.getModule());
    }

    /**
     * Returns ABORT when the message handler recorded an error during weaving, otherwise OK; it
     * never returns NOTHING_DONE, even when the consumer holds no classes.
     */
    public ModuleLevelBuilder.ExitCode build() throws ProjectBuildException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("starting weaver for target: " + myTarget);
        }

        myContext.processMessage(new ProgressMessage(AjJpsBundle.message("aj.progress.weaving")));

        final AjCompilerMessageHandler mh = new AjCompilerMessageHandler(myContext, null, myTarget);
        // Info messages are reported. Weave-info messages are reported only when the user asked
        // for them on the command line.
        mh.dontIgnore(IMessage.INFO);
        // The parameter string is split like a command line, so "-verbose -showWeaveInfo" gives
        // two entries and the check matches the second. A longer token such as "-showWeaveInfoX"
        // does not match.
        if (ParametersListUtil.parse(myCompilerSettings.cmdLineParams).contains("-showWeaveInfo")) {
            mh.dontIgnore(IMessage.WEAVEINFO);
        }

        final String targetDir = AjBuilderBase.getTargetDir(myTarget);
        final Pair<List<String>, List<String>> paths = AjBuilderBase.getPaths(myChunk, myTarget, myCompilerSettings, myModuleSettings);
        // Changes the list returned by getPaths in place, so the directory holding the freshly
        // compiled classes is also passed to the weaver.
        paths.second.add(targetDir);
        final MyWeavingAdaptor weaver = new MyWeavingAdaptor(paths, targetDir, mh);
        weaver.weaveClasses(myConsumer, myTarget);

        mh.clearMessages();
        // Messages are cleared before the error check, so the result depends on the handler still
        // knowing that errors occurred after clearMessages().
        return mh.hasErrors() ? ModuleLevelBuilder.ExitCode.ABORT : ModuleLevelBuilder.ExitCode.OK;
    }

    private static class MyWeavingAdaptor extends WeavingAdaptor {

        /**
         * One shared handler for every adaptor; every call returns null. Generated classes are
         * instead found by comparing the inherited generatedClasses map before and after each
         * weave.
         */
        private static final GeneratedClassHandler dummyClassHandler =
                (GeneratedClassHandler)Proxy.newProxyInstance(AjJpsWeaver.class.getClassLoader(), new Class[] {GeneratedClassHandler.class},
                                                              new InvocationHandler() {
                                                                  @Override
                                                                  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                                                                      // does nothing: generated classes are picked up in weaveClass()
                                                                      return null;
                                                                  }
                                                              });

        private final String myTargetDir;

        /**
         * Filled across all weaveClass calls and emptied into the consumer only at the end of
         * weaveClasses.
         */
        private final Collection<CompiledClass> myGeneratedClasses;

        public MyWeavingAdaptor(Pair<List<String>, List<String>> paths, String targetDir, AjCompilerMessageHandler mh) {
            super(dummyClassHandler, toUrls(paths.first), toUrls(paths.second));
            myTargetDir = targetDir;
            myGeneratedClasses = ContainerUtil.newArrayList();
            setMessageHandler(mh);
        }

        private static URL[] toUrls(List<String> paths) {
            try {
                final List<URL> urls = ContainerUtil.newArrayListWithCapacity(paths.size());
                final String prefix = (SystemInfo.isWindows ? "file:///" : "file://");
                for (String path : paths) {
                    urls.add(new URL(prefix + path));
                }
                return urls.toArray(new URL[urls.size()]);
            }
            catch (MalformedURLException e) {
                // Any malformed path stops construction of the adaptor and surfaces as an
                // AjBuildException carrying the original message.
                throw new AjBuilderBase.AjBuildException(e.getMessage());
            }
        }

        /**
         * Weaves every class the consumer currently holds. Generated classes are saved and
         * registered only after that loop has finished.
         */
        public void weaveClasses(ModuleLevelBuilder.OutputConsumer consumer, ModuleBuildTarget target) throws IOException {
            final Map<String, CompiledClass> compiledClasses = consumer.getCompiledClasses();
            for (CompiledClass compiledClass : compiledClasses.values()) {
                weaveClass(compiledClass, compiledClasses);
            }
            for (CompiledClass generatedClass : myGeneratedClasses) {
                generatedClass.save();
                consumer.registerCompiledClass(target, generatedClass);
            }
        }

        private void weaveClass(CompiledClass compiledClass, Map<String, CompiledClass> compiledClasses) throws IOException {
            // Snapshot of the names the weaver had already generated, so that only classes added
            // by this one call are attributed to compiledClass.
            final Set<String> prevClasses = ContainerUtil.newHashSet(generatedClasses.keySet());

            final byte[] original = compiledClass.getContent().getBuffer();
            final byte[] woven = weaveClass(compiledClass.getClassName(), original);
            // Identity check: the content is replaced only when the weaver returned a different
            // array from the one it was given.
            if (woven != original) {
                compiledClass.setContent(new BinaryContent(woven));
            }
            for (Map.Entry<String, IUnwovenClassFile> entry : generatedClasses.entrySet()) {
                final String generatedClassName = entry.getKey();
                // A generated name is skipped if it was seen before this call or if it is already
                // one of the compiled classes, because that class is woven in its own iteration.
                if (!prevClasses.contains(generatedClassName) && !compiledClasses.containsKey(generatedClassName)) {
                    // class wasn't woven, but was generated during current weaveClass() call nested
                    // compiledClass will be used as a 'parent'/'sourceFile' reference
                    final File file = new File(myTargetDir, entry.getKey().replace('.', File.separatorChar) + ".class");
                    final BinaryContent content = new BinaryContent(entry.getValue().getBytes());
                    final CompiledClass generatedClass = new CompiledClass(file, compiledClass.getSourceFile(), generatedClassName, content);
                    myGeneratedClasses.add(generatedClass);
                }
            }
        }
    }
}
