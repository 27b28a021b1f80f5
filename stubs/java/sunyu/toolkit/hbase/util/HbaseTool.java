/*
 * Stand-in for an HBase query tool that no registry serves, with no HBase behind it: it runs the
 * runners' query form over plain text tables in a folder.
 *
 * One file a table, named as in the query (e.g. "farm_can#can"), one row a line:
 * a row key, then column=value pairs, separated by blanks, e.g.
 * NJ0001_20201209080000 2601=0 2602=109.41 2603=24.33 3014=20201209080000
 */
package sunyu.toolkit.hbase.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HbaseTool {

    private static final Pattern QUERY = Pattern.compile(
            "select\\s+(.+?)\\s+from\\s+(\\S+)\\s+where\\s+(.+?)(\\s+order\\s+by\\s+rowKey\\s+(asc|desc))?(\\s+limit\\s+(\\d+))?\\s*",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CONDITION = Pattern.compile("'?(\\w+)'?\\s*=\\s*'?([^']*)'?");

    private final Path dataDir;

    public HbaseTool(String dataDir) {
        this.dataDir = Paths.get(dataDir);
    }

    /**
     * Runs "select c1,c2 from ns#table where startRowKey='a' and stopRowKey='b' and c=v
     * [order by rowKey desc] [limit n]". Ascending, the scan goes from startRowKey up to stopRowKey;
     * descending, from startRowKey down to stopRowKey; both keys included. Each result row holds the
     * asked-for columns. options: not used by this stand-in.
     */
    public List<Map<String, String>> select(String sql, Object options) {
        Matcher query = QUERY.matcher(sql.trim());
        if (!query.matches()) {
            throw new IllegalArgumentException("Unsupported query: " + sql);
        }
        Map<String, String> filters = new HashMap<>();
        for (String condition : query.group(3).split("(?i)\\s+and\\s+")) {
            Matcher m = CONDITION.matcher(condition.trim());
            if (!m.matches()) {
                throw new IllegalArgumentException("Unsupported condition: " + condition);
            }
            filters.put(m.group(1), m.group(2));
        }
        String start = filters.remove("startRowKey");
        String stop = filters.remove("stopRowKey");
        boolean desc = "desc".equalsIgnoreCase(query.group(5));
        int limit = query.group(7) == null ? Integer.MAX_VALUE : Integer.parseInt(query.group(7));

        NavigableMap<String, Map<String, String>> rows = read(query.group(2));
        rows = desc ? rows.subMap(stop, true, start, true).descendingMap() : rows.subMap(start, true, stop, true);

        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> row : rows.values()) {
            if (result.size() >= limit) {
                break;
            }
            if (filters.entrySet().stream().allMatch(f -> f.getValue().equals(row.get(f.getKey())))) {
                Map<String, String> selected = new LinkedHashMap<>();
                for (String column : query.group(1).split(",")) {
                    String name = column.trim().replace("'", "");
                    selected.put(name, row.get(name));
                }
                result.add(selected);
            }
        }
        return result;
    }

    private NavigableMap<String, Map<String, String>> read(String table) {
        TreeMap<String, Map<String, String>> rows = new TreeMap<>();
        Path file = dataDir.resolve(table);
        if (!Files.exists(file)) {
            return rows;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts[0].isEmpty()) {
                    continue;
                }
                Map<String, String> row = new HashMap<>();
                for (int i = 1; i < parts.length; i++) {
                    String[] cell = parts[i].split("=", 2);
                    row.put(cell[0], cell.length > 1 ? cell[1] : "");
                }
                rows.put(parts[0], row);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read table " + file, e);
        }
        return rows;
    }
}
