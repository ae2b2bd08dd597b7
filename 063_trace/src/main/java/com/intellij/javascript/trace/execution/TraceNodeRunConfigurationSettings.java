/*
 * Holds every value of a spy-js Node.js run configuration in final fields that only the
 * constructor sets. The environment map is copied into an unmodifiable LinkedHashMap, so later
 * edits to the caller's map do not reach this object and the variables keep their given order.
 * getAppFile derives the application's location from the app path and the working directory.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of a spy-js Node.js run configuration. The object is not changed once made; a change
 * makes a new one.
 */
public class TraceNodeRunConfigurationSettings {
    /**
     * The port the spy-js proxy listens on; no range check is made here.
     */
    private final int myProxyPort;
    private final String myConfigPath;
    private final TraceLimits myTraceLimits;
    private final NodeJsInterpreterRef myNodeInterpreterRef;
    private final String myNodeParams;
    private final String myWorkingDir;
    private final String myAppPath;
    private final String myAppParams;
    private final Map<String, String> myEnv;
    private final boolean myPassParentEnv;

    public TraceNodeRunConfigurationSettings(int proxyPort, @NotNull String configPath, @Nullable TraceLimits traceLimits,
                                             @NotNull NodeJsInterpreterRef nodeInterpreterRef, @NotNull String nodeParams,
                                             @NotNull String workingDir, @NotNull String appPath, @NotNull String appParams,
                                             @NotNull Map<String, String> env, boolean passParentEnv) {
        myProxyPort = proxyPort;
        myConfigPath = configPath;
        // Null means no trace limits are set; the serializer writes limits only when this is
        // non-null.
        myTraceLimits = traceLimits;
        myNodeInterpreterRef = nodeInterpreterRef;
        myNodeParams = nodeParams;
        myWorkingDir = workingDir;
        myAppPath = appPath;
        myAppParams = appParams;
        // Copying first matters: unmodifiableMap alone would still show edits made to the caller's
        // map. The LinkedHashMap keeps insertion order, which the serializer writes back out.
        myEnv = Collections.unmodifiableMap(new LinkedHashMap<String, String>(env));
        myPassParentEnv = passParentEnv;
    }

    public int getProxyPort() {
        return myProxyPort;
    }

    @NotNull
    public String getConfigPath() {
        return myConfigPath;
    }

    @Nullable
    public TraceLimits getTraceLimits() {
        return myTraceLimits;
    }

    @NotNull
    public NodeJsInterpreterRef getNodeInterpreterRef() {
        return myNodeInterpreterRef;
    }

    @NotNull
    public String getNodeParams() {
        return myNodeParams;
    }

    @NotNull
    public String getWorkingDir() {
        return myWorkingDir;
    }

    @NotNull
    public String getAppPath() {
        return myAppPath;
    }

    /** The traced application's file; a relative app path is taken from the working directory. */
    @NotNull
    public File getAppFile() {
        File app = new File(myAppPath);
        // Example: app path app.js with working dir work gives work/app.js; an absolute app path
        // is kept as is; an empty working dir leaves app.js relative to the process's current
        // directory.
        return app.isAbsolute() || myWorkingDir.isEmpty() ? app : new File(myWorkingDir, myAppPath);
    }

    @NotNull
    public String getAppParams() {
        return myAppParams;
    }

    @NotNull
    public Map<String, String> getEnv() {
        // The returned map is unmodifiable, so put or remove on it throws
        // UnsupportedOperationException.
        return myEnv;
    }

    public boolean isPassParentEnv() {
        return myPassParentEnv;
    }
}
