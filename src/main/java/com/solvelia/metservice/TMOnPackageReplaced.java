package com.solvelia.metservice;

import com.solvelia.android.library.services.SolveliaOnPackageReplaced;

/**
 * Adds nothing to SolveliaOnPackageReplaced; all update handling comes from the base class.
 */
public class TMOnPackageReplaced extends SolveliaOnPackageReplaced {
}
