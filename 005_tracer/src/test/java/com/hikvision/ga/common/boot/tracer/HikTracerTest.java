/*
 * Spring Boot integration test of the tracer. It starts a real server on port 18602 with a
 * controller, a Feign client that calls back into it and two annotated beans, and records every
 * message logged through HikTracerSlf4jLog's logger. Each test drives one path: an incoming
 * request, a local annotated call, a RestTemplate or Feign call, or the Feign error decoder. It
 * then checks the sequence of actions (SR SS, TS TE, CS CR, INVOKE RET) and fields of single
 * lines. The appender is attached and detached around every test and HikTraceHolder is cleared
 * afterwards, so tests share no trace state.
 */
package com.hikvision.ga.common.boot.tracer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withStatus;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hikvision.ga.common.AuthorizationException;
import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.BusinessDataException;
import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.annotation.HikTracer;
import com.hikvision.ga.common.boot.tracer.annotation.IgnoreTracer;
import com.hikvision.ga.common.boot.tracer.annotation.InvokeAndReturn;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.reference.feign.HikTraceFeignErrorDecoder;

import feign.Response;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.netflix.feign.EnableFeignClients;
import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = HikTracerTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "server.port=18602", "hik.ga.tracer.skip-sleuth-trace-url=/skip.*", "hik.ga.application.componentID=comp",
        "spring.application.name=app", "installation.index=1", "server.ip=127.0.0.1"})
public class HikTracerTest {

    private static final String NODE = "node_id:\"comp.app.1@127.0.0.1\"";

    @Configuration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = HelloClient.class)
    static class App {
        @Bean
        public RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        public Steps steps() {
            return new Steps();
        }

        @Bean
        public Job job(Steps steps) {
            return new Job(steps);
        }

        @Bean
        public Controller controller() {
            return new Controller();
        }
    }

    @FeignClient(name = "hello", url = "http://127.0.0.1:18602")
    public interface HelloClient {
        @GetMapping("/hello")
        BaseResult<String> hello();
    }

    @RestController
    public static class Controller {
        @GetMapping("/hello")
        public BaseResult<String> hello() {
            BaseResult<String> result = new BaseResult<>();
            result.setCode("0");
            return result;
        }

        @GetMapping("/fail")
        public String fail() {
            // Expected to come back as status 500 with code and notation headers taken from the
            // exception.
            throw new BusinessException("E1", "bad");
        }

        @GetMapping("/marked")
        public String marked() {
            // Marks the request failed while returning normally: the answer stays 200 but carries
            // code E2, and the SS line gets the code and notation.
            HikTraceHolder.setTraceErrorData("E2", "marked");
            return "ok";
        }

        @IgnoreTracer
        @GetMapping("/ignored")
        public String ignored() {
            return "ok";
        }

        /**
         * Matched by the skip-sleuth-trace-url pattern, so it is not traced even when the caller
         * sends trace headers.
         */
        @GetMapping("/skip")
        public String skip() {
            return "ok";
        }
    }

    public static class Steps {
        @InvokeAndReturn("step")
        public String step(RuntimeException failure) {
            if (failure != null) {
                throw failure;
            }
            return "done";
        }
    }

    public static class Job {
        private final Steps steps;

        Job(Steps steps) {
            this.steps = steps;
        }

        @HikTracer("job")
        public String run(RuntimeException failure) {
            try {
                return steps.step(failure);
            } catch (Exception e) {
                return e.getClass().getSimpleName();
            }
        }

        @HikTracer("abort")
        public String abort(RuntimeException failure) {
            throw failure;
        }
    }

    // Collects the tracer logger's events; JUnit makes a new test instance per test, so each test
    // starts with an empty list.
    private final ListAppender<ILoggingEvent> lines = new ListAppender<>();

    // The cast needs Logback as the SLF4J binding, since only a Logback Logger accepts appenders.
    private final Logger traceLogger = (Logger) LoggerFactory.getLogger(HikTracerSlf4jLog.class);

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private HelloClient helloClient;

    @Autowired
    private Job job;

    @Autowired
    private HikTraceFeignErrorDecoder errorDecoder;

    private final RestTemplate plain = new RestTemplate();

    @Before
    public void capture() {
        // A ListAppender that is not started drops events, so start() must come before the tracer
        // logs anything.
        lines.start();
        traceLogger.addAppender(lines);
    }

    @After
    public void release() {
        traceLogger.detachAppender(lines);
        // Runs after every test so holder state never carries into the next one, even when an
        // assertion failed before traceEnd.
        HikTraceHolder.remove();
    }

    private List<String> lines() {
        return lines.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    private String actions() {
        // Reduces each line to its action value. The greedy .* keeps the last action:"X" on a
        // line, and a line with no action field is kept whole; lines with SR and SS give "SR SS".
        return lines().stream().map(l -> l.replaceAll(".*action:\"(\\w+)\".*", "$1")).collect(Collectors.joining(" "));
    }

    // Uses plain, which is not the container's RestTemplate, so only the server side of the call
    // is logged; traced=true plays an upstream caller with trace T1 and span S1.
    private ResponseEntity<String> get(String path, boolean traced) {
        HttpHeaders headers = new HttpHeaders();
        if (traced) {
            headers.set("trace_id", "T1");
            headers.set("span_id", "S1");
        }
        try {
            return plain.exchange("http://127.0.0.1:18602" + path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
        } catch (HttpStatusCodeException e) {
            // RestTemplate's default error handler throws on 4xx and 5xx. The exception is turned
            // back into a response, so tests can still read the status and headers of /fail.
            return new ResponseEntity<>(e.getResponseBodyAsString(), e.getResponseHeaders(), e.getStatusCode());
        }
    }

    @Test
    public void incomingTracedRequestLogsSrAndSsOnTheCallersTrace() {
        ResponseEntity<String> answer = get("/hello", true);
        assertEquals(200, answer.getStatusCodeValue());
        assertEquals("T1", answer.getHeaders().getFirst("trace_id"));
        assertEquals("S1", answer.getHeaders().getFirst("span_id"));
        assertEquals("T1", answer.getHeaders().getFirst("traceId"));
        assertEquals("SR SS", actions());
        assertTrue(lines().get(0).startsWith(NODE + ",trace_id:\"T1\",span_id:\"S1\""));
        assertTrue(lines().get(1).contains("trace_id:\"T1\""));
    }

    @Test
    public void businessExceptionGivesAFailedSsAndHeaders() {
        ResponseEntity<String> answer = get("/fail", true);
        assertEquals(500, answer.getStatusCodeValue());
        assertEquals("E1", answer.getHeaders().getFirst("code"));
        assertEquals("bad", answer.getHeaders().getFirst("notation"));
        assertTrue(lines().get(1), lines().get(1).contains("action:\"SS\",code:\"E1\",notation:\"bad\""));
    }

    @Test
    public void traceErrorDataFailsTheRequestWithoutAThrow() {
        ResponseEntity<String> answer = get("/marked", true);
        assertEquals(200, answer.getStatusCodeValue());
        assertEquals("E2", answer.getHeaders().getFirst("code"));
        assertEquals("SR SS", actions());
        assertTrue(lines().get(1).contains("code:\"E2\",notation:\"marked\""));
    }

    @Test
    public void mvcHandlerLogsTsAndTe() {
        // Without incoming headers the handler starts its own trace: TS and TE replace SR and SS,
        // the span is named after the handler method, and the new id comes back in traceId.
        ResponseEntity<String> answer = get("/hello", false);
        assertEquals("TS TE", actions());
        assertTrue(lines().get(0).contains("trace_id:\"" + answer.getHeaders().getFirst("traceId") + "\""));
        assertTrue(lines().get(0).contains("span_name:\"hello\""));
    }

    @Test
    public void ignoredAndSkippedPathsAreNotTraced() {
        assertNull(get("/ignored", false).getHeaders().getFirst("traceId"));
        assertNull(get("/skip", true).getHeaders().getFirst("trace_id"));
        assertNull(get("/skip", false).getHeaders().getFirst("traceId"));
        assertEquals(Collections.emptyList(), lines());
    }

    @Test
    public void annotatedMethodsLogTheirSpans() {
        assertEquals("done", job.run(null));
        assertEquals("TS INVOKE RET TE", actions());
        // The regex pulls the generated id out of the TS line; it works only while the id is made
        // of word characters.
        String traceId = lines().get(0).replaceAll(".*trace_id:\"(\\w+)\".*", "$1");
        assertTrue(lines().get(0).contains("span_name:\"job\""));
        assertTrue(lines().get(1).contains("parent_id:\"" + traceId + "\""));
        assertTrue(lines().get(1).contains("span_name:\"step\""));
    }

    @Test
    public void failedInvokeLogsAFailedReturn() {
        assertEquals("BusinessException", job.run(new BusinessException("E6", "step failed")));
        assertTrue(lines().get(2), lines().get(2).contains("action:\"RET\",span_name:\"step\",code:\"E6\""));
        lines.list.clear();
        job.run(new IllegalStateException());
        assertTrue(lines().get(2).contains("code:\"" + CommonErrorCode.OTHER_ERROR.getCode() + "\""));
    }

    @Test
    public void throwingTracedMethodStillEndsItsTrace() {
        try {
            job.abort(new IllegalStateException());
            fail();
        } catch (IllegalStateException expected) {
            assertEquals("TS TE", actions());
        }
        job.run(null);
        assertTrue(lines().get(2).contains("span_name:\"job\""));
    }

    private String call(MockRestServiceServer server, HttpStatus status, String body, HttpHeaders headers) {
        // reset drops the previous expectation, so each call expects exactly one request, and that
        // request must carry a span_name header equal to its path, which the tracer has to add.
        server.reset();
        server.expect(header("span_name", "/x")).andRespond(
                withStatus(status).contentType(MediaType.APPLICATION_JSON).body(body).headers(headers));
        try {
            // Port 1 is never contacted: the mock server has replaced the template's request
            // factory and returns the answer set above.
            restTemplate.getForObject("http://127.0.0.1:1/x", String.class);
        } catch (HttpStatusCodeException ignored) {
            // 4xx and 5xx answers still log their CR first
        }
        List<String> all = lines();
        assertTrue(all.get(all.size() - 2).contains("action:\"CS\""));
        return all.get(all.size() - 1);
    }

    @Test
    public void restTemplateCallLogsCsAndCrByStatusAndBody() {
        // bindTo swaps a mock request factory into the container's RestTemplate; its interceptors
        // stay in place.
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        HikTracerSlf4jLog.traceStart("rest");
        HttpHeaders none = new HttpHeaders();
        HttpHeaders codeHeaders = new HttpHeaders();
        codeHeaders.set("code", "E9");
        codeHeaders.set("notation", "remote");
        String other = "code:\"" + CommonErrorCode.OTHER_ERROR.getCode() + "\"";

        // Body code "0" or statusCode "1" gives a plain CR. A body code or errorCode gives that
        // code, with msg as notation. A 500 with code headers uses the headers, and an error
        // status with nothing usable falls back to OTHER_ERROR.
        assertTrue(call(server, HttpStatus.OK, "{\"code\":\"0\"}", none).endsWith("action:\"CR\""));
        assertTrue(call(server, HttpStatus.OK, "{\"code\":\"E3\",\"msg\":\"m\"}", none).contains("code:\"E3\",notation:\"m\""));
        assertTrue(call(server, HttpStatus.OK, "{\"statusCode\":\"1\"}", none).endsWith("action:\"CR\""));
        assertTrue(call(server, HttpStatus.OK, "{\"statusCode\":\"2\",\"errorCode\":\"E7\",\"errorMsg\":\"m\"}", none).contains("code:\"E7\""));
        assertTrue(call(server, HttpStatus.BAD_REQUEST, "{\"code\":\"E4\",\"msg\":\"m\"}", none).contains("code:\"E4\""));
        assertTrue(call(server, HttpStatus.NOT_FOUND, "{}", none).contains(other));
        assertTrue(call(server, HttpStatus.INTERNAL_SERVER_ERROR, "{}", codeHeaders).contains("code:\"E9\",notation:\"remote\""));
        assertTrue(call(server, HttpStatus.INTERNAL_SERVER_ERROR, "{}", none).contains(other));
        HikTracerSlf4jLog.traceEnd();
    }

    @Test
    public void feignCallLogsCsAndCrWithTraceHeaders() {
        HikTracerSlf4jLog.traceStart("feign");
        assertEquals("0", helloClient.hello().getCode());
        HikTracerSlf4jLog.traceEnd();
        // the client's CS, the server's SR and SS on the same trace, then the client's CR
        assertEquals("TS CS SR SS CR TE", actions());
        String csSpan = lines().get(1).replaceAll(".*span_id:\"(\\w+)\".*", "$1");
        assertTrue(lines().get(2).contains("span_id:\"" + csSpan + "\""));
        assertTrue(lines().get(4).endsWith("span_id:\"" + csSpan + "\",parent_id:\"" + lines().get(0).replaceAll(".*trace_id:\"(\\w+)\".*", "$1") + "\",action:\"CR\""));
    }

    private Exception decodeError(int status) {
        // Opens a CS so the decoder has a client span to close with the CR checked below; its code
        // and notation come from the body's code and msg.
        HikTracerSlf4jLog.clientSend("call");
        Response response = Response.builder().status(status).reason("x").headers(Collections.emptyMap())
                .body("{\"code\":\"E5\",\"msg\":\"provider failed\",\"data\":{\"id\":1}}", StandardCharsets.UTF_8).build();
        Exception e = null;
        try {
            errorDecoder.decode("HelloClient#hello()", response);
        } catch (BusinessException thrown) {
            e = thrown;
        }
        List<String> all = lines();
        assertTrue(all.get(all.size() - 1).contains("action:\"CR\",code:\"E5\",notation:\"provider failed\""));
        return e;
    }

    @Test
    public void feignErrorDecoderThrowsByStatus() {
        HikTracerSlf4jLog.traceStart("errors");
        // 403 gives AuthorizationException, 404 a BusinessDataException carrying the body's data
        // object as a map, and 500 a plain BusinessException with the body's code.
        assertEquals(AuthorizationException.class, decodeError(403).getClass());
        Exception dataException = decodeError(404);
        assertEquals(BusinessDataException.class, dataException.getClass());
        assertEquals(Collections.singletonMap("id", 1), ((BusinessDataException) dataException).getData());
        BusinessException serverError = (BusinessException) decodeError(500);
        assertEquals(BusinessException.class, serverError.getClass());
        assertEquals("E5", serverError.getCode());
        HikTracerSlf4jLog.traceEnd();
    }

    @Test
    public void traceEndRepairsACsWithoutCr() {
        HikTracerSlf4jLog.traceStart("repair");
        HikTracerSlf4jLog.clientSend("lost");
        HikTracerSlf4jLog.traceEnd();
        // traceEnd closes the CS that was left open with a CR carrying
        // OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER, then logs TE.
        assertEquals("TS CS CR TE", actions());
        assertTrue(lines().get(2).contains("code:\"" + CommonErrorCode.OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER.getCode() + "\""));
    }
}
