/*
 * Keeps process-wide mutable state in public static fields: a pending sync counter with a lock
 * object, maps keyed by Long id for departments and for selected contacts, groups and members, and
 * a selected count.
 */
package com.melbevex.ipioffice.constant;

import com.melbevex.ipioffice.model.Department;
import com.melbevex.ipioffice.model.SelectedContact;

import java.util.HashMap;
import java.util.Map;

public class GlobalState {
    public static int pendingSyncRequests = 0;

    /**
     * The lock guards the counter only if every reader and writer synchronizes on it; the HashMaps
     * themselves are not synchronized.
     */
    public static Object pendingSyncLock = new Object();
    
	public static Map<Long, Department> departments = new HashMap<Long, Department>();
	public static Map<Long, SelectedContact> selectedContacts = new HashMap<Long, SelectedContact>();
	public static Map<Long, SelectedContact> selectedGroups = new HashMap<Long, SelectedContact>();
	public static Map<Long, SelectedContact> selectedMembers = new HashMap<Long, SelectedContact>();
	public static int selectedCount = 0;
}
