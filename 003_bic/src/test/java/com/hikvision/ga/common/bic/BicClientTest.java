/*
 * Integration test of the bic client against a stub directory server that is started on a fixed
 * port from a JSON data file. Each test calls BicRestService or BicRestFacade over real HTTP and
 * checks fields of the stub's answers. The expected node codes, counts and orders therefore all
 * come from that data file. The server is shared: it starts once before the class and stops after
 * it.
 */
package com.hikvision.ga.common.bic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hikvision.ga.common.BasePage;
import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.bic.api.Address;
import com.hikvision.ga.common.bic.api.BicRestFacade;
import com.hikvision.ga.common.bic.api.BicRestService;
import com.hikvision.ga.common.bic.api.NetDomain;
import com.hikvision.ga.common.bic.api.ProductsDataListDTO;
import com.hikvision.ga.common.bic.api.ProxyedServiceParam;
import com.hikvision.ga.common.bic.api.ServiceDTO;
import com.hikvision.ga.common.bic.api.SvrNodesResultDTO;
import com.hikvision.ga.common.bic.api.SvrResultDTO;
import com.hikvision.ga.common.bic.resttemplate.BicConfigPropertiesRepository;
import com.hikvision.ga.stub.bic.BicDirectoryServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit4.SpringRunner;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = BicClientTest.App.class)
public class BicClientTest {

    /**
     * An empty configuration, so auto-configuration alone must create the client beans this test
     * autowires.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {
    }

    /**
     * Static because JUnit's class-level hooks are static; stop(0) ends it without waiting for
     * open exchanges.
     */
    private static HttpServer directory;

    @Autowired
    private BicRestService bicRestService;

    @Autowired
    private BicRestFacade bicRestFacade;

    @Autowired
    private BicConfigPropertiesRepository configRepository;

    @BeforeClass
    public static void startDirectory() throws Exception {
        // The data path is relative, so it resolves against the working directory the test runs
        // in; the port and the /bic context must be where the client sends its calls.
        directory = BicDirectoryServer.start(18611, new File("../stubs/bic-directory/bic-data.json"), "/bic");
    }

    @AfterClass
    public static void stopDirectory() {
        directory.stop(0);
    }

    @Test
    public void serviceGivesTheManagerInstance() {
        // The stub returns its node1 instance with two addresses for this component and type.
        SvrResultDTO service = bicRestService.v1service("vms", "vms-web");
        assertEquals("vms-web-node1", service.getServiceNodeCode());
        assertEquals(2, service.getAddress().size());
    }

    @Test
    public void serviceNodesSendsOnlyTheFiltersGiven() {
        ServiceDTO vms = new ServiceDTO();
        vms.setComponentId("vms");
        vms.setServiceType("vms-web");
        ServiceDTO ops = new ServiceDTO();
        ops.setComponentId("ops");
        ops.setServiceType("ops-api");
        // Null node code, component and language add no extra filters; the answer has one entry
        // per requested service, in request order.
        List<SvrNodesResultDTO> all = bicRestService.v1serviceNodes(Arrays.asList(vms, ops), null, null, null).getList();
        // Two nodes come back for the first service and one for the second, and the first node is
        // flagged as manager.
        assertEquals(Arrays.asList(2, 1), all.stream().map(s -> s.getServiceNodes().size()).collect(Collectors.toList()));
        assertTrue(all.get(0).getServiceNodes().get(0).isManager());

        // Adding a node code filter leaves only the matching node of the one requested service.
        List<SvrNodesResultDTO> one = bicRestService.v1serviceNodes(Collections.singletonList(vms), "vms-web-node2", "vms", "en").getList();
        assertEquals(1, one.size());
        assertEquals("vms-web-node2", one.get(0).getServiceNodes().get(0).getServiceNodeCode());
    }

    @Test
    public void netdomainsOfServiceWithAndWithoutCodes() {
        // A comma-joined list of node codes returns those nodes in the order listed, while null
        // returns all three the stub holds.
        List<SvrResultDTO> named = bicRestService.v1netdomainsOfService("vms-web-node2,ops-api-node1").getList();
        assertEquals(Arrays.asList("vms-web-node2", "ops-api-node1"),
                named.stream().map(SvrResultDTO::getServiceNodeCode).collect(Collectors.toList()));
        assertEquals(3, bicRestService.v1netdomainsOfService(null).getList().size());
    }

    @Test
    public void allNetdomains() {
        // The stub holds three domains: the first is marked default and the second is named
        // Extranet.
        List<NetDomain> domains = bicRestService.v1allNetdomains().getList();
        assertEquals(3, domains.size());
        assertTrue(domains.get(0).isDef());
        assertEquals("Extranet", domains.get(1).getDisplayName());
    }

    @Test
    public void proxyedAddressNarrowsToTheDomain() {
        // Asks for domain 1 and gives no node code. The addresses are then flattened over all
        // returned nodes and must be exactly the two expected ones, in node order.
        ProxyedServiceParam param = new ProxyedServiceParam(Collections.singletonList(
                new ProxyedServiceParam.Service("vms", "vms-web", null)), 1);
        BasePage<SvrNodesResultDTO> page = bicRestService.v1proxyedAddress(param);
        List<Address> addresses = page.getList().get(0).getServiceNodes().stream()
                .flatMap(n -> n.getAddress().stream()).collect(Collectors.toList());
        assertEquals(Arrays.asList("198.51.100.10", "192.0.2.11"),
                addresses.stream().map(Address::getIp).collect(Collectors.toList()));
    }

    @Test
    public void products() {
        List<ProductsDataListDTO> products = bicRestService.v1products().getList();
        assertEquals(Arrays.asList("vms", "ops"),
                products.stream().map(ProductsDataListDTO::getProductId).collect(Collectors.toList()));
    }

    @Test
    public void multiRouteIdOfTheMatchingAddressOrNull() {
        // The same ip and service with another protocol gives another route id, so the lookup
        // matches ip and protocol together.
        assertEquals(Integer.valueOf(1), bicRestFacade.getMultiRouteId("192.0.2.11", "vms", "vms-web", "http"));
        assertEquals(Integer.valueOf(3), bicRestFacade.getMultiRouteId("192.0.2.11", "vms", "vms-web", "https"));
        // An unknown ip or an unknown service gives null rather than an exception.
        assertNull(bicRestFacade.getMultiRouteId("192.0.2.99", "vms", "vms-web", "http"));
        assertNull(bicRestFacade.getMultiRouteId("192.0.2.11", "nope", "nope", "http"));
    }

    @Test
    public void unknownServiceEndsInTheDirectorysCode() {
        // The stub's 404 code and its message reach the caller as a BusinessException, not as a
        // raw HTTP error.
        try {
            bicRestService.v1service("nope", "nope");
            fail();
        } catch (BusinessException e) {
            assertEquals("404", e.getCode());
            assertEquals("service not found: nope/nope", e.getMsg());
        }
    }

    @Test
    public void firstIpOfACommaList() {
        // Returns the text before the first comma, or the whole string when there is no comma.
        assertEquals("10.1.1.1", configRepository.getFirstIp("10.1.1.1,10.1.1.2"));
        assertEquals("10.1.1.1", configRepository.getFirstIp("10.1.1.1"));
    }
}
