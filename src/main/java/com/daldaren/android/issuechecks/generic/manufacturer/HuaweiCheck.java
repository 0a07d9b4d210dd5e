/*
 * Manufacturer check that hides itself for one named device model, and otherwise returns the
 * ManufacturerCheck state with this manufacturer's name and help article.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import android.os.Build;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class HuaweiCheck extends ManufacturerCheck {
    @Override
    public int getResolutionState() {
        // The model is compared ignoring case; only that exact model string is excluded.
        if (Build.MODEL.equalsIgnoreCase("Nexus 6P")) {
            return RESOLVE_GONE;
        }
        return super.getResolutionState();
    }

    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/281-huawei-issues";
    }

    @Override
    public String getManufacturerName() {
        return "Huawei";
    }
}
