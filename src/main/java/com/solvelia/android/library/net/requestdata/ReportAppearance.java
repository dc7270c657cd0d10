/*
 * Lists the report appearances. from() matches their lower-case names without regard to case, and
 * toString() produces those names.
 */
package com.solvelia.android.library.net.requestdata;

import java.util.Locale;

public enum ReportAppearance {
    NORMAL,
    LOUD,
    ATTENTION,
    INVISIBLE,
    GONE;

    public static ReportAppearance from(String reportAppearanceName){
        for(ReportAppearance appearance : ReportAppearance.values()){
            if(appearance.toString().equalsIgnoreCase(reportAppearanceName)){
                return appearance;
            }
        }
        // An unknown or null name ends the loop with no match and is thrown as
        // IllegalArgumentException.
        throw new IllegalArgumentException(reportAppearanceName);
    }

    @Override
    public String toString(){
        return super.toString().toLowerCase(Locale.US);
    }
}
