/*
 * An autocomplete reply: a status and predictions, each holding a description and a place id.
 */
package com.uni.passageiro.models.autocompleteaddress;

import java.util.List;

public class Autocomplete {
    public String status;
    public List<Prediction> predictions;

    public static class Prediction {
        public String description;
        public String place_id;
    }
}
