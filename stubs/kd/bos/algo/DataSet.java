// Stand-in for the host's data set: a cursor over in-memory rows. Reading rows or counting
// consumes it; copy gives an independent data set of the rows not yet read.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSet implements AutoCloseable {

    private static final Pattern LIKE_CONDITION = Pattern.compile(
            "\\G\\s*(\\w+)\\s+like\\s+'((?:[^']|'')*)'\\s*(OR\\b|$)", Pattern.CASE_INSENSITIVE);

    private final List<Row> rows;
    private int cursor;

    DataSet(List<Row> rows) {
        this.rows = rows;
    }

    private List<Row> remaining() {
        return rows.subList(cursor, rows.size());
    }

    /**
     * The rows that meet the filter, one or more {@code field like 'pattern'} joined by OR, the
     * pattern with % for any text and _ for any one character.
     */
    public DataSet where(String filter) {
        Predicate<Row> predicate = row -> false;
        Matcher matcher = LIKE_CONDITION.matcher(filter);
        boolean complete = false;
        while (!complete && matcher.find()) {
            String field = matcher.group(1);
            Pattern like = likeToRegex(matcher.group(2).replace("''", "'"));
            predicate = predicate.or(row -> {
                String value = row.getString(field);
                return value != null && like.matcher(value).matches();
            });
            complete = matcher.group(3).isEmpty();
        }
        if (!complete) {
            throw new IllegalArgumentException("unsupported filter: " + filter);
        }
        List<Row> found = new ArrayList<>();
        remaining().stream().filter(predicate).forEach(found::add);
        return new DataSet(found);
    }

    private static Pattern likeToRegex(String like) {
        StringBuilder regex = new StringBuilder();
        for (char c : like.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(remaining()));
    }

    /**
     * The number of rows whose field is not null (of distinct values when asked); consumes the
     * data set.
     */
    public int count(String fieldName, boolean distinct) {
        Set<Object> values = new HashSet<>();
        int count = 0;
        for (Row row : remaining()) {
            Object value = row.get(fieldName);
            if (Objects.nonNull(value) && (!distinct || values.add(value))) {
                count++;
            }
        }
        cursor = rows.size();
        return count;
    }

    /**
     * At most length rows, beginning at the start-th row not yet read.
     */
    public DataSet range(int start, int length) {
        List<Row> rest = remaining();
        int from = Math.min(Math.max(start, 0), rest.size());
        int to = Math.min(from + Math.max(length, 0), rest.size());
        return new DataSet(new ArrayList<>(rest.subList(from, to)));
    }

    public boolean hasNext() {
        return cursor < rows.size();
    }

    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
