package com.selrovel.idl.service;

import com.selrovel.idl.FieldId;
import com.selrovel.idl.Marshal;

/**
 * The failure of an RPC: the body of a 500 answer, or built from another status and its text.
 */
public class ResultError implements Marshal {

    @FieldId(1)
    public String code;

    @FieldId(2)
    public String reason;

    public ResultError() {
    }

    public ResultError(String code, String reason) {
        this.code = code;
        this.reason = reason;
    }

    @Override
    public void decode(int fieldId, Object value) {
        switch (fieldId) {
            case 1:
                this.code = (String) value;
                break;
            case 2:
                this.reason = (String) value;
                break;
        }
    }

    @Override
    public String toString() {
        return code + " " + reason;
    }
}
