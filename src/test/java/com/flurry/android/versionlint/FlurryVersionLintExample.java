package com.flurry.android.versionlint;

import com.android.tools.lint.checks.infrastructure.TestFiles;
import com.android.tools.lint.checks.infrastructure.TestLintTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the built jar in lint over one build.gradle file and prints lint's text report.
 * Stand-in: lint's test host (TestLintTask from lint-tests) stands in for Gradle and the Android SDK
 * here. It builds the app's dependency model from the build.gradle text, and loads the check from
 * the jar through its Lint-Registry-v2 manifest entry, as lint does.
 * Arguments: the built jar, then the path of one build.gradle.
 */
public final class FlurryVersionLintExample {

    /**
     * The jar path comes first, then the build.gradle path. With fewer than two arguments, the
     * array access throws before lint starts.
     */
    public static void main(String[] args) throws IOException {
        String buildGradle = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // The report is printed rather than compared with expected text.
        TestLintTask.lint()
                .allowMissingSdk()
                .customRules(new File(args[0]))
                .files(TestFiles.gradle(buildGradle))
                .run()
                .check(System.out::println);
    }
}
