/*
 * Holds string constants for gateway keys, status values, HTTP methods, parameter positions and
 * separators. The nested classes only group related values. Every field is a public static final
 * String, so callers get the value inlined at compile time, and no class here holds state or
 * behavior.
 */
package com.hikvision.ga.artemis.swagger.constant;

public class ApiGateway {
    public static final String API_SYSTEM_NAME            = "system";
    public static final String API_GATEWAY                = "artemis";
    public static final String API_GROUP                  = "artemis-group";
    public static final String API_PATH                   = "path";
    public static final String API_STATUS                 = "status";
    public static final String API_METHOD                 = "http-method";
    /**
     * Keys beginning with "x-" follow the Swagger vendor-extension form, where such names mark
     * custom fields rather than spec fields.
     */
    public static final String API_PARAM_MAPPING_POSITION = "x-position";
    public static final String API_PARAM_MAPPING_TARGET   = "x-target";
    /**
     * Both separators are two characters long, so code that splits on them must skip two
     * characters, not one.
     */
    public static final String API_TAG_SPLITER            = "->";
    public static final String API_ENUM_SPLITER           = "#>";
    public static final String API_QPS                    = "qps";
    public static final String API_PROTOCOL               = "protocol";
    public static final String API_VERSION_SUPPORT_MIN    = "version-support-min";
    public static final String API_VERSION_SUPPORT_MAX    = "version-support-max";
    public static final String API_AUTHENTICATION         = "authentication";
    public static final String COMPONENT_ID               = "x-compoentId";
    public static final String SERVICE_TYPE               = "x-serviceType";

    public static class STATUS {
        public static final String HIDDEN  = "HIDDEN";
        public static final String ONLINE  = "ONLINE";
        public static final String OFFLINE = "OFFLINE";
    }

    public static class METHOD {
        public static final String GET     = "GET";
        public static final String PUT     = "PUT";
        public static final String POST    = "POST";
        public static final String DELETE  = "DELETE";
        public static final String HEAD    = "HEAD";
        public static final String OPTIONS = "OPTIONS";
        public static final String PATCH   = "PATCH";
    }

    public static class PARAM_MAPPING_POSITION {
        public static final String QUERY = "query";
        /**
         * This lowercase "head" shares its name with METHOD.HEAD ("HEAD") but not its value, so
         * String.equals tells them apart.
         */
        public static final String HEAD  = "head";
        public static final String PATH  = "path";
    }
}
