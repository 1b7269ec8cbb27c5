/*
 * Runs the persistence module by hand: load, then init, and destroy in a finally block. Between
 * init and destroy it uses PersistenceManager for one session on two tables. The session creates
 * the tables with an index, inserts rows, stores a row, updates one column, runs an ordered and
 * filtered query, counts rows, takes a maximum, deletes rows and drops the tables. Most steps
 * print their result, so each can be checked against the inserted data.
 */
package com.ixretia.examples;

import com.ixretia.persistence.PersistenceManager;
import com.ixretia.persistence.ResultSetIterator;
import com.ixretia.persistence.query.DeleteQuery;
import com.ixretia.persistence.query.OrderBy;
import com.ixretia.persistence.query.PersistentClass;
import com.ixretia.persistence.query.PersistentField;
import com.ixretia.persistence.query.PersistentFieldCollection;
import com.ixretia.persistence.query.PersistentFieldFilterImpl;
import com.ixretia.persistence.query.Query;
import com.ixretia.persistence.waspmodule.DbPersistenceWaspModule;

/**
 * Does what the server does with DbPersistenceWaspModule (load, init, destroy)
 * and uses PersistenceManager in between as a caller would.
 * Usage: PersistenceExample [conf directory]; the directory may also be given
 * by the system property wasp.db.config.dir.
 */
public class PersistenceExample {

    /** A department; the primary key field ends with PK. */
    public static class Department {
        public long deptPK;
        public String title;
    }

    /** An employee of a department; departmentFK references Department. */
    public static class Employee {
        public long empPK;
        public String fullName;
        public int salary;
        public long departmentFK;

        public String toString() {
            return "Employee " + empPK + " " + fullName + " salary " + salary + " department " + departmentFK;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // The property is set before load so the module finds the configuration directory.
            System.setProperty("wasp.db.config.dir", args[0]);
        }
        DbPersistenceWaspModule module = new DbPersistenceWaspModule();
        // Init must follow load before PersistenceManager is used; destroy runs even if run
        // throws.
        module.load(null);
        module.init();
        try {
            run();
        } finally {
            module.destroy();
        }
    }

    private static void run() throws Exception {
        PersistenceManager pm = PersistenceManager.getInstance();
        Class[] classes = {Department.class, Employee.class};
        PersistentClass employees = PersistentClass.getInstance(Employee.class);
        PersistentField salary = employees.field("salary");
        PersistentField fullName = employees.field("fullName");

        // The second argument asks for an index on Employee.fullName.
        pm.createTables(classes, new PersistentFieldCollection[] {
            new PersistentFieldCollection(Employee.class, new String[] {"fullName"})});
        System.out.println("created tables Department and Employee with an index on fullName");

        Department dept = new Department();
        dept.deptPK = 1;
        dept.title = "Research";
        pm.insert(dept);
        String[] names = {"Ann", "Bob", "Cecil", "Dora"};
        for (int i = 0; i < names.length; i++) {
            Employee e = new Employee();
            e.empPK = i + 1;
            e.fullName = names[i];
            // Ann, Bob, Cecil and Dora get keys 1 to 4 and salaries 1000, 2000, 3000 and 4000, all
            // in department 1.
            e.salary = 1000 * (i + 1);
            e.departmentFK = 1;
            pm.insert(e);
        }
        System.out.println("inserted 1 department and " + names.length + " employees");

        dept.title = "Research and Development";
        // Insert has already added the row, so store writes the changed title to that existing
        // department.
        pm.store(dept);
        System.out.println("stored department: " + dept.title);

        Employee raise = new Employee();
        raise.empPK = 2;
        raise.fullName = "not written";
        raise.salary = 2500;
        // The positive filter lets only salary be written, so Bob (key 2) gets 2500 and keeps his
        // name; "not written" never reaches the table.
        int updated = pm.update(raise, PersistentFieldFilterImpl.getPositiveFilter(Employee.class, new String[] {"salary"}));
        System.out.println("updated salary only, rows: " + updated);

        OrderBy order = new OrderBy();
        order.addDesc(salary);
        // The rows with salary > 1500 and name not Dora are Cecil (3000) and Bob (2500), listed in
        // that order because salary is sorted descending.
        Query query = new Query(salary.greaterThan(1500).and(fullName.notEqual("Dora")), Employee.class, order, 2);
        try {
            ResultSetIterator it = query.execute();
            while (it.hasNext()) {
                System.out.println("query: " + it.next());
            }
        } finally {
            // Close runs in finally, so the query is released even if iteration fails.
            query.close();
        }

        // Bob, Cecil and Dora have salaries above 1500, so the count is 3.
        System.out.println("countRows salary > 1500: " + new Query(salary.greaterThan(1500), Employee.class).countRows());
        System.out.println("max salary: " + salary.max().execute());

        // Only Ann (1000) is below 2000, so one row is deleted and the count that follows is 3.
        int deleted = new DeleteQuery(salary.lessThan(2000)).execute();
        System.out.println("deleted rows with salary < 2000: " + deleted);
        System.out.println("countRows after delete: " + new Query(Employee.class).countRows());

        pm.dropTables(classes);
        System.out.println("dropped tables");
    }
}
