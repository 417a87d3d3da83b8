/*
 * Stand-in for the BIC service directory, which can't be had here. It answers the paths that
 * BicRestService calls by filtering the JSON data file it is started with, wrapped as
 * {"code":"0","msg":...,"data":...} with pages as {"list":[...]}; a service it does not hold
 * answers code "404". The token header is not checked: the sign-in service is not rebuilt.
 *
 * Start: java -cp <classpath> com.hikvision.ga.stub.bic.BicDirectoryServer PORT DATA_FILE [CONTEXT]
 */
package com.hikvision.ga.stub.bic;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BicDirectoryServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String NOT_FOUND = "404";

    /** services: [{componentId, serviceType, serviceNodes: [{serviceNodeCode, address: [...]}]}], netdomains, products */
    private final JsonNode data;

    private final String context;

    BicDirectoryServer(JsonNode data, String context) {
        this.data = data;
        this.context = context;
    }

    public static HttpServer start(int port, File dataFile, String context) throws IOException {
        BicDirectoryServer directory = new BicDirectoryServer(MAPPER.readTree(dataFile), context);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(context + "/", directory::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        start(port, new File(args[1]), args.length > 2 ? args[2] : "");
        System.out.println("BIC directory stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(context.length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JsonNode body = "POST".equals(exchange.getRequestMethod()) ? MAPPER.readTree(exchange.getRequestBody()) : null;
        ObjectNode answer = MAPPER.createObjectNode();
        int status = 200;
        try {
            answer.put("code", "0").put("msg", "success").set("data", route(path, query, body));
        } catch (NotFound e) {
            status = e.status;
            answer.put("code", NOT_FOUND).put("msg", e.getMessage());
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonNode route(String path, Map<String, String> query, JsonNode body) {
        if (path.startsWith("/svrService/v1/service/")) {
            String[] parts = path.substring("/svrService/v1/service/".length()).split("/");
            return service(parts[0], parts.length > 1 ? parts[1] : null);
        }
        switch (path) {
            case "/svrService/v1/serviceNodes":
                return page(serviceNodes(body));
            case "/svrService/v1/serviceNodes/netdomains":
                return page(netdomainsOfService(query.get("serviceNodeCodes")));
            case "/svrService/v1/netdomains":
                return page(data.path("netdomains"));
            case "/svrService/v1/proxyed/address":
                return page(proxyedAddress(body));
            case "/productService/v1/products":
                return page(data.path("products"));
            default:
                throw new NotFound(404, "no such path: " + path);
        }
    }

    /** One instance: the manager node of the service, else its first node. */
    private JsonNode service(String componentId, String serviceType) {
        JsonNode service = findService(componentId, serviceType);
        if (service == null || service.path("serviceNodes").size() == 0) {
            throw new NotFound(200, "service not found: " + componentId + "/" + serviceType);
        }
        JsonNode chosen = service.path("serviceNodes").get(0);
        for (JsonNode node : service.path("serviceNodes")) {
            if (node.path("manager").asBoolean()) {
                chosen = node;
                break;
            }
        }
        return instance(service, chosen);
    }

    /** The listed services (all when none are listed), their nodes narrowed by the cluster filters given. */
    private ArrayNode serviceNodes(JsonNode body) {
        String managerNodeCode = text(body.get("clusterManagerNodeCode"));
        String clusterComponentId = text(body.get("clusterComponentId"));
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode service : selectedServices(body.get("service"))) {
            ObjectNode copy = service.deepCopy();
            ArrayNode nodes = copy.putArray("serviceNodes");
            for (JsonNode node : service.path("serviceNodes")) {
                if (matches(managerNodeCode, node.get("serviceNodeCode"))
                        && matches(clusterComponentId, node.get("serviceNodeComponentId"))) {
                    nodes.add(node);
                }
            }
            result.add(copy);
        }
        return result;
    }

    /** Every node named in the comma list (all nodes when there is none), with its addresses. */
    private ArrayNode netdomainsOfService(String serviceNodeCodes) {
        List<String> codes = serviceNodeCodes == null ? null : Arrays.asList(serviceNodeCodes.split(","));
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode service : data.path("services")) {
            for (JsonNode node : service.path("serviceNodes")) {
                if (codes == null || codes.contains(node.path("serviceNodeCode").asText())) {
                    result.add(instance(service, node));
                }
            }
        }
        return result;
    }

    /** The listed services' nodes (one node when a node code is given), their addresses narrowed to the domain asked. */
    private ArrayNode proxyedAddress(JsonNode body) {
        JsonNode domainId = body.get("domainId");
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode wanted : body.path("services")) {
            JsonNode service = findService(text(wanted.get("componentId")), text(wanted.get("serviceType")));
            if (service == null) {
                continue;
            }
            ObjectNode copy = service.deepCopy();
            ArrayNode nodes = copy.putArray("serviceNodes");
            for (JsonNode node : service.path("serviceNodes")) {
                if (matches(text(wanted.get("serviceNodeCode")), node.get("serviceNodeCode"))) {
                    ObjectNode nodeCopy = node.deepCopy();
                    ArrayNode addresses = nodeCopy.putArray("address");
                    for (JsonNode address : node.path("address")) {
                        if (domainId == null || domainId.isNull() || domainId.asInt() == address.path("domainId").asInt()) {
                            addresses.add(address);
                        }
                    }
                    nodes.add(nodeCopy);
                }
            }
            result.add(copy);
        }
        return result;
    }

    private Iterable<JsonNode> selectedServices(JsonNode wantedList) {
        if (wantedList == null || wantedList.size() == 0) {
            return data.path("services");
        }
        ArrayNode selected = MAPPER.createArrayNode();
        for (JsonNode wanted : wantedList) {
            JsonNode service = findService(text(wanted.get("componentId")), text(wanted.get("serviceType")));
            if (service != null) {
                selected.add(service);
            }
        }
        return selected;
    }

    private JsonNode findService(String componentId, String serviceType) {
        for (JsonNode service : data.path("services")) {
            if (service.path("componentId").asText().equals(componentId)
                    && service.path("serviceType").asText().equals(serviceType)) {
                return service;
            }
        }
        return null;
    }

    private static ObjectNode instance(JsonNode service, JsonNode node) {
        ObjectNode instance = MAPPER.createObjectNode();
        instance.put("componentId", service.path("componentId").asText());
        instance.put("serviceType", service.path("serviceType").asText());
        instance.put("serviceNodeCode", node.path("serviceNodeCode").asText());
        instance.set("address", node.path("address"));
        return instance;
    }

    private static ObjectNode page(JsonNode list) {
        ObjectNode page = MAPPER.createObjectNode();
        page.set("list", list);
        return page;
    }

    /** A null filter matches anything. */
    private static boolean matches(String filter, JsonNode value) {
        return filter == null || (value != null && filter.equals(value.asText()));
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.asText();
    }

    private static Map<String, String> query(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static class NotFound extends RuntimeException {
        private final int status;

        NotFound(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
