// Stand-in for Cloud Firestore's Query: equality filters, ordering on several fields in both
// directions, startAt/endAt values, startAfter a snapshot and limit, run on the in-memory database.
// As in the service: ordering on a field leaves out documents without it, ties go by document id,
// a later start (or end) bound replaces an earlier one, and startAfter(null) throws.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    final String path;
    private final List<String> filterFields = new ArrayList<>();
    private final List<Object> filterValues = new ArrayList<>();
    private final List<String> orderFields = new ArrayList<>();
    private final List<Direction> orderDirections = new ArrayList<>();
    private long limit = -1;
    // a bound is either values or a snapshot whose fields give the values
    private Object[] startValues, endValues;
    private DocumentSnapshot startSnapshot;
    private boolean startInclusive;

    Query(String path) {
        this.path = path;
    }

    private Query copy() {
        Query q = new Query(path);
        q.filterFields.addAll(filterFields);
        q.filterValues.addAll(filterValues);
        q.orderFields.addAll(orderFields);
        q.orderDirections.addAll(orderDirections);
        q.limit = limit;
        q.startValues = startValues;
        q.endValues = endValues;
        q.startSnapshot = startSnapshot;
        q.startInclusive = startInclusive;
        return q;
    }

    public Query whereEqualTo(String field, Object value) {
        Query q = copy();
        q.filterFields.add(field);
        q.filterValues.add(value);
        return q;
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        Query q = copy();
        q.orderFields.add(field);
        q.orderDirections.add(direction);
        return q;
    }

    /**
     * Any value is stored; a negative limit means none and 0 gives an empty result, while the
     * service rejects a limit that is not positive.
     */
    public Query limit(long limit) {
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public Query startAt(Object... values) {
        Query q = copy();
        q.startValues = values;
        q.startSnapshot = null;
        q.startInclusive = true;
        return q;
    }

    /**
     * A snapshot of a missing document is accepted and its fields then count as null; the service
     * rejects it with IllegalArgumentException.
     */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (snapshot == null) {
            throw new NullPointerException("Provided snapshot must not be null.");
        }
        Query q = copy();
        q.startValues = null;
        q.startSnapshot = snapshot;
        q.startInclusive = false;
        return q;
    }

    public Query endAt(Object... values) {
        Query q = copy();
        q.endValues = values;
        return q;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.call(TaskExecutors.MAIN_THREAD, new Callable<QuerySnapshot>() {
            @Override
            public QuerySnapshot call() {
                return new QuerySnapshot(run());
            }
        });
    }

    private List<QueryDocumentSnapshot> run() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        Map<String, Map<String, Object>> docs = FirebaseFirestore.documents(path);
        synchronized (docs) {
            for (Map.Entry<String, Map<String, Object>> doc : docs.entrySet()) {
                if (matches(doc.getValue())) {
                    found.add(new QueryDocumentSnapshot(doc.getKey(), new HashMap<>(doc.getValue())));
                }
            }
        }
        Collections.sort(found, new Comparator<QueryDocumentSnapshot>() {
            @Override
            public int compare(QueryDocumentSnapshot a, QueryDocumentSnapshot b) {
                for (int i = 0; i < orderFields.size(); i++) {
                    int c = directed(i, compareValues(a.getData().get(orderFields.get(i)),
                            b.getData().get(orderFields.get(i))));
                    if (c != 0) {
                        return c;
                    }
                }
                return directed(orderFields.size() - 1, a.getId().compareTo(b.getId()));
            }
        });
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (QueryDocumentSnapshot doc : found) {
            if (startValues != null && compareToBound(doc, startValues, null) < 0) {
                continue;
            }
            if (startSnapshot != null && compareToBound(doc, null, startSnapshot) <= 0) {
                continue;
            }
            if (endValues != null && compareToBound(doc, endValues, null) > 0) {
                continue;
            }
            if (limit >= 0 && result.size() >= limit) {
                break;
            }
            result.add(doc);
        }
        return result;
    }

    private boolean matches(Map<String, Object> data) {
        for (int i = 0; i < filterFields.size(); i++) {
            if (!data.containsKey(filterFields.get(i))
                    || compareValues(data.get(filterFields.get(i)), filterValues.get(i)) != 0) {
                return false;
            }
        }
        for (String field : orderFields) {
            if (!data.containsKey(field)) {
                return false;
            }
        }
        return true;
    }

    /** Where the document stands against the bound: negative before it, 0 on it, positive after. */
    private int compareToBound(DocumentSnapshot doc, Object[] values, DocumentSnapshot snapshot) {
        // Values beyond the number of orderBy fields are ignored, where the service throws
        // IllegalArgumentException for too many startAt or endAt arguments.
        int count = snapshot != null ? orderFields.size() : Math.min(values.length, orderFields.size());
        for (int i = 0; i < count; i++) {
            String field = orderFields.get(i);
            Object bound = snapshot != null
                    ? (snapshot.getData() == null ? null : snapshot.getData().get(field)) : values[i];
            int c = directed(i, compareValues(doc.getData().get(field), bound));
            if (c != 0) {
                return c;
            }
        }
        if (snapshot != null) {
            return directed(orderFields.size() - 1, doc.getId().compareTo(snapshot.getId()));
        }
        return 0;
    }

    private int directed(int orderIndex, int c) {
        if (orderIndex >= 0 && orderDirections.get(orderIndex) == Direction.DESCENDING) {
            return -c;
        }
        return c;
    }

    // the service's order of types: null, booleans, numbers, dates, strings, the rest
    private static int rank(Object v) {
        if (v == null) {
            return 0;
        } else if (v instanceof Boolean) {
            return 1;
        } else if (v instanceof Number) {
            return 2;
        } else if (v instanceof Date) {
            return 3;
        } else if (v instanceof String) {
            return 4;
        }
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) {
            return Integer.compare(ra, rb);
        }
        switch (ra) {
            case 0:
                return 0;
            case 1:
                return ((Boolean) a).compareTo((Boolean) b);
            case 2:
                if ((a instanceof Long || a instanceof Integer) && (b instanceof Long || b instanceof Integer)) {
                    return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
                }
                return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            case 3:
                return ((Date) a).compareTo((Date) b);
            case 4:
                return ((String) a).compareTo((String) b);
            default:
                // Lists, maps, GeoPoints, Timestamps and other types are ordered by their toString
                // text here; the service orders them by type first and then by content.
                return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
