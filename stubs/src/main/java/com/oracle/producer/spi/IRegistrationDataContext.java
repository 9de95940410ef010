/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

/**
 * A stored registration.
 */
public interface IRegistrationDataContext extends IRegistrationData {
    String getHandle();

    byte[] getState() throws WSRPFaultException;

    void modifyRegistration(IRegistrationData registrationData, IConfigurationContext configurationContext,
                            IRequestContext requestContext) throws WSRPFaultException;
}
