/*
 * Collects sort keys, each a field with an ascending or descending direction, in the order they
 * are added, and renders them as a comma-separated SQL ordering list. Two parallel lists hold the
 * fields and their directions, and a set rejects any field added a second time in either
 * direction. An empty instance renders as the literal 1 rather than an empty string.
 */
package com.ixretia.persistence.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Order by expression for a <code>Query</code>.
 *
 */
public final class OrderBy {

    /**
     * Typesafe-enum style holder with exactly two shared instances; toString yields the SQL
     * keyword, which toSql appends directly.
     */
    private static class OrderDirection {
        public static OrderDirection ASC = new OrderDirection("ASC");
        public static OrderDirection DESC = new OrderDirection("DESC");

        private String direction;

        private OrderDirection(String direction) {
            this.direction = direction;
        }

        public String toString() {
            return direction;
        }
    }

    /**
     * fields and orders are parallel: index i in both describes one sort key, and both add methods
     * append to each list so their lengths stay equal.
     */
    private List fields = new ArrayList();
    private List orders = new ArrayList();
    /**
     * Used only to detect duplicates; membership follows PersistentField.equals, so it compares
     * the underlying reflected field.
     */
    private Set fieldSet = new HashSet();

    public void addAsc(PersistentField field) {
        checkField(field);

        fields.add(field);
        orders.add(OrderDirection.ASC);
    }

    public void addDesc(PersistentField field) {
        checkField(field);

        fields.add(field);
        orders.add(OrderDirection.DESC);
    }

    /**
     * Throws on null or on a duplicate; otherwise records the field in the set, so the caller must
     * then append to both lists.
     */
    private void checkField(PersistentField field) {
        if (field == null) {
            throw new NullPointerException("Param 'field' must not be null");
        }
        if (fieldSet.contains(field)) {
            throw new IllegalArgumentException("Field " + field + " already in OrderBy");
        } else {
            fieldSet.add(field);
        }
    }

    /**
     * Example: addAsc(name) then addDesc(age) gives "name ASC, age DESC"; the separator is written
     * before every key except the first.
     */
    String toSql() {
        StringBuffer sb = new StringBuffer();
        int limit = fields.size();
        for (int i = 0; i < limit; i++) {
            PersistentField cpf = (PersistentField) fields.get(i);
            OrderDirection cod = (OrderDirection) orders.get(i);

            if (i != 0) {
                sb.append(", ");
            }
            sb.append(cpf.name());
            sb.append(' ');
            sb.append(cod);
        }

        if (sb.length() == 0) {
            return "1";
        } else {
            return sb.toString();
        }
    }

    public String toString() {
        return toSql();
    }
}
