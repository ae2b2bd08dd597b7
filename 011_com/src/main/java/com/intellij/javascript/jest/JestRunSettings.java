/*
 * Holds the settings for one Jest test run as an object whose fields can't be reassigned: the Node
 * interpreter, Node and Jest options, the Jest package, the config file, the working directory,
 * the environment and the test scope (kind, file path and test names). Values are collected in the
 * mutable nested Builder, whose fields start with defaults. build() passes the builder to the
 * constructor, which converts the three paths to system-dependent separators and copies the test
 * names into an immutable list. toBuilder() turns settings back into a builder for editing.
 * getScope() and setScope() convert the scope to and from the shared JsTestRunScope.
 */
package com.intellij.javascript.jest;

import com.google.common.collect.ImmutableList;
import com.intellij.execution.configuration.EnvironmentVariablesData;
import com.intellij.execution.util.ProgramParametersConfigurator;
import com.intellij.javascript.jest.scope.JestScopeKind;
import com.intellij.javascript.nodejs.interpreter.NodeJsInterpreterRef;
import com.intellij.javascript.nodejs.util.NodePackage;
import com.intellij.javascript.testing.runScope.JsTestRunScope;
import com.intellij.openapi.util.io.FileUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JestRunSettings {
    private final NodeJsInterpreterRef myInterpreterRef;
    private final String myNodeOptions;
    private final NodePackage myJestPackage;
    private final String myConfigFilePath;
    private final String myWorkingDir;
    private final String myJestOptions;
    private final EnvironmentVariablesData myEnvData;

    private final JestScopeKind myScopeKind;
    private final String myTestFilePath;
    private final List<String> myTestNames;

    public JestRunSettings(@NotNull Builder builder) {
        myInterpreterRef = builder.myInterpreterRef;
        myNodeOptions = builder.myNodeOptions;
        myJestPackage = builder.myJestPackage;
        // Paths are converted once, when the settings are built, so each path getter returns
        // system-dependent separators. The empty default stays empty.
        myConfigFilePath = FileUtil.toSystemDependentName(builder.myConfigFilePath);
        myWorkingDir = FileUtil.toSystemDependentName(builder.myWorkingDir);
        myJestOptions = builder.myJestOptions;
        myEnvData = builder.myEnvData;
        myScopeKind = builder.myScopeKind;
        myTestFilePath = FileUtil.toSystemDependentName(builder.myTestFilePath);
        // ImmutableList.copyOf takes a copy, so later changes to the caller's list have no effect
        // here. It throws NullPointerException if any name is null.
        myTestNames = ImmutableList.copyOf(builder.myTestNames);
    }

    @NotNull
    public NodeJsInterpreterRef getInterpreterRef() {
        return myInterpreterRef;
    }

    @NotNull
    public String getNodeOptions() {
        return myNodeOptions;
    }

    /**
     * Returns null when no Jest package was set, because the builder default is null.
     */
    @Nullable
    public NodePackage getJestPackage() {
        return myJestPackage;
    }

    @NotNull
    public String getConfigFileSystemDependentPath() {
        return myConfigFilePath;
    }

    @NotNull
    public String getWorkingDirSystemDependentPath() {
        return myWorkingDir;
    }

    @NotNull
    public String getJestOptions() {
        return myJestOptions;
    }

    @NotNull
    public EnvironmentVariablesData getEnvData() {
        return myEnvData;
    }

    @NotNull
    public JestScopeKind getScopeKind() {
        return myScopeKind;
    }

    @NotNull
    public String getTestFileSystemDependentPath() {
        return myTestFilePath;
    }

    /**
     * Expands macros in the stored test path on every call, without changing the stored value.
     */
    @NotNull
    public String getTestFileSystemDependentPathAndExpandMacros() {
        return ProgramParametersConfigurator.expandMacros(myTestFilePath);
    }

    @NotNull
    public List<String> getTestNames() {
        return myTestNames;
    }

    /**
     * Turns the Jest-specific kind into the common kind through getCommonKind. It passes on the
     * already converted test path and the immutable name list.
     */
    @NotNull
    public JsTestRunScope getScope() {
        JsTestRunScope.Builder builder = new JsTestRunScope.Builder();
        builder.setKind(myScopeKind.getCommonKind());
        builder.setTestFilePath(myTestFilePath);
        builder.setTestNames(myTestNames);
        return builder.build();
    }

    /**
     * Seeds a new builder with every current value, so toBuilder().setX(...).build() makes a copy
     * that differs in one field. The paths given here are already system-dependent, and building
     * again converts them again.
     */
    @NotNull
    public Builder toBuilder() {
        return new Builder()
          .setInterpreterRef(myInterpreterRef)
          .setNodeOptions(myNodeOptions)
          .setJestPackage(myJestPackage)
          .setConfigFilePath(myConfigFilePath)
          .setWorkingDir(myWorkingDir)
          .setJestOptions(myJestOptions)
          .setEnvData(myEnvData)
          .setScopeKind(myScopeKind)
          .setTestFilePath(myTestFilePath)
          .setTestNames(myTestNames);
    }

    @NotNull
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Every field starts with a default: a project interpreter ref, empty strings, no Jest
     * package, DEFAULT environment data, the ALL scope and no test names. Because of this, build()
     * works even if no setter is called.
     */
    public static class Builder {
        private NodeJsInterpreterRef myInterpreterRef = NodeJsInterpreterRef.createProjectRef();
        private String myNodeOptions = "";
        private NodePackage myJestPackage = null;
        private String myConfigFilePath = "";
        private String myWorkingDir = "";
        private String myJestOptions = "";
        private EnvironmentVariablesData myEnvData = EnvironmentVariablesData.DEFAULT;

        private JestScopeKind myScopeKind = JestScopeKind.ALL;
        private String myTestFilePath = "";
        private List<String> myTestNames = Collections.emptyList();

        @NotNull
        public Builder setInterpreterRef(@NotNull NodeJsInterpreterRef interpreterRef) {
            myInterpreterRef = interpreterRef;
            return this;
        }

        @NotNull
        public Builder setNodeOptions(@NotNull String nodeOptions) {
            myNodeOptions = nodeOptions;
            return this;
        }

        @NotNull
        public Builder setJestPackage(@Nullable NodePackage jestPackage) {
            myJestPackage = jestPackage;
            return this;
        }

        @NotNull
        public Builder setConfigFilePath(@NotNull String configFilePath) {
            myConfigFilePath = configFilePath;
            return this;
        }

        @NotNull
        public Builder setWorkingDir(@NotNull String workingDir) {
            myWorkingDir = workingDir;
            return this;
        }

        @NotNull
        public Builder setJestOptions(@NotNull String jestOptions) {
            myJestOptions = jestOptions;
            return this;
        }

        @NotNull
        public Builder setEnvData(@NotNull EnvironmentVariablesData envData) {
            myEnvData = envData;
            return this;
        }

        @NotNull
        public Builder setScopeKind(@NotNull JestScopeKind scopeKind) {
            myScopeKind = scopeKind;
            return this;
        }

        @NotNull
        public Builder setTestFilePath(@NotNull String testFilePath) {
            myTestFilePath = testFilePath;
            return this;
        }

        @NotNull
        public Builder setTestNames(@NotNull List<String> testNames) {
            // Keeps the list reference as given, because it is copied only in the constructor.
            // Changes made to the list before build() are therefore included.
            myTestNames = testNames;
            return this;
        }

        /**
         * Sets the scope kind, test file path and test names together. It maps the common kind
         * back to a JestScopeKind through getJestScopeKind, and leaves every other field as it
         * was.
         */
        @NotNull
        public Builder setScope(@NotNull JsTestRunScope scope) {
            return setScopeKind(com.intellij.javascript.jest.scope.JestScopeKind.getJestScopeKind(scope.getKind()))
              .setTestFilePath(scope.getTestFilePath())
              .setTestNames(scope.getTestNames());
        }

        /**
         * Can be called more than once. Each call creates separate settings from the builder's
         * current values.
         */
        @NotNull
        public JestRunSettings build() {
            return new JestRunSettings(this);
        }
    }
}
