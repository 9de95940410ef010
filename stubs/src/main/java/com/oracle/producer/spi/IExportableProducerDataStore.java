/*
 * Stand-in for the Oracle WSRP producer SPI (the host program that loads the
 * producer data stores), written from how this project calls it.
 */
package com.oracle.producer.spi;

import java.util.Map;
import java.util.Set;

/**
 * The producer data store that the producer loads: registrations and portlet
 * instances, with export and import of portlets.
 */
public interface IExportableProducerDataStore {
    void init(Map<String, String[]> initParams, IConfigurationContext configurationContext) throws Exception;

    void destroy();

    IRegistrationDataContext register(IRegistrationData registrationData, IConfigurationContext configurationContext,
                                      IRequestContext requestContext) throws WSRPFaultException;

    IRegistrationDataContext getRegistrationDataContext(String registrationHandle, byte[] registrationState,
                                                        IConfigurationContext configurationContext,
                                                        IRequestContext requestContext) throws WSRPFaultException;

    void deregister(IRegistrationDataContext registrationDataContext, IConfigurationContext configurationContext,
                    IRequestContext requestContext) throws WSRPFaultException;

    Set<IPropertyDescription> getRegistrationPropertyDescriptions(IConfigurationContext configurationContext,
                                                                  IRequestContext requestContext) throws WSRPFaultException;

    IPortletDataContext createPortletInstance(String popHandle, IConfigurationContext configurationContext,
                                              IRequestContext requestContext) throws WSRPFaultException;

    IPortletDataContext getPortletInstance(String portletHandle, byte[] portletState,
                                           IPortletDataContext.StateChangeFlag stateChangeFlag,
                                           IConfigurationContext configurationContext,
                                           IRequestContext requestContext) throws WSRPFaultException;

    void deletePortletInstance(String portletHandle, IConfigurationContext configurationContext,
                               IRequestContext requestContext) throws WSRPFaultException;

    byte[] getExtraExportData(IPortletDataContext portletDataContext) throws WSRPFaultException;

    IPortletDataContext importPortletInstance(byte[] importContext, String portletImportId, byte[] exportData,
                                              IConfigurationContext configurationContext,
                                              IRequestContext requestContext) throws WSRPFaultException;

    IPortletDataContext importPortletInstance(String popHandle, Map<String, String[]> preferences, byte[] extraData,
                                              IConfigurationContext configurationContext,
                                              IRequestContext requestContext) throws WSRPFaultException;

    boolean isImportRecognized(byte[] importContext);
}
