package org.renterio.ecm.platform.query.nxql;

import java.util.Collection;
import java.util.stream.Collectors;

import org.renterio.ecm.core.api.DocumentModel;
import org.renterio.ecm.core.api.SortInfo;
import org.renterio.ecm.core.query.sql.NXQL;

/**
 * Stand-in for the host's query builder: fills each "?" of a pattern in order.
 */
public class NXQLQueryBuilder {

    private NXQLQueryBuilder() {
    }

    /**
     * Each "?" takes the next parameter: quoted or not, escaped or not, a collection as "(…)"; the
     * sort infos add an ORDER BY.
     */
    public static String getQuery(String pattern, Object[] params, boolean quoteParameters, boolean escape,
            DocumentModel searchDocumentModel, SortInfo... sortInfos) {
        StringBuilder query = new StringBuilder();
        int param = 0;
        for (char c : pattern.toCharArray()) {
            if (c == '?' && params != null && param < params.length) {
                query.append(format(params[param++], quoteParameters, escape));
            } else {
                query.append(c);
            }
        }
        if (sortInfos != null && sortInfos.length > 0) {
            query.append(" ORDER BY ")
                 .append(java.util.Arrays.stream(sortInfos)
                                         .map(s -> s.getSortColumn() + (s.getSortAscending() ? "" : " DESC"))
                                         .collect(Collectors.joining(", ")));
        }
        return query.toString();
    }

    protected static String format(Object value, boolean quote, boolean escape) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream()
                                          .map(v -> format(v, quote, escape))
                                          .collect(Collectors.joining(", ", "(", ")"));
        }
        String text = String.valueOf(value);
        if (escape) {
            text = NXQL.escapeStringInner(text);
        }
        return quote && !(value instanceof Number) ? "'" + text + "'" : text;
    }
}
