/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * A consumer's registration data.
 */
public interface IRegistrationData {
    Map<QName, Object> getRegistrationPropertyValues();

    String getConsumerName();

    String getConsumerAgent();

    boolean methodGetSupported();

    Set<String> getConsumerModes();

    Set<String> getConsumerWindowStates();

    Set<String> getConsumerUserScopes();

    Set<QName> getConsumerSupportedExtensions();
}
