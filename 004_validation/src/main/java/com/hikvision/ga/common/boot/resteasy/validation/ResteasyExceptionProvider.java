/*
 * A static helper that turns an HTTP status and a BaseResult into a JAX-RS JSON response.
 */
package com.hikvision.ga.common.boot.resteasy.validation;

import com.hikvision.ga.common.BaseResult;

import java.util.function.Consumer;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the BaseResult answers of the RESTEasy exception mappers.
 */
public class ResteasyExceptionProvider {

    /**
     * The answer with this status and the BaseResult as its JSON entity; the consumer may add to
     * the builder, e.g. headers.
     */
    public static Response buildBaseResponse(Response.Status status, BaseResult<?> baseResult,
                                             Consumer<Response.ResponseBuilder> builderConsumer) {
        Response.ResponseBuilder builder = Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(baseResult);
        // The consumer runs after status, type and entity are set, so it can add headers or
        // override any of them; a null consumer throws here.
        builderConsumer.accept(builder);
        return builder.build();
    }
}
