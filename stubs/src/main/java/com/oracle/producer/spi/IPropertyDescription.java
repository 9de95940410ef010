/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import javax.xml.namespace.QName;

/**
 * The description of a registration property that the producer offers.
 */
public interface IPropertyDescription {
    QName getName();

    ILocalizedString getLabel();

    ILocalizedString getHint();

    ILocalizedString getDescription();

    Class<?> getJavaType();

    QName getXmlType();

    boolean isModifiable();

    boolean isRequired();
}
