/*
 * Provides this manufacturer's display name, spelled in lower case as shown, and its help article
 * address on top of ManufacturerCheck.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class VivoCheck extends ManufacturerCheck {
    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/290-vivo-issues";
    }

    @Override
    public String getManufacturerName() {
        return "vivo";
    }
}
