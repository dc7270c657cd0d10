/*
 * Concrete report downloader service; TMModuleUtils restarts it by passing this class.
 */
package com.solvelia.metservice;

import com.solvelia.android.library.services.SolveliaReportDownloaderService;

public class TMReportDownloaderService extends SolveliaReportDownloaderService {
}
