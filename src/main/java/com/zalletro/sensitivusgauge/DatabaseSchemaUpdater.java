/*
 * Brings an existing SQLite database in line with a schema whose entries look like
 * "table;col-TYPE-nullFlag-keyFlag[-default],...", where 'N' in the third field means NOT NULL and
 * 'K' in the fourth means PRIMARY KEY. setDatabase and setSchema must be called before any other
 * method, since each of them iterates the schema and queries the database. createMissingTables
 * issues CREATE TABLE for absent tables, addMissingColumns adds absent columns with ALTER TABLE,
 * and migrateColumns rebuilds a table whose column type, nullability, key or default differs from
 * the schema. Each of these appends a human-readable line per change to the shared changes list.
 */
package com.zalletro.sensitivusgauge;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class DatabaseSchemaUpdater {

    /**
     * This class only appends to it, so it gathers the changes of every call made on this
     * instance.
     */
    private List<String> changes =
        new LinkedList<>();
    private String[] schema;
    private SQLiteDatabase database;

    /**
     * Builds a plain definition with no fallback default; createMissingTables uses it for CREATE
     * TABLE.
     */
    private String columnDefinition(String column) {
        return columnDefinitionFromSpec(column, false);
    }

    /**
     * Same as columnDefinition, but for a spec already split on '-', as migrateColumns keeps them
     * in its map.
     */
    private String columnDefinitionFromParts(String[] parts) {
        return buildColumnDefinition(parts, false);
    }

    public void migrateColumns() {
        for (String schemaItem : schema) {
            String[] subColumns = schemaItem.split(";");
            LinkedHashMap<String, String[]> differences =
                new LinkedHashMap<>();
            boolean changed = false;
            try (Cursor cursor = database.rawQuery(
                    "PRAGMA table_info(" + subColumns[0] + ");", null)
                ) {
                // No rows means the table does not exist, which leaves differences empty and
                // changed false, so nothing is rebuilt.
                if (cursor.moveToFirst()) {
                    String[] columns = subColumns[1].split(",");
                    for (String column : columns) {
                        // Specs split on '-', so names, types and defaults can't contain a hyphen;
                        // for example "speed-int-n-v-0" gives {speed, int, n, v, 0}.
                        String[] parts = column.split("-");
                        differences.put(parts[0], parts);
                    }

                    int nameColumnIndex = cursor.getColumnIndex("name");
                    int typeColumnIndex = cursor.getColumnIndex("type");
                    int notnullIndex = cursor.getColumnIndex("notnull");
                    int defaultIndex = cursor.getColumnIndex("dflt_value");
                    int pkIndex = cursor.getColumnIndex("pk");
                    do {
                        String name = cursor.getString(nameColumnIndex);
                        String type = cursor.getString(typeColumnIndex);
                        // Composing Pragma data
                        boolean notNull = (0 != cursor.getInt(notnullIndex));
                        String defaultValue = cursor.getString(defaultIndex);
                        // SQLite reports a string default as written, in quotes; the schema and
                        // buildColumnDefinition hold it without them.
                        if (defaultValue != null && "string".equals(type.toLowerCase()) &&
                            defaultValue.length() > 1 && defaultValue.startsWith("'") &&
                            defaultValue.endsWith("'")) {
                            defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
                        }
                        // The pk column is nonzero for every column of the key, so each column of
                        // a composite key counts as a primary key here.
                        boolean isPrimaryKey = (0 != cursor.getInt(pkIndex));

                        if (differences.containsKey(name)) {
                            // Comparing sets for changes
                            String[] finalsColumn = differences.get(name);

                            // The type comparison ignores case, since SQLite reports a standard type
                            // such as "int" in capitals ("INT").
                            if (!type.equalsIgnoreCase(finalsColumn[1])) {
                                changed = true;
                                changes.add(
                                    String.format(
                                        "Change type for %s in %s. Is %s should be %s",
                                        name, subColumns[0], type, finalsColumn[1]));
                            }
                            // An 'N' first character in the spec means NOT NULL; any other
                            // character means nullable.
                            if (notNull != (finalsColumn[2].charAt(0) == 'N')) {
                                changed = true;
                                changes.add(
                                    String.format("Make %s in %s %s", name,
                                                  subColumns[0], (notNull ? "NOT NULL" : "NULLABLE")));
                            }
                            // 'K' marks a primary key; rebuilt unknown columns use 'v' for a
                            // non-key column.
                            if (isPrimaryKey != (finalsColumn[3].charAt(0) == 'K')) {
                                changed = true;
                                changes.add(
                                    String.format("Make %s in %s %s", name,
                                                  subColumns[0],
                                                  (isPrimaryKey ? "not primary key" : "primary key")));
                            }
                            // There are three cases: both defaults set but unequal, a default only
                            // in the database (removal), or a default only in the spec (addition).
                            // Each of them marks the table for a rebuild.
                            if (defaultValue != null) {
                                if (finalsColumn.length > 4 && finalsColumn[4] != null) {
                                    if (!defaultValue.equals(finalsColumn[4])) {
                                        changed = true;
                                        changes.add(
                                            String.format(
                                                "Change default value for %s in " +
                                                    "%s from %s to %s", name,
                                                subColumns[0],
                                                finalsColumn[4],
                                                defaultValue));
                                    }
                                } else {
                                    changed = true;
                                    changes.add(
                                        String.format("Remove default value for " +
                                                          "%s in %s", name,
                                                      subColumns[0]));
                                }
                            } else if (finalsColumn.length > 4 &&
                                finalsColumn[4] != null) {
                                changed = true;
                                changes.add(
                                    String.format("Add default value for " +
                                                      "%s in %s", name,
                                                  subColumns[0]));
                            }
                        } else {
                            // new field unknown to Finals
                            changes.add("Migrating unknown column: " + name);
                            // Flags are rebuilt in the schema's own letters ('N'/'n', 'K'/'v'), so
                            // buildColumnDefinition recreates the column as it stands. The default
                            // slot exists only when the database reports one. This entry doesn't
                            // set changed, so it only matters if another column triggers the
                            // rebuild.
                            String[] parts;
                            if (defaultValue != null) {
                                parts = new String[5];
                                parts[4] = defaultValue;
                            } else {
                                parts = new String[4];
                            }
                            parts[0] = name;
                            parts[1] = type;
                            parts[2] = "" + (notNull ? 'N' : 'n');
                            parts[3] = "" + (isPrimaryKey ? 'K' : 'v');
                            differences.put(name, parts);
                            // Add unknown column to our table
                        }
                    } while(cursor.moveToNext());
                }
            }
            // If any statement throws, endTransaction runs without setTransactionSuccessful, so
            // SQLite rolls back every step, including the rename.
            if (changed) {
                database.beginTransaction();
                try {
                    // Step 1: Rename table to tmp_table
                    database.execSQL("ALTER TABLE " + subColumns[0] +
                                         " RENAME TO tmp_table");
                    StringBuilder sqlBuilder = new StringBuilder();
                    // Step 2: Create new table with Finals schema
                    sqlBuilder.append("CREATE TABLE ").append(subColumns[0]).append(" ");
                    // The first column gets '(' and later ones ','; for example, two specs give
                    // "CREATE TABLE t (a INTEGER NOT NULL PRIMARY KEY,b string)".
                    char seperator = '(';
                    for (String[] column : differences.values()) {
                        sqlBuilder.append(seperator)
                            .append(columnDefinitionFromParts(column));
                        seperator = ',';
                    }
                    sqlBuilder.append(")");
                    database.execSQL(sqlBuilder.toString());
                    // Clears the builder so it can be reused for the INSERT statement.
                    sqlBuilder.setLength(0);
                    // Step 3: Get list of columns
                    seperator = ' ';
                    StringBuilder columns = new StringBuilder();
                    // The same name list is used on both sides of INSERT ... SELECT, so values
                    // line up by position. Every name must exist in tmp_table, so a schema column
                    // absent from the old table has to be added first, as addMissingColumns does.
                    for (String column : differences.keySet()) {
                        columns.append(seperator).append(column);
                        seperator = ',';
                    }
                    // Step 4: Move data to new table
                    sqlBuilder.append("INSERT INTO ").append(subColumns[0])
                        .append(" (").append(columns.toString())
                        .append(") SELECT ")
                        .append(columns.toString())
                        .append(" FROM tmp_table");
                    database.execSQL(sqlBuilder.toString());
                    // Step 5: Drop temp table
                    database.execSQL("DROP TABLE tmp_table");
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }
        }
    }

    /**
     * Returns the list itself, not a copy, so later calls keep adding to what a caller holds.
     */
    public List<String> getChanges() {
        return changes;
    }

    /**
     * Splits one spec string and builds its SQL definition; useDefault adds a fallback default for
     * NOT NULL columns.
     */
    private String columnDefinitionFromSpec(
            String column, boolean useDefault) {
        String[] parts = column.split("-");
        return buildColumnDefinition(parts, useDefault);
    }

    /**
     * Lists the existing tables from sqlite_master, leaving out android_metadata and
     * sqlite_sequence. It then creates each schema table that is not in that list, with all its
     * columns. Tables that already exist are not altered here.
     */
    public void createMissingTables() {
        List<String> tables = new LinkedList<>();
        try (Cursor cursor =
                 database.rawQuery(
                     "SELECT name FROM sqlite_master WHERE type='table'",
                     null)) {
            int nameIndex = cursor.getColumnIndex("name");
            if (cursor.moveToFirst()) {
                while(!cursor.isAfterLast()) {
                    String name = cursor.getString(nameIndex);
                    if (name != null) {
                        if (!name.equals("android_metadata") &&
                            !name.equals("sqlite_sequence")) {
                            // Column 0 is the only column selected, the same one that nameIndex
                            // points to.
                            tables.add(cursor.getString(0));
                        }
                        cursor.moveToNext();
                    }
                }
            }
        }
        for (String table : schema) {
            String[] subTables = table.split(";");
            if (!tables.contains(subTables[0])) {
                StringBuilder tableStatement =
                    new StringBuilder("CREATE TABLE ");
                tableStatement.append(subTables[0]).append(' ');
                String[] columns = subTables[1].split(",");
                char defSeperator = '(';
                for (String column : columns) {
                    // Each definition is preceded by '(' or ',' and a space, giving for example
                    // "CREATE TABLE t ( a int, b string)".
                    tableStatement.append(defSeperator).append(' ')
                        .append(columnDefinition(column));
                    defSeperator = ',';
                }

                tableStatement.append(')');
                database.execSQL(tableStatement.toString());
                changes.add("Added table " + subTables[0]);
            }
        }
    }

    /**
     * Produces "name type [NOT NULL] [PRIMARY KEY] [DEFAULT v]". A non-empty fifth field becomes
     * the default, quoted when the type is "string" in any case; for example, {mode, STRING, N, v,
     * auto} gives "mode STRING NOT NULL DEFAULT 'auto'". Without one, useDefault on a NOT NULL
     * column adds DEFAULT '' for strings and DEFAULT 0 for every other type.
     */
    private String buildColumnDefinition(
            String[] column, boolean useDefault) {
        StringBuilder columnStatement = new StringBuilder();
        columnStatement.append(column[0]).append(' ').append(column[1]);
        if (column[2].charAt(0) == 'N') {
            columnStatement.append(" NOT NULL");
        }
        if (column[3].charAt(0) == 'K') {
            columnStatement.append(" PRIMARY KEY");
        }
        if (column.length > 4 && column[4] != null &&
            !column[4].equals("")) {
            columnStatement.append(" DEFAULT ");
            if ("string".equals(column[1].toLowerCase())) {
                columnStatement.append("'").append(column[4]).append("'");
            } else {
                columnStatement.append(column[4]);
            }
        } else if (useDefault && column[2].charAt(0) == 'N') {
            if ("string".equals(column[1].toLowerCase())) {
                columnStatement.append(" DEFAULT  ''");
            } else {
                columnStatement.append(" DEFAULT 0");
            }
        }
        return columnStatement.toString();
    }

    public void addMissingColumns() {
        for (String anUpdateSchema : schema) {
            String[] subColumns = anUpdateSchema.split(";");
            List<String> columnDefinitions = null;
            try (Cursor cursor =
                     database.rawQuery(
                         "PRAGMA table_info(" + subColumns[0] + ");", null)) {
                if (cursor.moveToFirst()) {
                    columnDefinitions = new LinkedList<>();
                    Collections.addAll(columnDefinitions,
                                       subColumns[1].split(","));
                    int nameColumnIndex = cursor.getColumnIndex("name");
                    do {
                        // Appending '-' makes the prefix match whole names only: column "id"
                        // matches "id-INTEGER-..." but not "idx-int-...".
                        String name = cursor.getString(nameColumnIndex)
                            + "-";
                        String lineToRemove = null;
                        for (String columnDefinition : columnDefinitions) {
                            if (columnDefinition.startsWith(name)) {
                                lineToRemove = columnDefinition;
                                break;
                            }
                        }
                        if (lineToRemove != null) {
                            // Removes only the first matching spec, so a second spec with the same
                            // name would still be added.
                            columnDefinitions.remove(lineToRemove);
                        }
                    } while(cursor.moveToNext());
                }
            }

            if (columnDefinitions != null) {
                for (String columnDefinition : columnDefinitions) {
                    StringBuilder sqlStatement = new StringBuilder("ALTER " +
                      "TABLE ");
                    sqlStatement.append(subColumns[0]).append(" ADD COLUMN ").append
                        (columnDefinitionFromSpec(columnDefinition, true));
                    database.execSQL(sqlStatement.toString());
                    changes.add(String.format("Added column %s to %s",
                                              columnDefinition.split("-")[0],
                                              subColumns[0]));
                }
            }
        }
    }

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setSchema(String[] schema) {
        this.schema = schema;
    }
}
