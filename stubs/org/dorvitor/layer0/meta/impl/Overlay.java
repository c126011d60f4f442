// Stands in for the Dorvitor kernel: an overlay endpoint with its state.
package org.dorvitor.layer0.meta.impl;

import java.util.Map;

import org.dorvitor.layer0.meta.IEndpointStateMeta;
import org.dorvitor.module.standard.endpoint.IStandardOverlay;
import org.dorvitor.request.IRequestResponseFields;
import org.dorvitor.urii.IEndpoint;

public class Overlay implements IEndpoint, IStandardOverlay, IEndpointStateMeta
    {
    private final Map<String,Object> mState;

    public Overlay(Map<String,Object> aState)
        {
        mState = aState;
        }

    @Override
    public IRequestResponseFields getState()
        {
        return mState::get;
        }
    }
