package com.hikvision.ga.common.boot.tracer.constants;

/**
 * The action field of each trace line.
 */
public enum ActionEnum {

    /** trace start, trace end */
    TS("TS"),
    TE("TE"),
    /** method invoke, method return */
    INVOKE("INVOKE"),
    RET("RET"),
    /** client send, client receive */
    CS("CS"),
    CR("CR"),
    /** server received, server send */
    SR("SR"),
    SS("SS"),
    /** marks an SR span whose request failed though nothing was thrown */
    SSERROR("SSERROR");

    private final String action;

    ActionEnum(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
