/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.util.Map;

/**
 * The producer's configuration, handed to the data store by the producer.
 */
public interface IConfigurationContext {
    enum WsrpFault { OperationFailed, InvalidRegistration, InvalidHandle, PortletStateChangeRequired, InconsistentParameters }

    String getApplicationName();

    String getProducerName();

    Map<String, String[]> getPOPPreferenceValues(String popHandle);

    boolean isPOPHandleValid(String popHandle);

    boolean isPreferenceReadOnly(String preferenceKey, String popHandle);

    WSRPFaultException createWsrpFaultException(WsrpFault fault, String message, Throwable cause);
}
