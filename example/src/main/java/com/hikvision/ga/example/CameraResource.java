/*
 * JAX-RS resource that answers one camera entry. The code path parameter carries
 * NumLetterUnderline and the optional name query parameter carries NotSpecialCharacters. The data
 * is the code, followed by a space and the name only when a name is given.
 */
package com.hikvision.ga.example;

import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.bv.NotSpecialCharacters;
import com.hikvision.ga.common.bv.NumLetterUnderline;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * A JAX-RS resource whose parameters carry 006_bv constraints.
 */
@Path("/cameras")
@Produces(MediaType.APPLICATION_JSON)
public class CameraResource {

    @GET
    @Path("/{code}")
    public BaseResult<String> camera(@PathParam("code") @NumLetterUnderline String code,
                                     @QueryParam("name") @NotSpecialCharacters String name) {
        BaseResult<String> result = new BaseResult<>();
        result.setCode("0");
        result.setData(code + (name == null ? "" : " " + name));
        return result;
    }
}
