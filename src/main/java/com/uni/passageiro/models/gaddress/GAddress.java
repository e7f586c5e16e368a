/*
 * An address lookup reply. isResultAvailable is true only for status "OK" with at least one
 * result, so getResults().get(0) is then valid.
 */
package com.uni.passageiro.models.gaddress;

import java.util.List;

public class GAddress {
    private String status;
    private List<Result> results;

    public boolean isResultAvailable() {
        return "OK".equals(status) && results != null && !results.isEmpty();
    }

    public List<Result> getResults() {
        return results;
    }
}
