package org.renterio.ecm.core.query.sql;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.RenterioException;

/**
 * Stand-in for the host's query engine: a small evaluator of
 * {@code SELECT * FROM <type or Document> [WHERE c AND c …] [ORDER BY p [DESC]]}, each condition
 * being {@code p = v}, {@code p IN (…)} or {@code p STARTSWITH '…'}. Booleans compare with 0 and 1.
 */
public class NXQLQuery {

    private static final Pattern TOKEN = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'|([(),=])|([^\\s(),=']+)");

    protected final List<String> tokens = new ArrayList<>();

    /** Whether each token was a quoted string. */
    protected final List<Boolean> quoted = new ArrayList<>();

    protected int position;

    protected String type;

    protected final List<Condition> conditions = new ArrayList<>();

    protected String orderBy;

    protected boolean descending;

    protected static class Condition {
        String property;

        String operator;

        List<String> values = new ArrayList<>();
    }

    public NXQLQuery(String query) {
        Matcher matcher = TOKEN.matcher(query);
        while (matcher.find()) {
            boolean isString = matcher.group(1) != null;
            tokens.add(isString ? matcher.group(1).replaceAll("\\\\(.)", "$1") : matcher.group().trim());
            quoted.add(isString);
        }
        expect("SELECT");
        expect("*");
        expect("FROM");
        type = next();
        if (accept("WHERE")) {
            // Conditions join only with AND. An OR, or parentheses around conditions as NXQL
            // accepts them, leave tokens unread or misparse, and the query fails.
            do {
                Condition condition = new Condition();
                condition.property = next();
                condition.operator = next().toUpperCase();
                if ("IN".equals(condition.operator)) {
                    expect("(");
                    do {
                        condition.values.add(next());
                    } while (accept(","));
                    expect(")");
                } else {
                    condition.values.add(next());
                }
                conditions.add(condition);
            } while (accept("AND"));
        }
        if (accept("ORDER")) {
            expect("BY");
            // Only one sort property is read. A second one after a comma stays unread, so the
            // query is rejected as unsupported, unlike NXQL.
            orderBy = next();
            descending = accept("DESC");
            accept("ASC");
        }
        if (position < tokens.size()) {
            throw new RenterioException("Unsupported query: " + query);
        }
    }

    protected String next() {
        if (position >= tokens.size()) {
            throw new RenterioException("Unexpected end of query");
        }
        return tokens.get(position++);
    }

    protected boolean accept(String keyword) {
        if (position < tokens.size() && !quoted.get(position) && keyword.equalsIgnoreCase(tokens.get(position))) {
            position++;
            return true;
        }
        return false;
    }

    protected void expect(String keyword) {
        if (!accept(keyword)) {
            throw new RenterioException("Expected " + keyword + " in query at " + position);
        }
    }

    /** The documents that the query selects, ordered. */
    public List<DocumentModel> filter(List<DocumentModel> docs) {
        List<DocumentModel> result = docs.stream()
                                         .filter(d -> "Document".equals(type) || type.equals(d.getType()))
                                         .filter(d -> conditions.stream().allMatch(c -> matches(d, c)))
                                         .collect(Collectors.toList());
        if (orderBy != null) {
            Comparator<DocumentModel> order = Comparator.comparing(d -> sortKey(values(d, orderBy)),
                    Comparator.nullsLast(Comparator.naturalOrder()));
            result.sort(descending ? order.reversed() : order);
        }
        return result;
    }

    protected boolean matches(DocumentModel doc, Condition condition) {
        for (String value : values(doc, condition.property)) {
            switch (condition.operator) {
            case "=":
            case "IN":
                if (condition.values.contains(value)) {
                    return true;
                }
                break;
            case "STARTSWITH":
                // a path starts with its ancestors' paths, not its own
                String prefix = condition.values.get(0);
                if ("ecm:path".equals(condition.property)
                        ? value != null && value.startsWith(prefix.endsWith("/") ? prefix : prefix + "/")
                        : value != null && value.startsWith(prefix)) {
                    return true;
                }
                break;
            default:
                // Operators NXQL has beyond =, IN and STARTSWITH, such as LIKE, throw here, but
                // only for a document that yields a value for the property.
                throw new RenterioException("Unsupported operator: " + condition.operator);
            }
        }
        return false;
    }

    protected static String sortKey(List<String> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** The values of a property on a document as text: one, or one per entry for "x:y/*\/z". */
    protected List<String> values(DocumentModel doc, String property) {
        List<String> result = new ArrayList<>();
        switch (property) {
        case "ecm:uuid":
            result.add(doc.getId());
            break;
        case "ecm:parentId":
            result.add(doc.getParentRef() == null ? null : doc.getParentRef().toString());
            break;
        case "ecm:path":
            result.add(doc.getPathAsString());
            break;
        case "ecm:currentLifeCycleState":
            result.add(doc.getCurrentLifeCycleState());
            break;
        case "ecm:isVersion":
        case "ecm:isTrashed":
            // These are fixed at "0", so every document counts as neither a version nor trashed,
            // whatever its real state.
            result.add("0");
            break;
        default:
            String[] parts = property.split("/\\*/");
            Serializable value;
            try {
                value = doc.getPropertyValue(parts[0]);
            } catch (RenterioException e) {
                // a document without that property does not match
                return result;
            }
            if (parts.length > 1) {
                ((List<Map<String, Serializable>>) value).forEach(entry -> result.add(text(entry.get(parts[1]))));
            } else {
                result.add(text(value));
            }
        }
        return result;
    }

    protected static String text(Serializable value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Calendar) {
            // fixed width, so that dates sort as text
            return String.format("%020d", ((Calendar) value).getTimeInMillis());
        }
        return value == null ? null : value.toString();
    }
}
