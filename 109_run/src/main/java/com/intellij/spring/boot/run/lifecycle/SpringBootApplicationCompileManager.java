/*
 * Tracks running Spring Boot run configurations and, when the IDE frame loses focus, asks each
 * configuration's frame-deactivation update policy to update its module. An execution listener on
 * the project message bus records each process handler with its configuration and executor id when
 * a process starts, and drops it once the process starts terminating. The frame listener reads
 * this shared map and groups modules per policy, so each policy runs once. dispose clears the map
 * and detaches the frame listener, while the bus subscription ends with this object's disposal.
 */
package com.intellij.spring.boot.run.lifecycle;

import com.intellij.execution.ExecutionListener;
import com.intellij.execution.ExecutionManager;
import com.intellij.execution.Executor;
import com.intellij.execution.ExecutorRegistry;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.ide.FrameStateListener;
import com.intellij.ide.FrameStateManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.impl.LaterInvocator;
import com.intellij.openapi.compiler.CompilerManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.spring.boot.run.SpringBootApplicationRunConfiguration;
import com.intellij.spring.boot.run.update.SpringBootApplicationUpdatePolicy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

class SpringBootApplicationCompileManager implements Disposable {
	/**
	 * Concurrent because execution callbacks write it while the frame listener iterates it; keyed
	 * by process handler, holding the configuration and executor id.
	 */
	private final Map<ProcessHandler, Pair<SpringBootApplicationRunConfiguration,String>> myRunningApps = new ConcurrentHashMap<>();
	private final FrameStateListener myCompileRunnable;

	SpringBootApplicationCompileManager(@NotNull Project project) {
		myCompileRunnable = new FrameStateListener.Adapter() {
			@Override
			public void onFrameDeactivated() {
				// Skips the update while the project is not ready, a compilation is running, or a
				// modal dialog or modal progress is showing.
				if (!project.isDisposed() &&
					project.isInitialized() &&
					!CompilerManager.getInstance(project).isCompilationActive() &&
					!LaterInvocator.isInModalContext() &&
					!ProgressManager.getInstance().hasModalProgressIndicator()) {
					ExecutorRegistry executorRegistry = ExecutorRegistry.getInstance();
					Map<SpringBootApplicationUpdatePolicy, Set<Module>> modulesToUpdate = new HashMap<>();
					myRunningApps.forEach((handler, value) -> {
						// Only processes that have announced their start and are not stopping are
						// considered.
						if (!handler.isProcessTerminated() &&
							!handler.isProcessTerminating() &&
							handler.isStartNotified()) {
							Executor executor = executorRegistry.getExecutorById(value.second);
							// The recorded executor id may no longer resolve to a registered
							// executor; such entries are skipped.
							if (executor == null) {
								return;
							}
							SpringBootApplicationRunConfiguration configuration = value.first;
							SpringBootApplicationUpdatePolicy policy = configuration.getFrameDeactivationUpdatePolicy();
							if (policy == null) {
								return;
							}
							if (policy.isAvailableForConfiguration(configuration) &&
								policy.isAvailableForExecutor(executor) &&
								policy.isAvailableOnFrameDeactivation()) {
								// Groups modules per policy; two configurations sharing one policy
								// with modules A and B produce a single entry {A, B}.
								modulesToUpdate.computeIfAbsent(policy, key -> new HashSet<>()).add(configuration.getModule());
							}
						}
					});
					// Updates start only after the whole map has been scanned, one call per
					// policy.
					modulesToUpdate.forEach((policy, modules) -> policy.runUpdate(project, modules, true));
				}
			}
		};
		// Must run after the listener field is assigned, because init registers that listener.
		init(project);
	}

	private void init(@NotNull Project project) {
		// Connecting with this disposable unsubscribes automatically when the manager is disposed.
		project.getMessageBus().connect(this).subscribe(
			ExecutionManager.EXECUTION_TOPIC,
			new ExecutionListener() {
				@Override
				public void processStarted(@NotNull String executorId,
										   @NotNull ExecutionEnvironment env,
										   @NotNull ProcessHandler handler) {
					RunnerAndConfigurationSettings configurationSettings = env.getRunnerAndConfigurationSettings();
					// Runs without stored settings cannot be identified as Spring Boot
					// configurations and are not tracked.
					if (configurationSettings == null) {
						return;
					}
					if (configurationSettings.getConfiguration() instanceof SpringBootApplicationRunConfiguration) {
						SpringBootApplicationRunConfiguration configuration =
							(SpringBootApplicationRunConfiguration)configurationSettings.getConfiguration();
						myRunningApps.put(handler, Pair.create(configuration, executorId));
					}
				}

				@Override
				public void processTerminating(@NotNull String executorId,
											   @NotNull ExecutionEnvironment env,
											   @NotNull ProcessHandler handler) {
					// Removed at termination start, matching the liveness check in the frame
					// listener.
					myRunningApps.remove(handler);
				}
			}
		);
		FrameStateManager frameStateManager = FrameStateManager.getInstance();
		// The frame state manager may be unavailable, in which case no frame-deactivation updates
		// happen.
		if (frameStateManager != null) {
			frameStateManager.addListener(myCompileRunnable);
		}
	}

	@Override
	public void dispose() {
		myRunningApps.clear();
		FrameStateManager frameStateManager = FrameStateManager.getInstance();
		if (frameStateManager != null) {
			frameStateManager.removeListener(myCompileRunnable);
		}
	}
}
