/*
 * Merges two lists of the same kind of contact detail into one list without duplicate keys. Each
 * method appends the second list to the first. It then keeps, in a HashMap, the first entry seen
 * for each non-empty key (phone number, email address, IM name or postal address) and returns the
 * map's values in a new list.
 */
package com.melbevex.ipioffice.util;

import com.melbevex.ipioffice.model.Address;
import com.melbevex.ipioffice.model.Email;
import com.melbevex.ipioffice.model.IM;
import com.melbevex.ipioffice.model.Phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 合并联系人数据
 */
public class ContactMerger {
	/**
	 * 合并手机号码
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static List<Phone> mergePhones(List<Phone> list1, List<Phone> list2) {
		Map<Object, Object> infoMap = new HashMap<Object, Object>();

		List<Phone> mergerList = null;
		// addAll changes list1 in place, so the caller's first list grows by list2. list1 must
		// accept additions, and a null list throws.
		list1.addAll(list2);

		for (Phone u : list1) {
			// The first occurrence wins. If "123" appears in both lists, the entry from list1 is
			// kept. Entries with an empty number are dropped.
			if (StringUtil.isNotEmpty(u.getNumber()) && !infoMap.containsKey(u.getNumber())) {
				infoMap.put(u.getNumber(), u);
			}
		}
		mergerList = new ArrayList<Phone>();
		// HashMap values come back in hash order, so the result does not keep the input order.
		for (Object o : infoMap.values()) {
			mergerList.add((Phone) o);
		}

		return mergerList;
	}

	/**
	 * 合并邮箱
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static List<Email> mergeEmails(List<Email> list1, List<Email> list2) {
		Map<Object, Object> infoMap = new HashMap<Object, Object>();

		List<Email> mergerList = null;
		list1.addAll(list2);

		for (Email u : list1) {
			// Same first-wins rule, keyed on the email address.
			if (StringUtil.isNotEmpty(u.getAddres()) && !infoMap.containsKey(u.getAddres())) {
				infoMap.put(u.getAddres(), u);
			}
		}
		mergerList = new ArrayList<Email>();
		for (Object o : infoMap.values()) {
			mergerList.add((Email) o);
		}

		return mergerList;
	}

	/**
	 * 合并IM
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static List<IM> mergeIms(List<IM> list1, List<IM> list2) {
		Map<Object, Object> infoMap = new HashMap<Object, Object>();

		List<IM> mergerList = null;
		list1.addAll(list2);

		for (IM u : list1) {
			// Same rule, keyed on the IM name.
			if (StringUtil.isNotEmpty(u.getName()) && !infoMap.containsKey(u.getName())) {
				infoMap.put(u.getName(), u);
			}
		}
		mergerList = new ArrayList<IM>();
		for (Object o : infoMap.values()) {
			mergerList.add((IM) o);
		}

		return mergerList;
	}

	/**
	 * 合并地址
	 * 
	 * @param list1
	 * @param list2
	 * @return
	 */
	public static List<Address> mergeAddresses(List<Address> list1, List<Address> list2) {
		Map<Object, Object> infoMap = new HashMap<Object, Object>();

		List<Address> mergerList = null;
		list1.addAll(list2);

		for (Address u : list1) {
			// Same rule, keyed on the postal address text.
			if (StringUtil.isNotEmpty(u.getAddress()) && !infoMap.containsKey(u.getAddress())) {
				infoMap.put(u.getAddress(), u);
			}
		}
		mergerList = new ArrayList<Address>();
		for (Object o : infoMap.values()) {
			mergerList.add((Address) o);
		}

		return mergerList;
	}


}
