/*
 * Boots an embedded server on a random port with a RESTEasy servlet under /rest. It registers a
 * sample resource together with ResteasyValidationExceptionProvider and checks how parameter,
 * constraint, return-value and validator failures are answered. Each failure must come back as a
 * BaseResult JSON body holding the mapped code and the filled message. Failures from the
 * validation phase also carry a validation-exception header set to true.
 */
package com.hikvision.ga.common.boot.resteasy.validation;

import static org.junit.Assert.assertEquals;

import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.bv.NumLetterUnderline;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.validation.Constraint;
import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.validation.Payload;
import javax.validation.constraints.Max;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = ResteasyValidationExceptionProviderTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class ResteasyValidationExceptionProviderTest {

    @Path("/cameras")
    @Produces(MediaType.APPLICATION_JSON)
    public static class CameraResource {
        /**
         * Three checked parameters: the path code may hold only letters, digits and underscores,
         * name may have at most four characters, and limit may be at most ten.
         */
        @GET
        @Path("/{code}")
        public String find(@PathParam("code") @NumLetterUnderline String code,
                           @QueryParam("name") @Size(max = 4) String name,
                           @QueryParam("limit") @Max(10) Integer limit) {
            // Returns a quoted string, so the successful answer is itself valid JSON for the
            // declared media type.
            return "\"" + code + "\"";
        }

        @GET
        @Path("/failing/{value}")
        public String failing(@PathParam("value") @Failing String value) {
            return value;
        }

        @GET
        @NotNull
        public String broken() {
            return null;
        }
    }

    public static class RestApplication extends Application {
        @Override
        public Set<Object> getSingletons() {
            // Registered as singletons, so the same resource and provider instances serve every
            // request.
            return new HashSet<>(Arrays.asList(new CameraResource(),
                    new ResteasyValidationExceptionProvider(new BVAnnotationMap())));
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        public ServletRegistrationBean resteasy() {
            // The mapping prefix must equal the servlet path, or RESTEasy would treat /rest as
            // part of the resource path and match nothing.
            ServletRegistrationBean registration = new ServletRegistrationBean(new HttpServlet30Dispatcher(), "/rest/*");
            registration.addInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
            registration.addInitParameter("resteasy.servlet.mapping.prefix", "/rest");
            return registration;
        }
    }

    @Autowired
    private TestRestTemplate rest;

    @SuppressWarnings("unchecked")
    @Test
    public void parameterViolationsAnswer400WithTheFirstViolation() {
        // name=toolong has 7 characters against a maximum of 4, and limit=11 is above 10, so both
        // parameters fail at once.
        ResponseEntity<Map> answer = rest.getForEntity("/rest/cameras/cam01?name=toolong&limit=11", Map.class);
        assertEquals(400, answer.getStatusCodeValue());
        assertEquals("true", answer.getHeaders().getFirst("validation-exception"));
        Map<String, String> data = (Map<String, String>) answer.getBody().get("data");
        // data holds every violation keyed as method.parameter, while code and msg describe just
        // one of them.
        assertEquals(new HashSet<>(Arrays.asList("find.name", "find.limit")), data.keySet());
        String code = (String) answer.getBody().get("code");
        String msg = (String) answer.getBody().get("msg");
        // the first violation may be either parameter's
        if (code.equals(CommonBVErrorCode.SIZE.getErrorCode())) {
            // The message uses the bare parameter name, not the method-qualified key used in data.
            assertEquals("name has a size out of range", msg);
        } else {
            assertEquals(CommonBVErrorCode.MAX.getErrorCode(), code);
            assertEquals("limit is above its maximum", msg);
        }
    }

    @Test
    public void bvConstraintHasItsOwnCode() {
        // cam-01 contains a hyphen, which breaks NumLetterUnderline; that constraint has its own
        // code rather than INVALID.
        ResponseEntity<Map> answer = rest.getForEntity("/rest/cameras/cam-01", Map.class);
        assertEquals(400, answer.getStatusCodeValue());
        assertEquals(CommonBVErrorCode.NUM_LETTER_UNDERLINE.getErrorCode(), answer.getBody().get("code"));
        assertEquals("code may hold only letters, digits and underscores", answer.getBody().get("msg"));
        // cam_01 passes, which shows that the underscore is allowed and that a valid request
        // reaches the method.
        assertEquals(200, rest.getForEntity("/rest/cameras/cam_01", String.class).getStatusCodeValue());
    }

    @Test
    public void returnValueViolationAnswers500() {
        // A broken return-value constraint is answered with 500 rather than 400, and it keeps the
        // constraint's own code.
        ResponseEntity<Map> answer = rest.getForEntity("/rest/cameras", Map.class);
        assertEquals(500, answer.getStatusCodeValue());
        assertEquals("true", answer.getHeaders().getFirst("validation-exception"));
        assertEquals(CommonBVErrorCode.NOT_NULL.getErrorCode(), answer.getBody().get("code"));
    }

    @Test
    public void exceptionWhileValidatingAnswers500OtherError() {
        // The validator throws, so no violation is produced and the provider answers with the
        // common OTHER_ERROR code instead of a validation code.
        ResponseEntity<Map> answer = rest.getForEntity("/rest/cameras/failing/x", Map.class);
        assertEquals(500, answer.getStatusCodeValue());
        assertEquals("true", answer.getHeaders().getFirst("validation-exception"));
        assertEquals(CommonErrorCode.OTHER_ERROR.getCode(), answer.getBody().get("code"));
    }

    /**
     * A constraint used only here; its validator always throws, which leads to the provider's
     * exception path.
     */
    @Documented
    @Constraint(validatedBy = FailingValidator.class)
    @Target(ElementType.PARAMETER)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Failing {
        String message() default "fails";

        Class<?>[] groups() default {};

        Class<? extends Payload>[] payload() default {};
    }

    public static class FailingValidator implements ConstraintValidator<Failing, String> {
        @Override
        public void initialize(Failing annotation) {
        }

        @Override
        public boolean isValid(String value, ConstraintValidatorContext context) {
            // Any value reaches this throw, so every request to /failing ends in the exception
            // path.
            throw new IllegalStateException("validator broke");
        }
    }
}
