package com.solvelia.metservice;

import com.solvelia.android.library.services.SolveliaMessagingService;

/**
 * Adds nothing to SolveliaMessagingService; all message handling is inherited.
 */
public class TMMessagingService extends SolveliaMessagingService {
}
