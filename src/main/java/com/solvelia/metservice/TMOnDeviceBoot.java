package com.solvelia.metservice;

import com.solvelia.android.library.services.SolveliaOnDeviceBoot;

/**
 * Adds nothing to SolveliaOnDeviceBoot; all boot handling comes from the base class.
 */
public class TMOnDeviceBoot extends SolveliaOnDeviceBoot {
}
