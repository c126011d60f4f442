// Stands in for the Dorvitor kernel: the context of the request an endpoint serves.
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext
    {
    Object source(String aIdentifier, Class aRepresentation) throws Exception;

    NKFRequest getThisRequest();

    void createResponseFrom(Object aResponse);

    KernelContext getKernelContext();

    void logFormatted(int aLevel, String aKey, Object[] aArguments);

    void logRaw(int aLevel, String aText);
    }
