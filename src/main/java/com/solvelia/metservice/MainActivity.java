/*
 * Launch activity that inherits all behavior from CordovaActivity; TMModuleUtils builds its
 * intent.
 */
package com.solvelia.metservice;

import com.solvelia.android.library.CordovaActivity;

public class MainActivity extends CordovaActivity
{
}
