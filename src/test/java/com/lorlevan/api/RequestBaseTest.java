/*
 * Exercises one v2 login request end to end against an in-process JDK HttpServer bound to
 * loopback. The handler records the raw form body and whether the HYHash header matches a PBKDF2
 * value derived from the HYSalt header. It then returns a fixed JSON reply. The test points
 * ServerParameter.API_BASE at the server's port and checks the encoded body, the hash check and
 * the parsed response fields.
 */
package com.lorlevan.api;

import static org.junit.Assert.assertEquals;

import com.lorlevan.bgtask.ServerParameter;
import com.lorlevan.utils.SecureMessage;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A v2 request goes out as a signed form through ApiBase and its JSON reply comes back parsed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestBaseTest {
    private HttpServer server;

    @After
    public void stop() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void loginRequestIsSentAsFormAndReplyIsParsed() throws Exception {
        // A final array lets the handler lambda, which runs on the server's thread, hand back the
        // body and the hash result; slot 0 holds the body and slot 1 holds "true" or "false".
        final String[] seen = new String[2];
        // Port 0 lets the OS choose a free port, which is read back when building API_BASE.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v2/user/login", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) body.write(b);
            seen[0] = body.toString("UTF-8");
            String salt = exchange.getRequestHeaders().getFirst("HYSalt");
            // Recomputes the expected hash from the salt the client sent and compares hex strings,
            // so the client must send HYSalt and HYHash as a consistent pair.
            seen[1] = String.valueOf(SecureMessage.byteArrayToHexString(
                    SecureMessage.DerivePBKDF2(salt, "HASH_SALT_PLACEHOLDER"))
                    .equals(exchange.getRequestHeaders().getFirst("HYHash")));
            // The JSON holds the user id in Data plus MobileValidate and Salt fields, which the
            // parsed response is expected to expose.
            byte[] reply = "{\"IsSuccess\":true,\"Data\":\"u42\",\"MobileValidate\":1,\"Salt\":\"s9\"}"
                    .getBytes(StandardCharsets.UTF_8);
            // The exact byte length is declared before the body is written, so the client sees a
            // fixed-length response.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        // API_BASE must end with "/" and is static, so it stays changed for any later test in the
        // same JVM.
        ServerParameter.API_BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        UserLoginResponseV2 resp = (UserLoginResponseV2)
                new UserLoginRequestV2("13812345678", "p&w d", "dev1").sendRequest();

        // The form encoding turns "&" into %26 and the space into "+", so a password containing
        // them cannot split or corrupt the form fields.
        assertEquals("id=13812345678&pwd=p%26w+d&mobileId=dev1", seen[0]);
        assertEquals("true", seen[1]);
        assertEquals("u42", resp.getUserID());
        // MobileValidate 1 in the reply is expected to map to MOBILEVALIDATE_AUTHORIZED.
        assertEquals(UserLoginResponseV2.MOBILEVALIDATE_AUTHORIZED, resp.getMobileValidate());
        assertEquals("s9", resp.getSalt());
    }
}
