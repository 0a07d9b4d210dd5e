/*
 * Manufacturer check that is gone below API 24 and from that level on returns the
 * ManufacturerCheck state, alongside this manufacturer's name and help article.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import android.os.Build;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class OppoCheck extends ManufacturerCheck {
    @Override
    public int getResolutionState() {
        // API 24 is the cutoff; on earlier releases the base class is never asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return RESOLVE_GONE;
        }
        return super.getResolutionState();
    }

    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/283-oppo-issues";
    }

    @Override
    public String getManufacturerName() {
        return "OPPO";
    }
}
