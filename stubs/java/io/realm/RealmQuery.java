package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Stand-in for Realm's RealmQuery (see RealmObject): conditions on stored field names, joined by
 * "and" unless or() stands between them, grouped by beginGroup/endGroup, then sorted ascending.
 */
public class RealmQuery<E extends RealmObject> {
    private final RealmStore store;
    private final Class<E> modelClass;
    /** Open groups, innermost last; a group is a list of "or" terms, each a list of "and" conditions. */
    private final Deque<List<List<Predicate<Object>>>> groups = new ArrayDeque<>();
    private Field sortField;

    RealmQuery(RealmStore store, Class<E> modelClass) {
        this.store = store;
        this.modelClass = modelClass;
        groups.push(newGroup());
    }

    private static List<List<Predicate<Object>>> newGroup() {
        List<List<Predicate<Object>>> group = new ArrayList<>();
        group.add(new ArrayList<>());
        return group;
    }

    private void addCondition(Predicate<Object> condition) {
        List<List<Predicate<Object>>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
    }

    private static boolean matches(List<List<Predicate<Object>>> group, Object object) {
        for (List<Predicate<Object>> term : group) {
            if (term.stream().allMatch(condition -> condition.test(object))) {
                return true;
            }
        }
        return false;
    }

    private Field field(String fieldName) {
        Field field = RealmStore.findField(modelClass, fieldName);
        if (field == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + RealmStore.className(modelClass));
        }
        return field;
    }

    private RealmQuery<E> equalToValue(String fieldName, Object value) {
        Field field = field(fieldName);
        // Objects.equals compares boxed types strictly, so an Integer never matches a long, short
        // or byte field here, while Realm treats every integer field as one type; nor is a field
        // of the wrong type refused, as Realm refuses it with IllegalArgumentException.
        addCondition(object -> Objects.equals(RealmStore.getField(field, object), value));
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equalToValue(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalToValue(fieldName, value);
    }

    public RealmQuery<E> beginGroup() {
        groups.push(newGroup());
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() == 1) {
            throw new IllegalStateException("endGroup() without beginGroup()");
        }
        List<List<Predicate<Object>>> group = groups.pop();
        addCondition(object -> matches(group, object));
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        sortField = field(fieldName);
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAll() {
        if (groups.size() != 1) {
            throw new IllegalStateException("beginGroup() without endGroup()");
        }
        List<E> found = new ArrayList<>();
        synchronized (store) {
            for (RealmObject object : store.objects) {
                if (modelClass.isInstance(object) && matches(groups.peek(), object)) {
                    found.add(modelClass.cast(object));
                }
            }
        }
        if (sortField != null) {
            found.sort(Comparator.comparing(object -> (Comparable) RealmStore.getField(sortField, object),
                    Comparator.nullsFirst(Comparator.naturalOrder())));
        }
        return new RealmResults<>(found);
    }

    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }
}
