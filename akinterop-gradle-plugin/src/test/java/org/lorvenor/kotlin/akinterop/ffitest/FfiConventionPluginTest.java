/*
 * Checks the ffi plugin's wiring by building a throwaway project in a temporary folder, applying
 * the plugin by id, setting its extension and evaluating it. Helpers read back the resulting
 * dependency coordinates and finalizer names, and run tasks by hand: onlyIf first, then actions,
 * then a recorded outcome. The copy tests lay fake outputs under build/ at the paths KSP and the
 * link tasks use, run the tasks in build order, and compare the names found in each output folder.
 * Each case builds its own project, so task state never carries from one to the next.
 */
package org.lorvenor.kotlin.akinterop.ffitest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.TaskExecutionOutcome;
import org.gradle.testfixtures.ProjectBuilder;
import org.lorvenor.kotlin.akinterop.gradle.FfiExtension;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ffi plugin applied by id to a project with the multiplatform and KSP stand-ins. It lives
 * outside the plugin's package, so that package is defined from the jar and its manifest.
 */
class FfiConventionPluginTest {
  /**
   * JUnit gives each test a fresh folder, and every project and laid file within one test shares
   * it, so a later project sees files laid before it.
   */
  @TempDir Path dir;

  /**
   * The consumer runs after both plugins are applied and before evaluate, so whatever it sets is
   * in place when evaluation runs.
   */
  private Project project(Consumer<FfiExtension> ffi) {
    Project project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
    project.getPluginManager().apply("org.lorvenor.kotlin.akinterop.ffi");
    project.getPluginManager().apply("org.jetbrains.kotlin.multiplatform");
    ffi.accept(project.getExtensions().getByType(FfiExtension.class));
    ((ProjectInternal) project).evaluate();
    return project;
  }

  /**
   * Renders each declared dependency as group:name:version, e.g.
   * org.lorvenor.kotlin:akinterop:1.0.0; getByName throws for an unknown configuration, which
   * fails the test.
   */
  private static Set<String> dependencies(Project project, String configuration) {
    return project.getConfigurations().getByName(configuration).getDependencies().stream()
        .map(d -> d.getGroup() + ":" + d.getName() + ":" + d.getVersion())
        .collect(Collectors.toCollection(TreeSet::new));
  }

  /**
   * Names of the tasks wired as finalizers of the given task, resolved against that task; an empty
   * set means nothing was wired.
   */
  private static Set<String> finalizers(Project project, String task) {
    Task t = project.getTasks().getByName(task);
    return t.getFinalizedBy().getDependencies(t).stream().map(Task::getName)
        .collect(Collectors.toCollection(TreeSet::new));
  }

  /** Runs a task as the host does: its onlyIf, then its actions, then records the outcome. */
  private static void run(Task task) {
    TaskInternal t = (TaskInternal) task;
    // A false onlyIf marks the task SKIPPED and runs none of its actions.
    if (!t.getOnlyIf().isSatisfiedBy(t)) {
      t.getState().setOutcome(TaskExecutionOutcome.SKIPPED);
      return;
    }
    for (Action<? super Task> action : task.getActions()) {
      action.execute(task);
    }
    // Recording EXECUTED leaves the task in the same kind of state that the last test sets on link
    // tasks directly before running a copy.
    t.getState().setOutcome(TaskExecutionOutcome.EXECUTED);
  }

  /**
   * File.list() gives null for a folder that was never created, so an output folder nothing was
   * copied into reads as empty.
   */
  private static Set<String> names(File folder) {
    String[] files = folder.list();
    return files == null ? Set.of() : new TreeSet<>(Arrays.asList(files));
  }

  /**
   * Creates build/<folder> in the project folder and writes each file with its own name as
   * content, e.g. lay("x", "a.so") gives build/x/a.so containing a.so.
   */
  private File lay(String folder, String... files) throws IOException {
    File target = new File(dir.toFile(), "build/" + folder);
    target.mkdirs();
    for (String file : files) {
      Files.writeString(new File(target, file).toPath(), file);
    }
    return target;
  }

  @Test
  void versionsDefaultToTheManifestAndFollowTheFfiBlock() {
    // An empty block leaves every version at 1.0.0, and applying ffi also brings in the KSP
    // plugin.
    Project defaults = project(ffi -> { });
    assertTrue(defaults.getPluginManager().hasPlugin("com.google.devtools.ksp"));
    assertEquals(Set.of("org.lorvenor.kotlin:akinterop:1.0.0", "org.lorvenor.kotlin:interop-annotation:1.0.0"),
        dependencies(defaults, "ohosArm64MainImplementation"));
    assertEquals(Set.of("org.lorvenor.kotlin:interop-ksp:1.0.0"), dependencies(defaults, "kspOhosArm64"));

    // Each version property moves only its own artifact: runtime 2.0, annotation 2.1, KSP
    // processor 2.2.
    Project set = project(ffi -> {
      ffi.getRuntimeVersion().set("2.0");
      ffi.getAnnotationVersion().set("2.1");
      ffi.getKspVersion().set("2.2");
    });
    assertEquals(Set.of("org.lorvenor.kotlin:akinterop:2.0", "org.lorvenor.kotlin:interop-annotation:2.1"),
        dependencies(set, "ohosArm64MainImplementation"));
    assertEquals(Set.of("org.lorvenor.kotlin:interop-ksp:2.2"), dependencies(set, "kspOhosArm64"));
  }

  @Test
  void finalizersAreWiredOnlyForTheDirectoriesThatAreSet() {
    // With no output folder set, neither KSP nor the debug link gets a finalizer.
    Project none = project(ffi -> { });
    assertEquals(Set.of(), finalizers(none, "kspKotlinOhosArm64"));
    assertEquals(Set.of(), finalizers(none, "linkDebugSharedOhosArm64"));

    // Setting dts and release .so folders wires copyFfiDts after KSP and copyFfiSoRelease after
    // the release link, while the debug link, whose folder is unset, stays bare.
    Project some = project(ffi -> {
      ffi.getDtsOutputDir().set(new File(dir.toFile(), "dts"));
      ffi.getReleaseSoOutputDir().set(new File(dir.toFile(), "so"));
    });
    assertEquals(Set.of("copyFfiDts"), finalizers(some, "kspKotlinOhosArm64"));
    assertEquals(Set.of(), finalizers(some, "linkDebugSharedOhosArm64"));
    assertEquals(Set.of("copyFfiSoRelease"), finalizers(some, "linkReleaseSharedOhosArm64"));
  }

  @Test
  void eachCopyTaskCopiesOnlyItsPattern() throws IOException {
    File dts = new File(dir.toFile(), "out/dts");
    File ets = new File(dir.toFile(), "out/ets");
    File so = new File(dir.toFile(), "out/so");
    Project project = project(ffi -> {
      ffi.getDtsOutputDir().set(dts);
      ffi.getEtsOutputDir().set(ets);
      ffi.getDebugSoOutputDir().set(so);
    });
    // Each folder gets one wanted file plus a distractor (other.txt, libdemo.a) that no copy task
    // may pick up.
    lay("generated/ksp/ohosArm64/ohosArm64Main/resources", "ffi_export.d.ts", "Bridge.ets", "other.txt");
    lay("bin/ohosArm64/debugShared", "libdemo.so", "libdemo.a");
    // The link runs before copyFfiSoDebug so it carries an EXECUTED outcome when the copy's onlyIf
    // is checked.
    run(project.getTasks().getByName("linkDebugSharedOhosArm64"));
    run(project.getTasks().getByName("copyFfiDts"));
    run(project.getTasks().getByName("copyFfiEts"));
    run(project.getTasks().getByName("copyFfiSoDebug"));
    assertEquals(Set.of("ffi_export.d.ts"), names(dts));
    assertEquals(Set.of("Bridge.ets"), names(ets));
    assertEquals(Set.of("libdemo.so"), names(so));
  }

  @Test
  void soCopyIsSkippedAfterAFailedSkippedOrNoSourceLinkAndRunsAfterAnUpToDateOne() throws IOException {
    File so = new File(dir.toFile(), "out/so");
    lay("bin/ohosArm64/releaseShared", "libdemo.so");
    // Each outcome is tried on a fresh project, so one case's link state doesn't carry into the
    // next.
    for (Consumer<TaskInternal> outcome : List.<Consumer<TaskInternal>>of(
        t -> t.getState().setOutcome(new RuntimeException("link failed")),
        t -> t.getState().setOutcome(TaskExecutionOutcome.SKIPPED),
        t -> t.getState().setOutcome(TaskExecutionOutcome.NO_SOURCE))) {
      Project failed = project(ffi -> ffi.getReleaseSoOutputDir().set(so));
      outcome.accept((TaskInternal) failed.getTasks().getByName("linkReleaseSharedOhosArm64"));
      run(failed.getTasks().getByName("copyFfiSoRelease"));
      // The .so laid before the loop is never copied, so the folder stays missing and reads as
      // empty.
      assertEquals(Set.of(), names(so));
    }
    Project project = project(ffi -> ffi.getReleaseSoOutputDir().set(so));
    TaskInternal link = (TaskInternal) project.getTasks().getByName("linkReleaseSharedOhosArm64");
    Task copy = project.getTasks().getByName("copyFfiSoRelease");
    // UP_TO_DATE counts as a usable link, so the existing libdemo.so is copied.
    link.getState().setOutcome(TaskExecutionOutcome.UP_TO_DATE);
    run(copy);
    assertEquals(Set.of("libdemo.so"), names(so));
  }
}
