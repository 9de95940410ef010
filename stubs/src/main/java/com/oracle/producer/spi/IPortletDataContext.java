/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.util.Map;

/**
 * A stored portlet instance with its preferences.
 */
public interface IPortletDataContext {
    enum StateChangeFlag { readWrite, cloneBeforeWrite, readOnly }

    String getHandle();

    String getPOPHandle();

    StateChangeFlag getStateChangeFlag();

    Map<String, String[]> getPreferences();

    String[] getPreferenceResetValues(String preferenceKey);

    boolean isPreferenceReadOnly(String preferenceKey);

    void storePreferences(Map<String, String[]> preferences) throws WSRPFaultException;

    boolean isNewInstance();

    byte[] getState() throws WSRPFaultException;
}
