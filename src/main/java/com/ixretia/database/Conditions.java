package com.ixretia.database;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * <p>Use this class to make from your conditions one independent unit that can
 * be added into SQL queries. The units can logically <code>and</code> or
 * <code>or</code>. The difference between this class and HashMap keeping the
 * structure is twoway. Searches on structure made of simple strings don't support
 * indexing, the Map does. On the other hand the Map doesn't support searches over
 * joined tables with more than one conditions on the one column of the joined table.</p>
 *
 * <p>This class also contains method that produces code directly readable by dbAP layer. See
 * {@link #toString()}.</p>
 *
 */

public class Conditions {
    /**
     * Conjunction of the units returned by the method {@link #getAndedConditions}.
     */
    public static final int AND_CONJUNCTION = 1;
    /**
     * Conjunction of the units returned by the method {@link #getOredConditions}.
     */
    public static final int OR_CONJUNCTION = 2;

    /**
     * String objects and units of the structure.
     */
    private ArrayList/*<Object>*/ conditionList;

    /**
     * Type of joining of the contents of the instance.
     */
    private int conjunction;

    /**
     * Private constructor called from the static methods.
     */
    private Conditions(int conjunction) {
        conditionList = new ArrayList/*<Object>*/();
        this.conjunction = conjunction;
    }

    /**
     * Use this method to obtain the instance of the unit that will
     * contain the contetnts join with "and". Return it by using its
     * constant {@link #AND_CONJUNCTION}.
     * @return New instance of the {@link com.ixretia.database.Conditions} class.
     */
    public static Conditions getAndedConditions() {
        return new Conditions(AND_CONJUNCTION);
    }

    /**
     * Use this method to obtain the instance of the unit that will
     * contain the contetnts join with "or". Return it by using its
     * constant {@link #OR_CONJUNCTION}.
     * @return New instance of the {@link com.ixretia.database.Conditions} class.
     */
    public static Conditions getOredConditions() {
        return new Conditions(OR_CONJUNCTION);
    }

    /**
     * Use this method to add simple String piece of conditions
     * into the unit. For example you can add "City like '%f%'".
     * If the parameter is null it is ignored.
     * @param condition String containing one condition that will be joined
     * with the other(s).
     */
    public void appendCondition(String condition) {
        if (condition!=null) {
            conditionList.add(condition);
        }
    }
    
    /**
     * Use this method to add another unit into the unit. Another unit
     * could be made of String or other Conditions objects.
     * This way to add support complex linear structures. If the parameter
     * is null it is ignored.
     * @param conditions {@link com.ixretia.database.Conditions} unit to add into the unit.
     */
    public void appendCondition(Conditions conditions) {
        if (conditions!=null) {
            conditionList.add(conditions);
        }
    }

    /**
     * If no conditions were added when isEmpty() returns true.
     */
    public boolean isEmpty() {
        // This is the count before flattening, so a unit holding only empty nested units is not
        // empty here, yet toString() returns null for it.
        return conditionList==null || conditionList.size()==0;
    }

    /**
     * Convert the structure to the human readable strucure like
     * "((aa AND bb) OR (cc) OR (dd)) AND ((f OR e))". Note the
     * braces. This method makes the view of the unit simpler.
     * @return The structure of the unit in human readable format, or null if empty.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        print(this,s);
        // An empty unit gives null, not an empty string.
        if (s.length()==0) return null;
        else return s.toString();
    }

    /**
     * This method helps method toString to make structure from
     * recursive units.
     * @param c
     * @param s
     */
    private static void print(Conditions c, StringBuffer s) {
        // flatten rewrites this unit's list in place, so toString() changes the structure. A
        // second call prints the same text.
        flatten(c);

        if (c.conditionList.size()==0) return;

        Iterator iter = c.conditionList.iterator();
        // First one is without "and".
        int i = 0;
        // A separator goes before every element except the first.
        while (iter.hasNext()) {
            // Join by appropriate strings.
            if (i!=0) {
                if (c.conjunction == AND_CONJUNCTION) {
                    s.append(" AND ");
                } else {
                    s.append(" OR ");
                }
            }

            Object o = iter.next();

            // Print it.
            if (o instanceof String) {
                s.append((String) o);
            } else {
                // The chain can be made of String objects as well as of
                // the recursive structures of Conditions objects.
                Conditions nested = (Conditions) o;

                // Append element and braces.
                s.append("(");
                // Nested units are always wrapped in parentheses. For example, AND[a, OR[b, c]]
                // prints as "a AND (b OR c)".
                print(nested,s);

                s.append(")");
            }

            i++;

        }
    }

    /**
     * Remove empty elements and put tree elements with the same join code down
     * to their parent element.
     * @param c
     */
    private static void flatten(Conditions c) {
        if (c.conditionList.size()==0) return;

        Object o = null;
        // Remove nested structures composed from one level.
        for (int i=0; i<c.conditionList.size();) {
            // i is not advanced after splicing, so the spliced elements are examined in turn. For
            // example, AND[a, AND[b, AND[c]]] becomes AND[a, b, c] in one pass.
            o = c.conditionList.get(i);
            if (o instanceof Conditions) {
                Conditions nested = (Conditions)o;

                // When two structures have the same join characteristics the nested on is
                // projected into the parrent but if it is made only from one there is
                // no added value of its keeping.
                if (nested.conjunction == c.conjunction || nested.conditionList.size()<=1) {
                    // Remove it.
                    c.conditionList.remove(i);
                    // A nested unit with zero or one element is spliced whatever its conjunction.
                    // OR[x] inside an AND becomes plain x, and empty nested units disappear.
                    c.conditionList.addAll(i,nested.conditionList);
                }
                else {
                    // A nested unit with the other conjunction and two or more elements is kept.
                    // It is flattened later, when print reaches it.
                    i++;
                }
            }
            else {
                i++;
            }
        }
    }
}
