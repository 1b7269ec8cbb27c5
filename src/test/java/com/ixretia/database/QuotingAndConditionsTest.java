/*
 * Checks two pieces of SQL text building: the mssql Quoter turning a Java string into a quoted
 * literal, and Conditions joining condition strings and nested Conditions into one clause.
 */
package com.ixretia.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuotingAndConditionsTest {

    @Test
    public void mssqlQuoterMakesUnicodeLiterals() throws Exception {
        com.ixretia.database.mssql.Quoter quoter = new com.ixretia.database.mssql.Quoter();
        // The embedded quote is doubled and the literal gets the N prefix; null input gives null,
        // not a literal.
        assertEquals("N'O''Neil'", quoter.quote("O'Neil", true));
        assertNull(quoter.quote(null, true));
    }

    @Test
    public void conditionsAreFlattenedAndBraced() {
        Conditions and = Conditions.getAndedConditions();
        assertTrue(and.isEmpty());
        // An empty Conditions renders as null, not as an empty string.
        assertNull(and.toString());
        and.appendCondition("a = 1");
        and.appendCondition((String) null);

        Conditions innerAnd = Conditions.getAndedConditions();
        innerAnd.appendCondition("b = 2");
        innerAnd.appendCondition("c = 3");
        and.appendCondition(innerAnd);

        Conditions or = Conditions.getOredConditions();
        or.appendCondition("d = 4");
        or.appendCondition("e = 5");
        and.appendCondition(or);

        Conditions single = Conditions.getOredConditions();
        single.appendCondition("f = 6");
        and.appendCondition(single);
        and.appendCondition(Conditions.getOredConditions());

        // Traced: the null is dropped, the nested AND is flattened without braces, the two-term OR
        // is braced, the one-term OR stands bare and the empty OR adds nothing.
        assertEquals("a = 1 AND b = 2 AND c = 3 AND (d = 4 OR e = 5) AND f = 6", and.toString());
    }
}
