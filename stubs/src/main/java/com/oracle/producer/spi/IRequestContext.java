/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import javax.servlet.http.HttpServletRequest;

/**
 * The current request, handed to the data store by the producer.
 */
public interface IRequestContext {
    IRegistrationDataContext getRegistrationDataContext();

    HttpServletRequest getHttpServletRequest();
}
