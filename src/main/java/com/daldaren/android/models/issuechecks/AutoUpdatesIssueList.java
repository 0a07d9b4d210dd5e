/*
 * Collects the issue checks for one feature area and derives summaries from them. Subclasses
 * supply only buildList, and getAll puts the shared generic and manufacturer checks in front of
 * it. getCritical, areCriticalResolved, getRequiredCount and isEmpty each call getAll again, so
 * every call builds fresh check objects and reads their current state instead of reusing an
 * earlier result.
 */
package com.daldaren.android.models.issuechecks;

import com.daldaren.android.issuechecks.base.ManufacturerCheck;
import com.daldaren.android.issuechecks.generic.ActiveTimeCheck;
import com.daldaren.android.issuechecks.generic.DataSaverModeCheck;
import com.daldaren.android.issuechecks.generic.GoogleFiCheck;
import com.daldaren.android.issuechecks.generic.IgnoreBatteryOptimizationsCheck;
import com.daldaren.android.issuechecks.generic.MobileDataCheck;
import com.daldaren.android.issuechecks.generic.PowerSavingModeCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.AsusCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.HuaweiCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.LenovoCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.NokiaCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.OnePlusCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.OtherDevicesCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.SamsungCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.SonyCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.VivoCheck;
import com.daldaren.android.issuechecks.generic.manufacturer.XiaomiCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public abstract class AutoUpdatesIssueList
{
    /**
     * The returned list must be mutable, because getAll inserts into it and getCritical removes
     * from it.
     */
    protected abstract List<AutoUpdatesIssue> buildList();

    public List<AutoUpdatesIssue> getAll()
    {
        List<AutoUpdatesIssue> issueList = buildList();

        //add generic applicable for all systems
        if (!issueList.isEmpty()) issueList.addAll(0, getGenericIssues());

        return issueList;
    }

    private List<AutoUpdatesIssue> getGenericIssues()
    {
        // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list and the
        // manufacturer checks are appended next.
        List<AutoUpdatesIssue> genericIssues = new ArrayList<AutoUpdatesIssue>(Arrays.asList(
                new IgnoreBatteryOptimizationsCheck(), new PowerSavingModeCheck(),
                new DataSaverModeCheck(), new MobileDataCheck(),
                new ActiveTimeCheck(), new GoogleFiCheck()));

        //add Manufacturer Checks
        genericIssues.addAll(getManufacturerIssues());

        return genericIssues;
    }

    private List<ManufacturerCheck > getManufacturerIssues()
    {
        return new ArrayList<ManufacturerCheck>(Arrays.asList(
                new AsusCheck(), new HuaweiCheck(),
                new LenovoCheck(), new NokiaCheck(),
                new OnePlusCheck(), new OtherDevicesCheck(),
                new SamsungCheck(), new SonyCheck(),
                new VivoCheck(), new XiaomiCheck()));
    }

    /**
     * Keeps only checks that are critical at launch and not RESOLVE_GONE.
     */
    public List<AutoUpdatesIssue> getCritical()
    {
        List<AutoUpdatesIssue> issueList = getAll();

        ListIterator<AutoUpdatesIssue> iter = issueList.listIterator();
        while (iter.hasNext())
        {
            AutoUpdatesIssue issue = iter.next();
            if (!issue.isAppLaunchCritical())
            {
                // Removing through the iterator lets the list shrink while it is walked without a
                // ConcurrentModificationException.
                iter.remove();
            }
            else if (issue.getResolutionState() == AutoUpdatesIssue.RESOLVE_GONE)
            {
                iter.remove();
            }
        }

        return issueList;
    }

    /**
     * Returns true when no remaining critical check is RESOLVE_REQUIRED, including when none
     * remain; RESOLVE_RECOMMENDED does not block.
     */
    public boolean areCriticalResolved()
    {
        List<AutoUpdatesIssue> issueList = getCritical();

        for (AutoUpdatesIssue issue : issueList)
            if (issue.getResolutionState() == AutoUpdatesIssue.RESOLVE_REQUIRED)
                return false;

        return true;
    }

    /**
     * Counts RESOLVE_REQUIRED across all checks, critical or not, so the count can include issues
     * that areCriticalResolved ignores.
     */
    public int getRequiredCount()
    {
        int count = 0;

        List<AutoUpdatesIssue> issueList = getAll();
        for (AutoUpdatesIssue issue : issueList)
            if (issue.getResolutionState() == AutoUpdatesIssue.RESOLVE_REQUIRED)
                count++;

        return count;
    }

    public boolean isEmpty()
    {
        return getAll().isEmpty();
    }
}
