package com.uni.passageiro.models;

import java.util.List;

/**
 * The Distance Matrix reply: one row per origin, one element per destination.
 */
public class DistanceMatrix {
    /**
     * One row per origin, each holding one element per destination.
     */
    public String status;
    public List<Row> rows;

    public static class Row {
        public List<Element> elements;
    }

    public static class Element {
        public String status;
        public TextValue distance;
        public TextValue duration;
    }

    public static class TextValue {
        public String text;
        /**
         * value is metres for distance and seconds for duration; text is the readable form.
         */
        public long value;
    }
}
