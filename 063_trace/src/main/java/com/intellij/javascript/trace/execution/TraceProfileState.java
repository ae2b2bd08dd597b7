/*
 * Checks that the environment's run profile is a TraceRunConfiguration and wraps that
 * configuration's command line in an OSProcessHandler. It passes the same handler to
 * configurationStarted and then returns it in an execution result that has no console.
 */
package com.intellij.javascript.trace.execution;

import com.intellij.execution.DefaultExecutionResult;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.ExecutionResult;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.configurations.RunProfileState;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.execution.runners.ProgramRunner;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * The state a trace run configuration starts from: it starts the trace server with the
 * configuration's command line and tells the configuration that the server is up.
 */
public class TraceProfileState implements RunProfileState {
    private final Project myProject;
    private final ExecutionEnvironment myEnvironment;

    public TraceProfileState(@NotNull Project project, @NotNull ExecutionEnvironment environment) {
        myProject = project;
        myEnvironment = environment;
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    @Override
    public ExecutionResult execute(Executor executor, @NotNull ProgramRunner<?> runner) throws ExecutionException {
        RunProfile profile = myEnvironment.getRunProfile();
        // Any other profile type, and also a null profile, fails with an ExecutionException that
        // names the profile rather than with a ClassCastException.
        if (!(profile instanceof TraceRunConfiguration)) {
            throw new ExecutionException("Not a trace run configuration: " + profile);
        }
        TraceRunConfiguration configuration = (TraceRunConfiguration) profile;
        // Building the OSProcessHandler from the command line starts the process; an
        // ExecutionException from createCommandLine or from the process start passes straight to
        // the caller.
        ProcessHandler processHandler = new OSProcessHandler(configuration.createCommandLine());
        // This runs before the result is returned to the runner, and it receives the same handler
        // that the result carries.
        configuration.configurationStarted(processHandler);
        // The console is null here, so the result holds only the process handler.
        return new DefaultExecutionResult(null, processHandler);
    }
}
