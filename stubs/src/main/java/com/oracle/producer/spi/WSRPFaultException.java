/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.io.IOException;

/**
 * A WSRP fault of the type named by {@link #faultType()}. It is an
 * IOException: the data stores catch it ahead of IOException around calls
 * that throw only IOException.
 */
public class WSRPFaultException extends IOException {
    private static final long serialVersionUID = 1L;

    private final String mFaultType;

    public WSRPFaultException(String faultType, String message, Throwable cause) {
        super(message, cause);
        mFaultType = faultType;
    }

    public String faultType() {
        return mFaultType;
    }
}
