/*
 * Runs the Flurry version lint check over single build.gradle files through lint's test harness
 * and checks the text it reports. getDetector supplies the detector under test, and getIssues
 * takes its issues from the registry, which limits the run to those issues. A file with two
 * different Flurry versions must give exactly one error, and a file whose Flurry versions agree
 * must give none.
 */
package com.flurry.android.versionlint;

import com.android.tools.lint.checks.infrastructure.LintDetectorTest;
import com.android.tools.lint.detector.api.Detector;
import com.android.tools.lint.detector.api.Issue;

import java.util.List;

public class FlurryVersionDetectorTest extends LintDetectorTest {

    @Override
    protected Detector getDetector() {
        return new FlurryVersionDetector();
    }

    @Override
    protected List<Issue> getIssues() {
        return new FlurryVersionIssueRegistry().getIssues();
    }

    public void testMixedFlurryVersionsAreReported() {
        // allowMissingSdk lets the run go ahead with no Android SDK installed.
        lint().allowMissingSdk()
                .files(gradle(""
                        + "apply plugin: 'com.android.application'\n"
                        + "\n"
                        + "dependencies {\n"
                        + "    implementation 'com.google.code.gson:gson:2.8.6'\n"
                        + "    implementation 'com.flurry.android:analytics:11.0.0'\n"
                        + "    implementation 'com.flurry.android:marketing:10.2.0'\n"
                        + "}\n"))
                .run()
                .expectErrorCount(1)
                .check(output -> {
                    // Lint hands over the dependencies in no fixed order, so their lines are checked one by one.
                    assertTrue(output, output.startsWith("build.gradle:5: Error: Flurry version mismatched detected. "
                            + "Found versions: 10.2.0, 11.0.0\nFound dependencies: \n"));
                    assertTrue(output, output.contains("\ncom.flurry.android:analytics:11.0.0\n"));
                    assertTrue(output, output.contains("\ncom.flurry.android:marketing:10.2.0\n"));
                    assertFalse(output, output.contains("gson"));
                    // The report ends with the resolutionStrategy hint. Then comes the source line
                    // the error points at, which is the analytics line, with tildes under its
                    // coordinate, and then the error count.
                    assertTrue(output, output.endsWith("\nConsider to use resolutionStrategy to avoid version mismatch: \n"
                            + "configurations.all {\n\tresolutionStrategy.eachDependency { detail ->\n"
                            + "\t\tif (detail.requested.group == \"com.flurry.android\") {\n"
                            + "\t\t\tdetail.useVersion \"$flurryVersion\"\n\t\t}\n\t}\n} [FlurryVersionMismatch]\n"
                            + "    implementation 'com.flurry.android:analytics:11.0.0'\n"
                            + "                    ~~~~~~~~~~~~~~~~~~\n1 errors, 0 warnings\n"));
                });
    }

    /**
     * The group com.flurry.android.extra only shares a prefix with com.flurry.android, so its
     * 9.0.0 must not count as a second Flurry version.
     */
    public void testOneFlurryVersionBesideLookAlikeGroupIsClean() {
        lint().allowMissingSdk()
                .files(gradle(""
                        + "apply plugin: 'com.android.application'\n"
                        + "\n"
                        + "dependencies {\n"
                        + "    implementation 'com.flurry.android:analytics:11.0.0'\n"
                        + "    implementation 'com.flurry.android:marketing:11.0.0'\n"
                        + "    implementation 'com.flurry.android.extra:ads:9.0.0'\n"
                        + "}\n"))
                .run()
                .expectClean();
    }
}
