package com.solvelia.metservice;

import com.solvelia.android.library.SolveliaApplication;

/**
 * Adds nothing to SolveliaApplication; all application setup is inherited.
 */
public class TMApplication extends SolveliaApplication {
}
