/*
 * Manufacturer check that is gone below API 21 and otherwise defers to the ManufacturerCheck
 * state, with this manufacturer's name and help article.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import android.os.Build;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class SonyCheck extends ManufacturerCheck {
    @Override
    public int getResolutionState() {
        // API 21 is the cutoff; on earlier releases the base class is never asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return RESOLVE_GONE;
        }
        return super.getResolutionState();
    }

    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/285-sony-issues";
    }

    @Override
    public String getManufacturerName() {
        return "Sony";
    }
}
