/*
 * Flags a build whose main project resolves more than one version of the com.flurry.android group.
 * For each Gradle file, beforeCheckFile resets the two collections. visitBuildScript then walks
 * the main project's resolved Android and Java libraries and records every Flurry coordinate.
 * afterCheckFile reports once if at least two distinct versions were gathered. The message lists
 * the versions, the coordinates found and a Gradle snippet that forces one version.
 */
package com.flurry.android.versionlint;

import com.android.builder.model.AndroidLibrary;
import com.android.builder.model.JavaLibrary;
import com.android.builder.model.MavenCoordinates;
import com.android.tools.lint.checks.GradleDetector;
import com.android.tools.lint.detector.api.Category;
import com.android.tools.lint.detector.api.Context;
import com.android.tools.lint.detector.api.Detector;
import com.android.tools.lint.detector.api.Implementation;
import com.android.tools.lint.detector.api.Issue;
import com.android.tools.lint.detector.api.LintUtils;
import com.android.tools.lint.detector.api.Location;
import com.android.tools.lint.detector.api.Project;
import com.android.tools.lint.detector.api.Scope;
import com.android.tools.lint.detector.api.Severity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@SuppressWarnings("WeakerAccess")
public final class FlurryVersionDetector extends Detector implements Detector.GradleScanner{

    private static final String ISSUE_ID = "FlurryVersionMismatch";
    private static final String BRIEF_DESCRIPTION = "Incompatible Flurry Versions";
    private static final String EXPLANATION = "All com.flurry.android libraries must use the exact same version specification" +
            "(mixing versions can lead to runtime crash)";
    private static final String FLURRY_GROUP_ID = "com.flurry.android";
    /**
     * The $flurryVersion text is printed as is, so a user pasting this snippet must define that
     * Groovy variable in their own script.
     */
    private static final String SUGGESTION = "configurations.all {\n" +
            "\tresolutionStrategy.eachDependency { detail ->\n" +
            "\t\tif (detail.requested.group == \"com.flurry.android\") {\n" +
            "\t\t\tdetail.useVersion \"$flurryVersion\"\n" +
            "\t\t}\n" +
            "\t}\n" +
            "}";

    /**
     * Severity FATAL with priority 8, and the implementation runs only over Gradle build files.
     */
    public static final Issue FLURRY_VERSION_MISMATCH = Issue.create(
            ISSUE_ID,
            BRIEF_DESCRIPTION,
            EXPLANATION,
            Category.CORRECTNESS,
            8,
            Severity.FATAL,
            new Implementation(
                    FlurryVersionDetector.class,
                    Scope.GRADLE_SCOPE));

    //Total dependencies in module
    private List<String> flurryDependencies;
    //Set of all versions of Flurry
    private Set<String> flurryVersionSet;

    @Override
    public boolean getCustomVisitor() {
        // Returning true makes lint hand the whole script to visitBuildScript instead of its
        // per-property Gradle callbacks.
        return true;
    }

    public void beforeCheckFile(Context context) {
        // Fresh collections for each file, so versions gathered for an earlier build file never
        // leak into this file's report.
        this.flurryDependencies = new ArrayList<>();
        this.flurryVersionSet = new TreeSet<>();
    }

    public void visitBuildScript(Context context) {
        //Make sure main project is visited
        checkProjectDependencies(context.getMainProject());
    }

    public void afterCheckFile(Context context) {
        // Zero or one distinct version is consistent; for example, two artifacts both at 11.0.0
        // collapse to one set entry and nothing is reported.
        if(flurryVersionSet.size() <= 1)
            return;

        //Create a Flurry version mismatch report if more than one version is detected
        context.report(FLURRY_VERSION_MISMATCH, getReportLocation(context), generateErrorMessage());
    }

    private void checkProjectDependencies(Project project) {
        Collection<AndroidLibrary> androidLibraries = GradleDetector.Companion.getAndroidLibraries(project);
        for (AndroidLibrary library : androidLibraries) {
            filterFlurryModulesFromDependencies(library.getResolvedCoordinates());
        }
        Collection<JavaLibrary> javaLibraries = GradleDetector.Companion.getJavaLibraries(project);
        for (JavaLibrary library : javaLibraries) {
            filterFlurryModulesFromDependencies(library.getResolvedCoordinates());
        }
    }

    private void filterFlurryModulesFromDependencies(MavenCoordinates mavenCoordinates) {
        String groupId = mavenCoordinates.getGroupId();
        String artifactId = mavenCoordinates.getArtifactId();
        String version = mavenCoordinates.getVersion();

        // The match is exact, so a group such as com.flurry.android.extra is not counted.
        if (groupId.equals(FLURRY_GROUP_ID)) {
            // The TreeSet drops duplicate versions and sorts them as plain strings, so 9.0.0 sorts
            // after 11.0.0.
            flurryVersionSet.add(version);
            flurryDependencies.add(groupId + ":" + artifactId + ":" + version);
        }
    }

    private Location getReportLocation(Context context) {
        Project project = context.getMainProject();
        // Places the report at the spot where lint guesses the group id text appears in the main
        // project's build files.
        return LintUtils.guessGradleLocation(project.getClient(), project.getDir(), FLURRY_GROUP_ID);
    }

    private String generateErrorMessage() {
        return "Flurry version mismatched detected. Found versions: " + generateFlurryVersionString() + "\n"
                + "Found dependencies: " + "\n" + generateFlurryDependenciesList() +  "\n"
                + "Consider to use resolutionStrategy to avoid version mismatch: " + "\n" + SUGGESTION;
    }

    private String generateFlurryVersionString() {
        StringBuilder sb = new StringBuilder();
        for (String version : flurryVersionSet) {
            sb.append(version).append(", ");
        }
        // Reached only with two or more versions, so a trailing ", " always exists to trim; for
        // example, {10.0.0, 11.0.0} gives "10.0.0, 11.0.0".
        sb.setLength(sb.length() - 2);
        return sb.toString();
    }

    private String generateFlurryDependenciesList() {
        StringBuilder sb = new StringBuilder();
        for (String dependency : flurryDependencies) {
            sb.append(dependency).append("\n");
        }
        // Drops the final newline; the list is non-empty here because each recorded version was
        // added together with a recorded coordinate.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
}
