package com.peldatix.patch;

import android.app.Activity;

/**
 * A fix the app applies to its activities at given moments.
 */
public interface IPatch {

    /**
     * The moments a patch may be applied at
     */
    enum PatchOpportunities {
        WhenCreating,
        WhenResume
    }

    /**
     * @param argument what the caller passes along, may be null
     */
    void patch(PatchOpportunities opportunity, Activity activity, Object argument);
}
