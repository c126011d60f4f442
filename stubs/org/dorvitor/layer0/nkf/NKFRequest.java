// Stands in for the Dorvitor kernel: the arguments of a request.
package org.dorvitor.layer0.nkf;

import java.util.Map;

public class NKFRequest
    {
    private final Map<String,String> mArguments;

    public NKFRequest(Map<String,String> aArguments)
        {
        mArguments = aArguments;
        }

    public boolean argumentExists(String aName)
        {
        return mArguments.containsKey(aName);
        }

    public String getArgumentValue(String aName)
        {
        return mArguments.get(aName);
        }
    }
