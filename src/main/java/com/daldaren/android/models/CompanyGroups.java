/*
 * Keeps a local database table of groups in step with the server's group list, and clears the
 * saved group filter when the filtered group is removed. updateList merges the server list into
 * the stored records: updated and new rows are saved in one transaction, and leftover rows are
 * deleted in another. The single-record delete and the bulk delete both go through
 * resetBoardFilter, which writes -1 to the "group" preference and notifies the group filter
 * observable.
 */
package com.daldaren.android.models;

import com.orm.SugarRecord;
import com.daldaren.android.MyApplication;
import com.lordabex.libraries.ContextHelper;
import com.lordabex.models.Group;
import com.lordabex.preferencehelper.PreferenceHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CompanyGroups extends SugarRecord {

    public int group_id;
    public String name;

    public CompanyGroups() {
    }

    public CompanyGroups(int id, String name) {
        this.group_id = id;
        this.name = name;
    }

    /**
     * The server id is a string, and parseInt throws NumberFormatException if it is not a decimal
     * integer.
     */
    public CompanyGroups(Group g) {
        this.group_id = Integer.parseInt(g.id);
        this.name = g.name;
    }

    /**
     * Only the name is copied, because group_id is the key that updateList matches on.
     */
    public void updateAttributes(Group g) {
        this.name = g.name;
    }

    @Override
    public boolean delete() {
        if (PreferenceHelper.get("group", -1) == group_id) {
            resetBoardFilter();
        }
        return super.delete();
    }

    private static void deleteList(List<CompanyGroups> list) {
        SugarRecord.deleteInTx(list);
        int selectedGroup = PreferenceHelper.get("group", -1);
        if (selectedGroup == -1) {
            return;
        }

        for (CompanyGroups group : list) {
            if (group.group_id == selectedGroup) {
                resetBoardFilter();
                break;
            }
        }
    }

    private static void resetBoardFilter() {
        PreferenceHelper.put("group", -1);
        MyApplication app = (MyApplication) ContextHelper.get();
        app.getObservables().groupFilter().notify(-1);
    }

    public static void updateList(List<Group> groupList, long updated_at) {
        if (groupList == null) {
            return;
        }

        List<CompanyGroups> groups = SugarRecord.listAll(CompanyGroups.class);
        List<CompanyGroups> groupsToSave = new ArrayList<>();
        // Matching is by numeric id, and each match is removed from both lists. Afterwards
        // groupList holds only new server groups and groups holds only local rows the server no
        // longer has. Example: local ids 1,2 and server ids 2,3 update 2, create 3 and delete 1.
        // Note that the caller's list is modified.
        outerloop:
        for (Iterator<CompanyGroups> groupIter = groups.iterator(); groupIter.hasNext(); ) {
            CompanyGroups group = groupIter.next();
            for (Iterator<Group> i = groupList.iterator(); i.hasNext(); ) {
                Group serverGroup = i.next();
                if (group.group_id == Integer.parseInt(serverGroup.id)) {
                    group.updateAttributes(serverGroup);
                    groupsToSave.add(group);
                    i.remove();
                    groupIter.remove();
                    continue outerloop;
                }
            }
        }
        for (Group group : groupList) {
            groupsToSave.add(new CompanyGroups(group));
        }

        if (!groupsToSave.isEmpty()) {
            SugarRecord.saveInTx(groupsToSave);
        }

        if (!groups.isEmpty()) {
            deleteList(groups);
        }

        PreferenceHelper.put("lua_groups", updated_at);
    }
}
