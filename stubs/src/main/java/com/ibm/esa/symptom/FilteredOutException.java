/*
 * Stand-in for the agent's symptom bundle (com.ibm.esa.symptom): thrown by a
 * filter that drops a symptom.
 */
package com.ibm.esa.symptom;

public class FilteredOutException extends Exception {

    static final long serialVersionUID = 10000L;

    public FilteredOutException(String message) {
        super(message);
    }
}
