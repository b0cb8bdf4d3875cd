/*
 * Wraps a list of elements with add, size and emptiness helpers.
 */
package com.renterio.aspera.connector.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultSet<E> {

    protected List<E> elements = new ArrayList<E>();

    public ResultSet() {
    }

    /**
     * Keeps the given list itself, so later adds also show up in the caller's list.
     */
    public ResultSet(List<E> elements) {
        this.elements = elements;
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the array, so add and addAll on such an
     * instance throw UnsupportedOperationException.
     */
    public ResultSet(E elements[]) {
        this.elements = Arrays.asList(elements);
    }

    public List<E> getElements() {
        return elements;
    }

    public int size() {
        return elements.size();
    }

    public boolean isNotEmpty() {
        return !isEmpty();
    }

    public void add(E e) {
        elements.add(e);
    }

    public void addAll(E e[]) {
        elements.addAll(Arrays.asList(e));
    }

    public void addAll(List<E> elements) {
        this.elements.addAll(elements);
    }

    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
