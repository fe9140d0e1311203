// Stand-in for the application manager of the DRM vendor's runtime (com.ir.app), which cannot be
// had. It only keeps what the agent hands it.
package com.ir.app;

import android.content.Context;

public class ApplicationManager {
    private final String vmName;
    private final Context context;
    private final Object options;

    public ApplicationManager(String vmName, Context context, Object options) {
        this.vmName = vmName;
        this.context = context;
        this.options = options;
    }
}
