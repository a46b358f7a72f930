/*
 * Declares a microservice contract for registering view attribute transformers, either one at a
 * time or as a list.
 */
package com.tuya.android.dynamic_resource_api;

import com.tuya.smart.api.service.MicroService;

import java.util.List;

/**
 * service to collect {@link ViewAttributesTransformer}
 */
public abstract class AbsTransformerManagerService extends MicroService {

    public abstract void register(ViewAttributesTransformer transformer);

    public abstract void register(List<ViewAttributesTransformer> transformers);

}
