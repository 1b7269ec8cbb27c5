package com.ixretia.persistence.query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The collection of PersistentFields. The iteration order is not specified, but it is
 * guaranteed that it will be same on every iteration. Allows to create a "SQL like" field list by toString().
 *
 */
public final class PersistentFieldCollection {

	/**
	 * The set answers membership and the list keeps insertion order, so iteration, toSqlList,
	 * equals and hashCode stay stable. Both must change together, which only add does.
	 */
	private Set fieldSet = new HashSet ();
	private List fieldList = new ArrayList ();

	/**
* Constructor for an empty collection
*/
	public PersistentFieldCollection () {
		// nothing needed here
	}

	/**
* Collection is created and initialized with content of the given array.
*/
	public PersistentFieldCollection (PersistentField [] pfs) {
		// A duplicate in the array is dropped, and the first occurrence keeps its position.
		addAll (Arrays.asList (pfs));
	}

	/**
* Creates collection with content given by the list of member names
* @param fieldNames
* @throws IllegalArgumentException if some field cannot be found
*/
	public PersistentFieldCollection (Class clazz, String [] fieldNames) {
		PersistentClass persCl = PersistentClass.getInstance (clazz);

		// Fields are added in the order of the names, and a repeated name is added only once.
		for (int i = 0; i < fieldNames.length; i++) {
			String cname = fieldNames [i];
			add (persCl.field (cname));
		}
	}

	public boolean contains (PersistentField pf) {
		return fieldSet.contains (pf);
	}

	public boolean contains (Field field) {
		// check is made by the PersistentField
		PersistentClass pc = PersistentClass.getInstance (field.getDeclaringClass ());
		PersistentField pf = pc.field (field.getName ());
		return contains (pf);
	}

	public boolean contains (Class clazz, String fieldName) {
		try {
			// Class.getField finds only public fields, inherited ones included. A missing field
			// throws IllegalArgumentException rather than returning false.
			return contains (clazz.getField (fieldName));
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException (fieldName + " not in " + clazz + " : " + e.getMessage ());
		}
	}

	/**
	 * An empty collection counts as coming from one class. Classes are compared by identity.
	 */
	public boolean fieldsFromOneClass () {
		Class definedIn = null;
		for (Iterator i = fieldSet.iterator (); i.hasNext ();) {
			PersistentField cpf = (PersistentField) i.next();
			Class cdic = cpf.definedIn ();
			if (definedIn != cdic) {
				if (definedIn == null)
					definedIn = cdic;
				else
					return false;
			}
		}
		return true;
	}

	public Class getClassOfFields () {
		// Returns null for an empty collection or for mixed classes; otherwise the first added
		// field gives the class.
		if (fieldsFromOneClass () && !isEmpty ())
			return ((PersistentField) fieldList.get (0)).definedIn ();
		else
			return null;
	}

	/**
* Works like Set#add (object), but if the object is not present in this
* collection, it is added into both data structures.
* @param pf field to be added
* @return true if the object is added into the collection
*/
	public boolean add (PersistentField pf) {
		// The list grows only when the set reports a new element, so the list never holds
		// duplicates.
		boolean changed = fieldSet.add (pf);
		if (changed) {
			fieldList.add (pf);
		}
		return changed;
	}

	/**
* Works like Set#addAll (Collection), but every item which was added
* to the collection is stored in both data structures.
* @param persFields collection with the PersistentFields to add
* @return true if any item was added
*/
	public boolean addAll (Collection persFields) {
		boolean change = false;
		for (Iterator i = persFields.iterator (); i.hasNext ();) {
			// Goes through add so every element reaches both structures. An element that is not a
			// PersistentField throws ClassCastException.
			if (add ((PersistentField) i.next()))
				change = true;
		}
		return change;
	}

	public int size () {
		return fieldSet.size ();
	}

	public boolean isEmpty () {
		return fieldSet.isEmpty ();
	}

	public Iterator iterator () {
		return fieldList.iterator ();
	}

	/**
* Generates a SQL like list of fields. It is always the same, since the fieldList iteration order
* is always the same.
*/
	public String toSqlList () {
		// Fields named a, b and c give "a, b, c"; an empty collection gives "".
		StringBuffer sb = new StringBuffer ();
		final int limit = fieldList.size ();
		for (int i = 0; i < limit; i++) {
			PersistentField cpf = (PersistentField) fieldList.get (i);
			if (i != 0)
				sb.append (", ");
			sb.append (cpf.name ());
		}
		return sb.toString ();
	}

	public String toString () {
		return toSqlList ();
	}
	public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PersistentFieldCollection)) return false;

        final PersistentFieldCollection persistentFieldCollection = (PersistentFieldCollection) o;

        // Equality depends on order: the same fields added in another order are not equal.
        // hashCode uses the same list, so the two stay consistent.
        if (! fieldList.equals (persistentFieldCollection.fieldList)) return false;

        return true;
    }

    public int hashCode() {
        return fieldList.hashCode ();
    }

}
