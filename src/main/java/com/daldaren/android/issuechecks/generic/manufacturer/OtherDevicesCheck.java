/*
 * Catch-all manufacturer check that recommends action for a fixed list of manufacturers and stays
 * gone for all others. It uses the device's reported manufacturer as its display name.
 */
package com.daldaren.android.issuechecks.generic.manufacturer;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;

public class OtherDevicesCheck extends ManufacturerCheck {
    @Override
    public String getManufacturerName() {
        // The name comes straight from the inherited getManufacturer, so it reads as the device
        // reports it.
        return getManufacturer();
    }

    @Override
    public int getResolutionState() {
        // The entries are lower case but matched with equalsIgnoreCase, so a device reporting an
        // upper-case form of one still matches. The ManufacturerCheck state is never consulted
        // here.
        String[] affectedManufacturers = new String[]{"wiko", "meizu", "elephone", "letv", "tecno", "infinix"};
        for (String affectedManufacturer : affectedManufacturers) {
            if (getManufacturer().equalsIgnoreCase(affectedManufacturer)) {
                return RESOLVE_RECOMMENDED;
            }
        }

        return RESOLVE_GONE;
    }

    @Override
    public String getHelpUrl() {
        return "https://docs.example/article/291-other-manufacturer-issues";
    }
}
