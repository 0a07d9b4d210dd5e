/*
 * Manufacturer check that only overrides the display name and help article address, leaving state
 * and tap handling to ManufacturerCheck.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class OnePlusCheck extends ManufacturerCheck {
    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/282-oneplus-issues";
    }

    @Override
    public String getManufacturerName() {
        return "OnePlus";
    }
}
