package com.ixretia.database.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Pseudo map for ThreadLocal. Can act as stack of maps (levels) or simple map being set 
 * per thread. Levels are managed by enter & leave methods. Values are searched from top 
 * most level to lowest (and first matched is returned).<p>
 * Map can be exported and imported in another thread.
 *
 * @see     ThreadLocal
 */
public class FramedThreadLocalMap {
  
	/**
	 * Holds, per thread, a List of HashMap levels; the last element is the top level.
	 */
	static ThreadLocal threadLocal = new ThreadLocal();

	public static Object get(String key) {
		List variables = export();

		// Uses containsKey, so a key mapped to null on a higher level hides a lower value and get
		// returns null.
		for (int i = variables.size()-1;i >= 0;i--) {
			Map vars = (Map)variables.get(i);
			if (vars.containsKey(key)) {
				return vars.get(key);
			}
		}

		return null;
	}
	
	public static void set(String key,Object value) {
		List variables = export();

		// Writes go only to the top level; lower levels keep their values, now shadowed.
		Map vars = (Map)variables.get(variables.size()-1);
		vars.put(key,value);
	}


	public static boolean contains(String key) {
		List variables = export();

		for (int i = variables.size()-1;i >= 0;i--) {
			Map vars = (Map)variables.get(i);
			if (vars.containsKey(key)) {
				return true;
			}
		}

		return false;
	}


	public static void enter() {
		List variables = export();

		variables.add(new HashMap());
	}

	public static void leave() {
		List variables = export();

		// enter and leave must pair. Leaving with no levels left throws IndexOutOfBoundsException,
		// and so does set after the last level is gone.
		variables.remove(variables.size()-1);
	}

	public static void init() {
		init(null);
	}

	/**
	 * An exported list is stored by reference, and enter pushes a new level onto it. With null,
	 * export first creates a list with one level, so init() ends with two empty levels.
	 */
	public static void init(List list) {
		threadLocal.set(list);
		enter();
	}

	public static List export() {
		// The list and its first level are created on first use, so get and set work without init.
		List list = (List)threadLocal.get();
		if (list == null) {
			list = new ArrayList();
			threadLocal.set(list);
			enter();
		}
		return list;
	}

	public static String debugPrint() {
		StringBuffer sb = new StringBuffer();
		List variables = export();

		sb.append("========== FramedThreadLocalMap ===========\n");

		for (int i = variables.size()-1;i >= 0;i--) {

			sb.append("Level "+i+"\n");

			Map vars = (Map)variables.get(i);
			for (Iterator iter = vars.keySet().iterator(); iter.hasNext();) {
				String key = (String)iter.next();
				sb.append("  "+key+" = "+vars.get(key)+"\n");
			}

		}

		sb.append("==================================\n");
		return sb.toString();
	}

}
