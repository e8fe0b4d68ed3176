/*
 * Base for client and server providers: shared string constants, plus getPropertiesIface, which
 * returns a Class tied to the provider's properties.
 */
package org.garnetor.security.spi;

public interface SecurityProvider {
    public String WEBSERVICE_STUB="WebServiceStub";
    public String WEBSERVICE_STUB_INTERFACE="WebServiceStubIface";
    public String WSCONTEXT_KEY="WSCONTEXT_KEY";
    public String SEC_PROVIDER_PROPERTIES="SEC_PROVIDER_PROPERTIES";
    public String SEC_PROVIDER_CONFIG="LOCAL_PROVIDER_CONFIG";

    public Class getPropertiesIface();
}
