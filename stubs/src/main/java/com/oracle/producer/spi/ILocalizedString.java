/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.util.Locale;
import java.util.Map;

/**
 * A string in several languages.
 */
public interface ILocalizedString {
    Map<Locale, String> getValues();
}
