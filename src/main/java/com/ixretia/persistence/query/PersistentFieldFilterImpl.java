/*
 * Builds the filters that decide which persistent fields a query reads. A positive filter keeps
 * only the fields in a PersistentFieldCollection, and a negative filter keeps only those not in
 * it. Both pass every check straight to the collection's contains overloads, and two shared
 * constants accept or decline every field.
 */
package com.ixretia.persistence.query;

import java.lang.reflect.Field;

/**
* Interface imlementation
* 
*
*/
public final class PersistentFieldFilterImpl {
	
	/**
	 * Only the static factories and constants are meant to be used, so no instance is ever made.
	 */
	private PersistentFieldFilterImpl() {}
	
	/**
	 * Positive filter is a constructor creating filter where filtered
	 * fields will be returned as true
	 */
	public static PersistentFieldFilter getPositiveFilter(PersistentFieldCollection pfs) {
		return new PositiveFilter(pfs);
	}
	
	/**
	 * Helper method for putting positive filter together
	 */	
	public static PersistentFieldFilter getPositiveFilter(Class clazz, String[] fieldNames) {
		// The names are resolved against clazz once, when the filter is built, not on each check.
		return getPositiveFilter(new PersistentFieldCollection(clazz, fieldNames));
	}
	
	
	private static class PositiveFilter implements PersistentFieldFilter {

		PositiveFilter(PersistentFieldCollection pfs) {
			this.pfs = pfs;
		}
		/**
		 * The collection is held by reference, so fields added to it later change what this filter
		 * keeps.
		 */
		private PersistentFieldCollection pfs;
		public boolean checkField(PersistentField persField) {
			return pfs.contains(persField);
		}

		public boolean checkField(Field field) {
			return pfs.contains(field);
		}

		public boolean checkField(Class clazz, String memberName) {
			// The collection looks this up with Class.getField, which finds only public fields, so
			// an unknown or non-public name throws IllegalArgumentException instead of returning
			// false.
			return pfs.contains(clazz, memberName);
		}
	}
	
	/**
	 * Constructor creating filter where filtered fields will be returned as false
	 */
	public static PersistentFieldFilter getNegativeFilter(PersistentFieldCollection pfs) {
		return new NegativeFilter(pfs);	
	}
	
	/**
	 * Helper method for putting negative filter together
	 */		
	public static PersistentFieldFilter getNegativeFilter(Class clazz, String[] fieldNames) {
		return getNegativeFilter(new PersistentFieldCollection(clazz, fieldNames)); 
	}

	private static class NegativeFilter implements PersistentFieldFilter {
		NegativeFilter(PersistentFieldCollection pfs) {
			this.pfs = pfs;
		}
		private PersistentFieldCollection pfs;
		public boolean checkField(PersistentField persField) {
			return !pfs.contains(persField);
		}

		public boolean checkField(Field field) {
			return !pfs.contains(field);
		}

		public boolean checkField(Class clazz, String memberName) {
			// An unknown name throws here too, so it is not quietly kept as "not in the
			// collection".
			return !pfs.contains(clazz, memberName);
		}
	}
	
	/**
	 * It holds no state, so one shared instance serves every caller; Query treats a null filter
	 * the same way.
	 */
	public static final PersistentFieldFilter ACCEPT_ALL = new AcceptAllFilter();
	
	private static class AcceptAllFilter implements PersistentFieldFilter {
		public boolean checkField(PersistentField persField) {
			return true;
		}

		public boolean checkField(Field field) {
			return true;
		}

		public boolean checkField(Class clazz, String memberName) {
			return true;
		}
	}
	
	/**
	 * In Query.toSql this drops every column, so the SELECT is left empty and toSql throws
	 * IllegalStateException.
	 */
	public static final PersistentFieldFilter DECLINE_ALL = new DeclineAllFilter();
	
	private static class DeclineAllFilter implements PersistentFieldFilter {
		public boolean checkField(PersistentField persField) {
			return false;
		}

		public boolean checkField(Field field) {
			return false;
		}

		public boolean checkField(Class clazz, String memberName) {
			return false;
		}
	}

}
