/*
 * Stand-in for the WSRP producer (the host program that loads the producer
 * data stores): the object it hands to the stores, written from how they
 * call it.
 */
package wsrp.host;

import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

/**
 * A consumer's request: the registration it is made under, if any, and the
 * HTTP request, of which only the remote host is known here.
 */
public class HostRequestContext implements IRequestContext {
    private final String mRemoteHost;
    private IRegistrationDataContext mRegistration;

    public HostRequestContext(String remoteHost, IRegistrationDataContext registration) {
        mRemoteHost = remoteHost;
        mRegistration = registration;
    }

    public IRegistrationDataContext getRegistrationDataContext() {
        return mRegistration;
    }

    public void setRegistrationDataContext(IRegistrationDataContext registration) {
        mRegistration = registration;
    }

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getRemoteHost"))
                            return mRemoteHost;
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
