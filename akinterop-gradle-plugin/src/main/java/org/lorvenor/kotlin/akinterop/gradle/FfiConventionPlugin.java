/*
 * Creates an "ffi" extension and, once the Kotlin Multiplatform plugin is present, applies KSP,
 * adds the runtime and annotation libraries and the KSP processor for the ohosArm64 target, and
 * registers four Copy tasks. Two copy the KSP-generated ffi_export.d.ts and *.ets files, and two
 * copy the debug or release linked *.so files, each into a directory read from the extension. Each
 * copy task skips itself at execution when its directory is unset. After evaluation, the task that
 * generates or links those files is finalized by its copy task only when that directory is set, so
 * configured copies follow automatically.
 */
package org.lorvenor.kotlin.akinterop.gradle;

import java.io.File;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.tasks.Copy;
import org.gradle.api.tasks.TaskState;

public class FfiConventionPlugin implements Plugin<Project> {
  private static final String KSP_RESOURCES_DIR = "generated/ksp/ohosArm64/ohosArm64Main/resources";
  private static final String DEBUG_SHARED_DIR = "bin/ohosArm64/debugShared";
  private static final String RELEASE_SHARED_DIR = "bin/ohosArm64/releaseShared";

  /**
   * Resolves the path eagerly through get(), so it uses the build directory as it stands when the
   * copy task is configured.
   */
  private static File buildDir(Project project, String path) {
    return project.getLayout().getBuildDirectory().dir(path).get().getAsFile();
  }

  /**
   * Returns false when no output directory is set, the link task is absent, or it failed, and true
   * when it carries no skip message. Of the skip messages, only "SKIPPED" and "NO-SOURCE" block
   * the copy; any other message still lets the copy run.
   */
  private static boolean soCopyShouldRun(Project project, String linkTaskName, boolean outputDirConfigured) {
    if (!outputDirConfigured) {
      return false;
    }
    Task link = project.getTasks().findByName(linkTaskName);
    if (link == null) {
      return false;
    }
    TaskState state = link.getState();
    if (state.getFailure() != null) {
      return false;
    }
    String skipMsg = state.getSkipMessage();
    if (skipMsg == null) {
      return true;
    }
    return !"SKIPPED".equals(skipMsg) && !"NO-SOURCE".equals(skipMsg);
  }

  private static FfiExtension createExtension(Project project, String fallbackVersion) {
    FfiExtension ext = project.getExtensions().create("ffi", FfiExtension.class);
    // All three versions share the same fallback, so one plugin release pins matching library and
    // processor versions unless the build script overrides them.
    ext.getRuntimeVersion().convention(fallbackVersion);
    ext.getAnnotationVersion().convention(fallbackVersion);
    ext.getKspVersion().convention(fallbackVersion);
    return ext;
  }

  private static void configureKotlinMultiplatform(Project project, FfiExtension ext) {
    project.getPluginManager().apply("com.google.devtools.ksp");
    configureDependencies(project, ext);
    registerCopyTasks(project, ext);
    configureCopyTaskFinalizers(project, ext);
  }

  private static void configureDependencies(Project project, FfiExtension ext) {
    // all() also reaches configurations created later, so the dependencies are added even if KSP
    // or Kotlin creates these configurations after this runs. Mapping the version provider keeps
    // each coordinate lazy, so a version set later in the build script is honoured.
    project.getConfigurations().all(conf -> {
      switch (conf.getName()) {
        case "ohosArm64MainImplementation":
          project.getDependencies().add(
              conf.getName(),
              ext.getRuntimeVersion().map(v -> "org.lorvenor.kotlin:akinterop:" + v));
          project.getDependencies().add(
              conf.getName(),
              ext.getAnnotationVersion().map(v -> "org.lorvenor.kotlin:interop-annotation:" + v));
          break;
        case "kspOhosArm64":
          project.getDependencies().add(
              conf.getName(),
              ext.getKspVersion().map(v -> "org.lorvenor.kotlin:interop-ksp:" + v));
          break;
      }
    });
  }

  private static void registerCopyTasks(Project project, FfiExtension ext) {
    registerDescriptorCopyTasks(project, ext);
    registerSharedLibraryCopyTasks(project, ext);
  }

  private static void registerDescriptorCopyTasks(Project project, FfiExtension ext) {
    project.getTasks().register("copyFfiDts", Copy.class, task -> {
      task.dependsOn("kspKotlinOhosArm64");
      task.from(buildDir(project, KSP_RESOURCES_DIR));
      task.include("ffi_export.d.ts");
      task.into(ext.getDtsOutputDir());
      // Checked at execution time, so the copy is also skipped when the task is run directly
      // without a configured directory.
      task.onlyIf(t -> ext.getDtsOutputDir().isPresent());
    });

    project.getTasks().register("copyFfiEts", Copy.class, task -> {
      task.dependsOn("kspKotlinOhosArm64");
      task.from(buildDir(project, KSP_RESOURCES_DIR));
      task.include("*.ets");
      task.into(ext.getEtsOutputDir());
      task.onlyIf(t -> ext.getEtsOutputDir().isPresent());
    });
  }

  private static void registerSharedLibraryCopyTasks(Project project, FfiExtension ext) {
    project.getTasks().register("copyFfiSoDebug", Copy.class, task -> {
      task.dependsOn("linkDebugSharedOhosArm64");
      task.from(buildDir(project, DEBUG_SHARED_DIR));
      task.include("*.so");
      task.into(ext.getDebugSoOutputDir());
      // The link task's name is passed as a string and looked up when the check runs, so its state
      // reflects what happened earlier in the same build.
      task.onlyIf(t -> soCopyShouldRun(
          project,
          "linkDebugSharedOhosArm64",
          ext.getDebugSoOutputDir().isPresent()));
    });

    project.getTasks().register("copyFfiSoRelease", Copy.class, task -> {
      task.dependsOn("linkReleaseSharedOhosArm64");
      task.from(buildDir(project, RELEASE_SHARED_DIR));
      task.include("*.so");
      task.into(ext.getReleaseSoOutputDir());
      task.onlyIf(t -> soCopyShouldRun(
          project,
          "linkReleaseSharedOhosArm64",
          ext.getReleaseSoOutputDir().isPresent()));
    });
  }

  private static void configureCopyTaskFinalizers(Project project, FfiExtension ext) {
    // Deferred to afterEvaluate because the build script sets the output directories after the
    // plugin applies; checking isPresent earlier would see them unset.
    project.afterEvaluate(evaluatedProject -> {
      configureDescriptorCopyFinalizers(project, ext);
      configureSharedLibraryCopyFinalizers(project, ext);
    });
  }

  private static void configureDescriptorCopyFinalizers(Project project, FfiExtension ext) {
    // With neither directory set, the KSP task is left untouched.
    if (!ext.getDtsOutputDir().isPresent() && !ext.getEtsOutputDir().isPresent()) {
      return;
    }
    project.getTasks().named("kspKotlinOhosArm64", kspTask -> {
      if (ext.getDtsOutputDir().isPresent()) {
        kspTask.finalizedBy("copyFfiDts");
      }
      if (ext.getEtsOutputDir().isPresent()) {
        kspTask.finalizedBy("copyFfiEts");
      }
    });
  }

  private static void configureSharedLibraryCopyFinalizers(Project project, FfiExtension ext) {
    if (ext.getDebugSoOutputDir().isPresent()) {
      project.getTasks().named("linkDebugSharedOhosArm64",
          linkTask -> linkTask.finalizedBy("copyFfiSoDebug"));
    }

    if (ext.getReleaseSoOutputDir().isPresent()) {
      project.getTasks().named("linkReleaseSharedOhosArm64",
          linkTask -> linkTask.finalizedBy("copyFfiSoRelease"));
    }
  }

  @Override
  public void apply(Project project) {
    // Read from the plugin jar's manifest; this is null when the manifest has no implementation
    // version.
    String defaultVersion = getClass().getPackage().getImplementationVersion();
    FfiExtension ext = createExtension(project, defaultVersion);
    // withPlugin acts immediately if Kotlin Multiplatform is already applied, or later when it is,
    // so plugin order in the build script does not matter.
    project.getPluginManager().withPlugin(
        "org.jetbrains.kotlin.multiplatform",
        plugin -> configureKotlinMultiplatform(project, ext));
  }
}
