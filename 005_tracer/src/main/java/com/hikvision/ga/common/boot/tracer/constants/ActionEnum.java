/*
 * Names the phase written in each trace line. getAction returns the constant's name, so renaming a
 * constant changes the logged text.
 */
package com.hikvision.ga.common.boot.tracer.constants;

/**
 * The action field of each trace line: the constant's name.
 */
public enum ActionEnum {

    /** trace start, trace end */
    TS,
    TE,
    /** method invoke, method return */
    INVOKE,
    RET,
    /** client send, client receive */
    CS,
    CR,
    /** server received, server send */
    SR,
    SS,
    /** marks an SR span whose request failed though nothing was thrown */
    SSERROR;

    public String getAction() {
        return name();
    }
}
