/*
 * Checks that a freshly started service answers isConnected on its fixed port with -2,
 * "disconnected" and null response and sn. The body is compared as exact text, so the order of the
 * fields and the explicit nulls both matter.
 */
package com.pax.nebula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pax.nebula.launcher.MainApplication;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.web.client.RestTemplate;

/**
 * Runs first, before any test connects a terminal.
 */
@Order(1)
@SpringBootTest(classes = MainApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class MainApplicationTest {

    @Test
    void startedServiceAnswersDisconnected() {
        String body = new RestTemplate().getForObject("http://localhost:9090/isConnected", String.class);
        assertEquals("{\"resultCode\":-2,\"message\":\"disconnected\",\"response\":null,\"sn\":null}", body);
    }
}
