// Stand-in for the Taurus database plug-in: runs SQL over JDBC on MariaDB. Settings (system
// properties): db.url, db.user, db.password; the defaults match stubs/services.sh.
package com.taurus.core.plugin.database;

import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class DataBase {
    private static final DataBase INSTANCE = new DataBase();

    public static DataBase use() { return INSTANCE; }

    private Connection connect() throws SQLException {
        return DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://127.0.0.1:3306/robot_mgr"),
                System.getProperty("db.user", "robot"),
                System.getProperty("db.password", "robot"));
    }

    /** Rows as TObjects keyed by column label: numbers as ints, everything else as strings. */
    public ITArray executeQueryByTArray(String sql) throws SQLException {
        try (Connection connection = connect();
                Statement statement = connection.createStatement();
                ResultSet rows = statement.executeQuery(sql)) {
            ResultSetMetaData meta = rows.getMetaData();
            TArray result = new TArray();
            while (rows.next()) {
                TObject row = new TObject();
                for (int column = 1; column <= meta.getColumnCount(); column++) {
                    Object value = rows.getObject(column);
                    if (value instanceof Number) {
                        row.putInt(meta.getColumnLabel(column), ((Number) value).intValue());
                    } else {
                        row.putString(meta.getColumnLabel(column), value == null ? null : value.toString());
                    }
                }
                result.addTObject(row);
            }
            return result;
        }
    }

    public int executeUpdate(String sql) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            return statement.executeUpdate(sql);
        }
    }
}
