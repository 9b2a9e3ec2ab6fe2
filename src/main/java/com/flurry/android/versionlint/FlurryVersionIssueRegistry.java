/*
 * Registers the Flurry version mismatch issue as this registry's only issue so lint runs its
 * detector, and declares lint API level 2.
 */
package com.flurry.android.versionlint;

import com.android.tools.lint.client.api.IssueRegistry;
import com.android.tools.lint.detector.api.Issue;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class FlurryVersionIssueRegistry extends IssueRegistry{

    @Override
    public int getApi() {
        return 2;
    }

    @Override
    public List<Issue> getIssues() {
        return Collections.singletonList(FlurryVersionDetector.FLURRY_VERSION_MISMATCH);
    }
}
