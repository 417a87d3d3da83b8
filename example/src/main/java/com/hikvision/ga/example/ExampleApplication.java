package com.hikvision.ga.example;

import com.hikvision.ga.common.boot.resteasy.validation.BVAnnotationMap;
import com.hikvision.ga.common.boot.resteasy.validation.ResteasyValidationExceptionProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.Application;

import org.jboss.resteasy.plugins.server.servlet.HttpServlet30Dispatcher;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;

/**
 * Example host of the libraries, started by com.hikvision.ga.common.JsvcLauncher (loader.main).
 * Spring MVC serves /directory, RESTEasy serves /rest in the same server.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public ServletRegistrationBean resteasyServlet() {
        ServletRegistrationBean registration = new ServletRegistrationBean(new HttpServlet30Dispatcher(), "/rest/*");
        // Tells the dispatcher which Application class to load its resources and providers from.
        registration.addInitParameter("javax.ws.rs.Application", RestApplication.class.getName());
        // Must match the servlet mapping so RESTEasy strips /rest before matching paths:
        // /rest/cameras/cam_01 reaches CameraResource.camera with code "cam_01".
        registration.addInitParameter("resteasy.servlet.mapping.prefix", "/rest");
        return registration;
    }

    /**
     * The JAX-RS application: the provider has no no-argument constructor, so it is registered
     * here as a singleton.
     */
    public static class RestApplication extends Application {
        @Override
        public Set<Object> getSingletons() {
            // Singletons are created once here, so this one CameraResource instance serves every
            // request.
            return new HashSet<>(Arrays.asList(new CameraResource(),
                    new ResteasyValidationExceptionProvider(new BVAnnotationMap())));
        }
    }
}
