/*
 * Reads a project's SQLite runs database over JDBC and returns one string per row, with the
 * columns joined by "|".
 */
package torrotro.run;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** Reads the runs database a run wrote: each row of a query as its columns joined with "|". */
public final class RunDb {
    private RunDb() {}

    public static Path of(Path project) {
        return project.resolve("products/internal/runs-db.db");
    }

    public static List<String> rows(Path project, String sql, Object... args) throws SQLException {
        List<String> out = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + of(project));
             var st = c.prepareStatement(sql)) {
            // JDBC parameters are 1-based, hence i + 1.
            for (int i = 0; i < args.length; i++) st.setObject(i + 1, args[i]);
            try (ResultSet rs = st.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    // A SQL NULL comes back as null and is appended as the text "null", as in
                    // "null|Setup|SUCCESS".
                    for (int i = 1; i <= n; i++) sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                    out.add(sb.toString());
                }
            }
        }
        return out;
    }
}
