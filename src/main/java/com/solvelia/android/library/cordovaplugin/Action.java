package com.solvelia.android.library.cordovaplugin;

/**
 * One "exec" action of the plugin: cordovaplugin.action.&lt;target&gt;.&lt;Action&gt;, created through its
 * public no-argument constructor and run on Cordova's thread pool.
 */
public interface Action {
    /**
     * @return true to keep the JS callback open for more results
     */
    boolean keepCallBack();

    /**
     * Does the action's work and answers through callBack.actionComplete.
     */
    void performAction(ActionCallBack callBack);
}
